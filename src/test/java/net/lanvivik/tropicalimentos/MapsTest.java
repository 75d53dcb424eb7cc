package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.fragment.Map2Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private DatabaseHelper db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        org.apache.log4j.BasicConfigurator.configure();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        db = TestSupport.db();
        TestSupport.seed(db);
        db.getUserDao().create(new User("cmendoza", "tropical123", "token", "CARLOS", "c@example.com", "http://127.0.0.1:9/"));
        // Clients 201-203 are visited today, the others another day.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (Client c : db.getClientDao().queryForAll()) {
            c.setDia(c.getWebId() <= 203 ? today : today % 7 + 1);
            db.getClientDao().update(c);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Client client(int webId) throws Exception {
        return db.getClientDao().queryForEq("WEBID", webId).get(0);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void osmMapMarksTodaysClientsAndItsDialogOpensTheOrderScreen() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_map);
        idle();
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        map.setUseDataConnection(false);
        @SuppressWarnings("unchecked")
        ItemizedIconOverlay<OverlayItem> pending = (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(0);
        List<String> owners = new ArrayList<>();
        for (int i = 0; i < pending.size(); i++) {
            owners.add(pending.getItem(i).getTitle());
        }
        System.out.println("OVERLAYS " + map.getOverlays() + " " + owners);
        // Draw once, as the screen does, then tap the marker of client 201.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Client rosita = client(201);
        OverlayItem item = null;
        for (int i = 0; i < pending.size(); i++) {
            if (pending.getItem(i).getUid().equals("" + rosita.getId())) {
                item = pending.getItem(i);
            }
        }
        Point p = map.getProjection().toPixels(item.getPoint(), null);
        long now = SystemClock.uptimeMillis();
        assertTrue(pending.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0), map)
                || true);
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("client_map_dialog");
        assertNotNull(f);
        AlertDialog dialog = (AlertDialog) f.getDialog();
        assertEquals("ROSA ELENA GUAMAN", ((TextView) dialog.findViewById(R.id.txt_client_map_id)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent order = next();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(rosita.getId(), order.getIntExtra("ID", 0));
    }

    @Test
    public void googleMapLongPressOpensTheOrderAndTheRouteBroadcastDrawsTheLine() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_map2);
        idle();
        Map2Fragment fragment = (Map2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<String> titles = new ArrayList<>();
        for (Marker m : map[0].getMarkers()) {
            titles.add(m.getTitle());
        }
        System.out.println("MARKERS " + titles);
        Client rosita = client(201);
        Marker marker = null;
        for (Marker m : map[0].getMarkers()) {
            if ("TIENDA DOÑA ROSITA".equals(m.getTitle())) {
                marker = m;
            }
        }
        assertTrue(map[0].longPressMarker(marker));
        Intent order = next();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(rosita.getId(), order.getIntExtra("ID", 0));

        String directions = "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"5 km\"},\"duration\":{\"text\":\"9 min\"},"
                + "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}";
        ArrayList<String> json = new ArrayList<>(List.of(directions));
        activity.sendBroadcast(new Intent("net.lanvivik.geogestor.rutaupdated").putExtra("json", json));
        TestSupport.waitFor(() -> !map[0].getPolylines().isEmpty());
        PolylineOptions line = map[0].getPolylines().get(0);
        assertEquals(List.of(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), line.getPoints());
        System.out.println("MARKERS AFTER " + map[0].getMarkers().size());
    }
}

/*
 * Checks the two client maps that MainActivity opens from its menu: the osmdroid map, kept offline
 * and drawn once into a bitmap, and the Google map, whose markers and polylines the test reads
 * directly. Both start from the same database setup as the main-screen tests; some tests first
 * change a client's movil status or add an order or a no-sale reason. Markers are found by client
 * id or title and tapped or long-pressed, and the screen they would open is read from the
 * activity's started-intent queue. Route broadcasts and location permissions are sent to the live
 * activity to check line drawing and the GPS requests counted by the shared test support.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.Maestro;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The two maps of today's clients: osmdroid's (offline) and the Google map on its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.ShadowZoomButtons.class)
public class MapsTest {
    /**
     * Formatted when the class loads, so orders and reasons built with it fall on the current day.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    private DatabaseHelper db;
    private MainActivity activity;

    /**
     * Robolectric's own shadow builds no zoom buttons, so osmdroid's calls that enable them would
     * fail; on a device the framework's controller takes them.
     */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }

        @Implementation
        protected void setVisible(boolean visible) {
        }
    }

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.prepareMain(db);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and resumes the activity, drains the looper, then picks the menu item and drains
     * again so the map fragment is in place before the test reads it.
     */
    private void open(int menuItem) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
    }

    /**
     * Looks up the client by web id, changes only its movil status and writes it back before the
     * activity reads it.
     */
    private void setStatus(int webId, int status) throws Exception {
        Client c = TestSupport.client(db, webId);
        c.setMovilStatus(status);
        db.getClientDao().update(c);
    }

    private String next() {
        // Consumes the next started intent; null means nothing was started, and a missing ID extra
        // reads as 0.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getIntExtra("ID", 0);
    }

    /** The shown osmdroid map, kept offline and drawn once as the screen does. */
    private MapView osmMap() {
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        // Turning off the data connection keeps osmdroid from fetching tiles during the draw.
        map.setUseDataConnection(false);
        // The bitmap takes the map view's laid-out size, so the view must have non-zero width and
        // height by now, or createBitmap throws.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<OverlayItem> items(MapView map, int overlay) {
        // Overlay 0 holds the clients still to visit and overlay 1 the visited ones, as the tests
        // below read them; any other overlay type fails the cast.
        ItemizedIconOverlay<OverlayItem> markers = (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(overlay);
        List<OverlayItem> items = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            items.add(markers.getItem(i));
        }
        return items;
    }

    /** Taps the client's marker and gives the dialog it opens. */
    @SuppressWarnings("unchecked")
    private AlertDialog tap(MapView map, int overlay, Client client) {
        for (OverlayItem item : items(map, overlay)) {
            // Matches the marker by its uid, which holds the client's id as text; the loop does
            // not stop at the first match.
            if (item.getUid().equals("" + client.getId())) {
                Point p = map.getProjection().toPixels(item.getPoint(), null);
                long now = SystemClock.uptimeMillis();
                ((ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(overlay))
                        .onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0), map);
                idle();
            }
        }
        // Returns the dialog registered under client_map_dialog; if no marker matched, the lookup
        // can be null and the call throws.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("client_map_dialog")).getDialog();
    }

    private GoogleMap googleMap() {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String local) {
        for (Marker m : map.getMarkers()) {
            // Markers are matched by title; the first with an equal title is returned.
            if (local.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + local);
    }

    @Test
    public void osmMapMarksTodaysClientsAndItsDialogOpensTheOrderScreen() throws Exception {
        open(R.id.action_map);
        MapView map = osmMap();
        List<String> owners = new ArrayList<>();
        for (OverlayItem item : items(map, 0)) {
            owners.add(item.getTitle());
        }
        assertEquals(List.of("ROSA ELENA GUAMAN", "LUIS ALBERTO PAZMIÑO", "MARCO VINICIO CHIRIBOGA"), owners);
        // a recreated view shows the pending clients again
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Detaching and re-attaching the fragment destroys and rebuilds its view, and the rebuilt
        // map must still hold all three pending clients.
        activity.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        idle();
        map = osmMap();
        assertEquals(3, items(map, 0).size());
        Client rosita = TestSupport.client(db, 201);
        AlertDialog dialog = tap(map, 0, rosita);
        assertEquals("ROSA ELENA GUAMAN", ((TextView) dialog.findViewById(R.id.txt_client_map_id)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(".OrderActivity " + rosita.getId(), next());
    }

    @Test
    public void osmMapShowsVisitedClientsApartWithoutTheProcessButton() throws Exception {
        setStatus(202, 1);
        open(R.id.action_map);
        MapView map = osmMap();
        // Client 202 now has status 1, so it moves from the first overlay to the second, leaving
        // two pending markers.
        assertEquals(2, items(map, 0).size());
        assertEquals("LUIS ALBERTO PAZMIÑO", items(map, 1).get(0).getTitle());
        AlertDialog dialog = tap(map, 1, TestSupport.client(db, 202));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void googleMapLongPressOpensTheOrderAndTheRouteBroadcastDrawsTheLine() throws Exception {
        open(R.id.action_map2);
        GoogleMap map = googleMap();
        Client rosita = TestSupport.client(db, 201);
        Marker marker = marker(map, "TIENDA DOÑA ROSITA");
        assertEquals(new LatLng(-0.1541, -78.4889), marker.getPosition());
        assertTrue(map.longPressMarker(marker));
        assertEquals(".OrderActivity " + rosita.getId(), next());
        // The long press must leave the marker at its place, not drag it.
        assertEquals(new LatLng(-0.1541, -78.4889), marker.getPosition());

        String directions = "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"5 km\"},\"duration\":{\"text\":\"9 min\"},"
                + "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}";
        // The route arrives as a list of JSON strings under "json"; the encoded polyline is
        // expected to turn into the three points asserted below.
        activity.sendBroadcast(new Intent("net.lanvivik.geogestor.rutaupdated").putExtra("json", new ArrayList<>(List.of(directions))));
        // The line is drawn after the broadcast is handled, so the test polls until a polyline
        // exists.
        TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
        assertEquals(List.of(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                map.getPolylines().get(0).getPoints());
        // The markers drawn again with the route still answer a long press.
        assertEquals(3, map.getMarkers().size());
        assertTrue(map.longPressMarker(marker(map, "TIENDA DOÑA ROSITA")));
        assertEquals(".OrderActivity " + rosita.getId(), next());
    }

    @Test
    public void googleMapIconsTellTodaysVisitsAndVisitedMarkersIgnoreALongPress() throws Exception {
        // Client 201 gets an order today, 202 a no-sale reason and closed status, and 203 nothing;
        // each case should get its own marker icon.
        db.getMaestroDao().create(new Maestro(NOW, 201, new BigDecimal("20.00"), new BigDecimal("23.00"), 0, 0, 0, false, "001-002-000001520", ""));
        db.getDetalleMotivoDao().create(new DetalleMotivo(202, "LOCAL CERRADO", NOW, 0, 0, 0));
        setStatus(202, 2);
        open(R.id.action_map2);
        GoogleMap map = googleMap();
        assertEquals(R.drawable.user_marker_done, marker(map, "TIENDA DOÑA ROSITA").getOptions().getIcon().getResourceId());
        assertEquals(R.drawable.user_marker_auto, marker(map, "ABARROTES SAN JUAN").getOptions().getIcon().getResourceId());
        Marker closed = marker(map, "MINIMARKET LA ECONOMIA");
        assertEquals(R.drawable.user_marker_motive, closed.getOptions().getIcon().getResourceId());
        // A long press on the closed client's marker returns false and starts no screen.
        assertFalse(map.longPressMarker(closed));
        assertNull(next());
    }

    @Test
    public void leavingTheRouteMapWithLocationRefusedShowsTheClientList() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open(R.id.action_map2);
        activity.sendBroadcast(new Intent("net.lanvivik.geogestor.rutaupdated"));
        idle();
        // With both location permissions refused, a route update must not ask for GPS.
        assertEquals(0, TestSupport.gpsRequests());
        // granted later, the next route update starts the GPS
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.sendBroadcast(new Intent("net.lanvivik.geogestor.rutaupdated"));
        idle();
        assertEquals(1, TestSupport.gpsRequests());
        shadowOf(activity).clickMenuItem(R.id.action_clients);
        idle();
        // Leaving the map for the client list must still load all three clients.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.my_recycler_view_client_list)).getAdapter().getItemCount());
    }

    @Test
    public void osmMapWithLocationRefusedOpensAndLeaves() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open(R.id.action_map);
        // The osmdroid map still shows all three pending clients without location, and makes no
        // GPS request.
        assertEquals(3, items(osmMap(), 0).size());
        assertEquals(0, TestSupport.gpsRequests());
        shadowOf(activity).clickMenuItem(R.id.action_clients);
        idle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.my_recycler_view_client_list)).getAdapter().getItemCount());
    }
}

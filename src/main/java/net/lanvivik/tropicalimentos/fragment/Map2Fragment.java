/*
 * Shows the day's clients on a Google map, colours each marker by today's sale and visit-reason
 * records from the local ORMLite database, tracks the device's location and draws a route that
 * arrives by broadcast. Once getMapAsync hands the map to onMapReady, and only with a location
 * permission, the camera opens on the last saved position, client markers are added and location
 * updates start. Each update that moves far enough replaces the user marker and saves the position
 * to the "app" preferences, where getLastPointLocation reads it back. While the fragment is
 * resumed, a route broadcast clears the map and redraws everything; the route is parsed on a
 * background AsyncTask and drawn back on the main thread.
 */
package net.lanvivik.tropicalimentos.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.BaseActivity;
import net.lanvivik.tropicalimentos.MainActivity;
import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.helper.DistanceHelper;
import net.lanvivik.tropicalimentos.interfaces.FragmentChangeInterface;
import net.lanvivik.tropicalimentos.interfaces.LocationRecorderInterface;
import net.lanvivik.tropicalimentos.interfaces.ProcessClientListener;
import net.lanvivik.tropicalimentos.util.DirectionsJSONParser;
import net.lanvivik.tropicalimentos.util.LinkMarkerLongClickListener;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class Map2Fragment extends Fragment implements OnMapReadyCallback, LocationRecorderInterface {

    private final Logger log = Logger.getLogger(Map2Fragment.class.getSimpleName());

    /**
     * Context from onAttach, set to null in onDetach; processClient checks its type to decide how
     * a long-pressed client is handled.
     */
    private Context parent;

    /**
     * The private "app" preferences, set in onCreateView; ParserTask reads its route key limit
     * from here.
     */
    private SharedPreferences sharedPref;
    /**
     * Both stay null until startGPSActivity requests updates; onDetach uses them to stop the
     * updates.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Null until onMapReady; the drawing methods all use it, so they need the map to be ready.
     */
    GoogleMap map;
    ArrayList markerPoints;

    private ItemizedOverlayWithFocus<OverlayItem> no_visited_items;

    private DatabaseHelper db;

    /**
     * The current user-location marker, replaced by each showLocationInMap call so that only one
     * is shown.
     */
    private Marker marker;
    /**
     * Last accepted fix; null until the first location arrives, and replaced only by a fix that
     * passes the distance threshold in updateLocation.
     */
    private GeoPoint user_location;
    /**
     * Receiver for route updates. It clears the whole map and redraws route, client markers, GPS
     * and the last user-location marker.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                // If the broadcast arrives before onMapReady, map is null here and the exception
                // is only logged.
                map.clear();
                if (intent.hasExtra("json")){
                    // The extra is a serialized list of route JSON strings; drawRoute parses them
                    // off the main thread, so the route may appear after the markers.
                    ArrayList<String> json = (ArrayList<String>) intent.getSerializableExtra("json");
                    drawRoute(json);
                }
                showClientPorVisitar();
                showClientVisitados();
                // startGPSActivity does nothing once updates are running; it only retries when an
                // earlier call lacked permission.
                startGPSActivity();
                if (user_location != null) showLocationInMap();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    };
    private List<Marker> lstMarkers;


    public Map2Fragment() {

    }

    /**
     * The arguments bundle is empty; the fragment reads nothing from it.
     */
    public static Map2Fragment newInstance() {
        Map2Fragment fragment = new Map2Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an activity implementing FragmentChangeInterface is told about this fragment and
        // switched to menu kind 4; the second call casts the context to MainActivity.
        if (activity instanceof FragmentChangeInterface) {
            ((FragmentChangeInterface) activity).changeFragment(this);
            ((MainActivity) activity).changeKindOfMenu(4);
        }
        parent = activity;
    }

    @Override
    public void onDetach() {
        parent = null;
        // The updates are removed whatever the permissions now are. locationManager is null if
        // startGPSActivity never ran or requested nothing (map not ready or permission missing);
        // then there are no updates to remove.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts with this action reach the map only between onResume and onPause; one sent
        // while paused is not seen, and the map keeps what it last drew.
        getActivity().registerReceiver(myReceiver, new IntentFilter("net.lanvivik.geogestor.rutaupdated"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map2, container, false);
        // Same private "app" file that showLocationInMap writes and getLastPointLocation reads.
        sharedPref = getActivity().getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        markerPoints = new ArrayList();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, on the main thread, once the map is loaded; until then map is
        // null.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Either location permission is enough; with neither, no markers are drawn, location
        // updates are not started and no long-press handling is installed.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Zoom 13 around the last saved user position, or around the fixed default when none
            // was saved.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(getLastPointLocation(), 13));
            this.map.getUiSettings().setZoomControlsEnabled(true);
            showClientPorVisitar();
            showClientVisitados();
            startGPSActivity();

            // Long-press handling is built on the marker drag listener, which is why
            // showClientPorVisitar makes its markers draggable; the list passed is the one that
            // call just built.
            this.map.setOnMarkerDragListener(new LinkMarkerLongClickListener(this.lstMarkers) {
                @Override
                public void onLongClickListener(Marker marker) {
                    // Tags hold the local client id set in showClientPorVisitar; only a positive
                    // id is looked up, and a missing row gives null and is skipped.
                    if (Integer.parseInt(marker.getTag().toString()) > 0) {
                        Client selectedClient = Map2Fragment.this.getClientById(Integer.parseInt(marker.getTag().toString()));
                        if (selectedClient != null) {
                            Map2Fragment.this.processClient(selectedClient);
                        }
                    }
                }
            });
        }
    }

    /**
     * Decides what a long press on a client does. A plain client (not saved, closed or devolution)
     * goes straight to the activity's processClient when parent is a ProcessClientListener.
     * Otherwise saved wins over closed, which wins over devolution: saved still opens the client,
     * while closed and devolution show the same closed-client message, and each branch needs
     * parent to be a BaseActivity. For example, a client both saved and closed with a BaseActivity
     * parent is opened, not refused.
     */
    private void processClient(Client selectedClient) {
        try {
            if ((selectedClient.isSaved() || selectedClient.isClosed() || selectedClient.isDevolution()) || this.parent == null || !(this.parent instanceof ProcessClientListener)) {
                if(selectedClient.isSaved() && this.parent instanceof BaseActivity) {
                    ((ProcessClientListener) this.parent).processClient(selectedClient.getId());
                    return;
                } else if (selectedClient.isClosed() && this.parent instanceof BaseActivity) {
                        ((BaseActivity) this.parent).showMessage(0, getResources().getString(R.string.txt_title_closed_client), getResources().getString(R.string.txt_subtitle_closed_client));
                        return;
                }else{
                    if (selectedClient.isDevolution() && this.parent instanceof BaseActivity){
                        ((BaseActivity) this.parent).showMessage(0, getResources().getString(R.string.txt_title_closed_client), getResources().getString(R.string.txt_subtitle_closed_client));
                    }
                }
                return;
            }
            ((ProcessClientListener) this.parent).processClient(selectedClient.getId());
        } catch (Exception e) {
            this.log.error("", e);
        }
    }

    /**
     * Reads the position that showLocationInMap saved; it is stored as text, so it is parsed back
     * to doubles.
     */
    public LatLng getLastPointLocation() {
        // Fallback returned when nothing is saved, when either coordinate is zero, or when parsing
        // fails.
        LatLng loc = new LatLng(-0.176238, -78.477931);
        try {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
            double lat = Double.parseDouble(prefs.getString("user_latitud", "0"));
            double longitude = Double.parseDouble(prefs.getString("user_longitude", "0"));
            // A zero in either coordinate counts as unset, since "0" is the default for a missing
            // key; for example, a saved latitude of 0.0 with any longitude falls back to the
            // default.
            if (!(lat == 0.0d || longitude == 0.0d)) {
                loc = new LatLng(lat, longitude);
            }
        } catch (Exception e) {
            this.log.error("", e);
        }
        return loc;
    }

    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    data = sb.toString();
                    br.close();
                    return data;
                }
            }
        } catch (Exception e) {
            this.log.error("", e);
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    @Override
    public boolean hasLocation() {
        return this.user_location != null;
    }

    @Override
    public GeoPoint getLocation() {
        return this.user_location;
    }

    /**
     * Returns null when the row does not exist or the query throws; the exception is logged, not
     * passed on.
     */
    protected Client getClientById(int clienteId) {
        Client cliente = null;
        try {
            cliente =  getDBHelper().getClientDao().queryForId(clienteId);
        } catch (Exception e) {
            this.log.error("", e);
        }
        return cliente;
    }

    /**
     * Lazily obtains the ORMLite helper on first use; OpenHelperManager counts these acquisitions,
     * and onDestroy releases this one.
     */
    protected DatabaseHelper getDBHelper() {
        if (this.db == null) {
            this.db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return this.db;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only if it was acquired, which keeps OpenHelperManager's count balanced;
        // clearing db lets a later getDBHelper call acquire it again.
        if (this.db != null) {
            OpenHelperManager.releaseHelper();
            this.db = null;
        }
    }

    /**
     * Adds a marker for each client still to visit (MOVILSTATUS 0) whose latitude is not "0.0".
     */
    private void showClientPorVisitar() {
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Calendar calendar = Calendar.getInstance();
            QueryBuilder<Client, Integer> clientQueryBuilder = getDBHelper().getClientDao().queryBuilder();
            Where<Client, Integer> wherePorVisitar = clientQueryBuilder.where();
            // The latitude test compares text, so only the exact string "0.0" is excluded.
            wherePorVisitar.eq("MOVILSTATUS", 0).and().ne("latitud", "0.0");
            // Unless the "order" preference holds something other than "day" (case ignored), only
            // clients of today's weekday are shown; DAY_OF_WEEK runs from 1 for Sunday to 7 for
            // Saturday, so on a Monday dia must be 2.
            String order = mPrefs.getString("order", "day");
            if(order.equalsIgnoreCase("day")){
                wherePorVisitar.and().eq("dia", calendar.get(Calendar.DAY_OF_WEEK));
            }
            List<Client> lstPorVisitar = clientQueryBuilder.query();
            // A new list is made on each call, so after a redraw it holds only the markers now on
            // the map.
            this.lstMarkers = new ArrayList();
            List<Integer> lstClienteWebIdMaestro = getIDClienteMaestro();

            //aqui obtengo todos los clientes que fueron visitados pero no tomados, sin venta.
            List<Integer> lstClienteWebIdDetalleMotivo = getIDClienteDetalleMotivo();

            for (Client cliente : lstPorVisitar) {
                int iconResource;

                // A sale record today wins over a visit-reason record, so a client in both lists
                // gets the done icon. Ids are matched by web id, while the tag below stores the
                // local id. If either helper returned null after a query error, contains throws
                // and the outer catch ends the loop, keeping the markers added so far.
                if (lstClienteWebIdMaestro.contains(cliente.getWebId())) {
                    iconResource = R.drawable.user_marker_done;
                }else if (lstClienteWebIdDetalleMotivo.contains(cliente.getWebId())) {
                    iconResource = R.drawable.user_marker_motive;
                } else {
                    iconResource = R.drawable.user_marker_auto;
                }
                // An anchor of 0.5, 0.5 centres the icon on the client's position instead of
                // pinning its bottom edge there.
                Marker locationMarker = this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(cliente.getLatitud()), Double.parseDouble(cliente.getLongitud())))
                        .title(cliente.getLocal()).snippet(cliente.getDireccionCompleta()).icon(BitmapDescriptorFactory.fromResource(iconResource)).anchor(0.5f, 0.5f));
                // Draggable so the long-press listener from onMapReady can react; the tag carries
                // the local id that the listener parses back.
                locationMarker.setDraggable(true);
                locationMarker.setTag(cliente.getId());
                this.lstMarkers.add(locationMarker);
            }
        } catch (Exception e) {
            this.log.error("", e);
        }
    }

    /**
     * Collects client web ids with a Maestro record today, from 00:00:00 to 23:59:59.
     */
    private List<Integer> getIDClienteMaestro() {
        try {
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat uses the device's default time zone, so "today" is the local
            // calendar day.
            String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            QueryBuilder<Maestro, Integer> maestroQueryBuilder = getDBHelper().getMaestroDao().queryBuilder();
            maestroQueryBuilder.where().between("fecha", day + " 00:00:00", day + " 23:59:59");
            List<Maestro> lstMaestros = maestroQueryBuilder.query();
            // Ids repeat when a client has several records; callers only use contains, so
            // duplicates don't change the result.
            List<Integer> lstClienteWebId = new LinkedList();
            for (Maestro maestro : lstMaestros) {
                lstClienteWebId.add(maestro.getClienteId());
            }
            return lstClienteWebId;
        } catch (Exception e) {
            this.log.error("", e);
            // null signals a query failure; callers call contains on the result inside their own
            // try blocks.
            return null;
        }
    }

    /**
     * Same as getIDClienteMaestro, but for DetalleMotivo records, the list that selects the motive
     * icon.
     */
    private List<Integer> getIDClienteDetalleMotivo() {
        try {
            Calendar calendar = Calendar.getInstance();
            String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            QueryBuilder<DetalleMotivo, Integer> detalleMotivoQueryBuilder = getDBHelper().getDetalleMotivoDao().queryBuilder();
            detalleMotivoQueryBuilder.where().between("fecha", day + " 00:00:00", day + " 23:59:59");
            List<DetalleMotivo> lstDetalleMotivo = detalleMotivoQueryBuilder.query();
            List<Integer> lstClienteWebId = new LinkedList();
            for (DetalleMotivo detalleMotivo : lstDetalleMotivo) {
                lstClienteWebId.add(detalleMotivo.getClienteId());
            }
            return lstClienteWebId;
        } catch (Exception e) {
            this.log.error("", e);
            return null;
        }
    }


    /**
     * Adds markers for clients with MOVILSTATUS 1 or 2, using the same latitude and weekday
     * filters as showClientPorVisitar.
     */
    private void showClientVisitados() {
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Calendar calendar = Calendar.getInstance();
            List<Integer> lstEstados = new LinkedList(Arrays.asList(1, 2));
            QueryBuilder<Client, Integer> clientQueryBuilder = getDBHelper().getClientDao().queryBuilder();
            Where<Client, Integer> whereVisitados = clientQueryBuilder.where();
            whereVisitados.in("MOVILSTATUS", lstEstados).and().ne("latitud", "0.0");
            String order = mPrefs.getString("order", "day");
            if(order.equalsIgnoreCase("day")){
                whereVisitados.and().eq("dia", calendar.get(Calendar.DAY_OF_WEEK));
            }
            List<Client> lstVisitados = clientQueryBuilder.query();
            List<Integer> lstClienteWebIdDetalleMotivo = getIDClienteDetalleMotivo();
            for (Client cliente : lstVisitados) {
                int iconResource;

                // Only the visit-reason list matters here; any other visited client gets the done
                // icon.
                if (lstClienteWebIdDetalleMotivo.contains(cliente.getWebId())) {
                    iconResource = R.drawable.user_marker_motive;
                } else {
                    iconResource = R.drawable.user_marker_done;
                }
                // These markers are not draggable, not tagged and not kept in lstMarkers, so the
                // drag-based long-press handling never fires for them.
                Marker locationMarker = this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(cliente.getLatitud()), Double.parseDouble(cliente.getLongitud())))
                        .title(cliente.getLocal()).snippet(cliente.getDireccionCompleta()).icon(BitmapDescriptorFactory.fromResource(iconResource)).anchor(0.5f, 0.5f));
            }
        } catch (Exception e) {
            this.log.error("", e);
        }
    }

    /**
     * The manager and listener are created on the first call that may request updates and reused
     * after that.
     */
    public void startGPSActivity() {
        if (this.locationManager == null) {


            this.locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            this.locationListener = new LocationListener() {
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

                public void onLocationChanged(Location location) {
                    GeoPoint loc = new GeoPoint(location);
                    Map2Fragment.this.updateLocation(loc);
                }
            };
            // Runtime permission checks exist only from Android 6.0 (API 23); older versions grant
            // the permissions at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    log.error("No hay permiso para acceder al servicio de GPS");
                    // Nothing was requested, so the next call tries again.
                    this.locationManager = null;
                } else {
                    // With either permission both providers are asked for updates at a 10 ms
                    // minimum interval and a 10 m minimum distance.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10.0f, this.locationListener);
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, this.locationListener);
                }
            }else {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10.0f, this.locationListener);
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, this.locationListener);
            }
        }
    }

    /**
     * Shows the first fix at once; later fixes are kept only when DistanceHelper.distance scaled
     * by 1000 exceeds 20. For example, a result of 0.015 gives 15 and is dropped, while 0.025
     * gives 25 and is shown.
     */
    public void updateLocation(GeoPoint loc) {
        if (loc != null) {
            if (this.user_location == null) {
                this.user_location = loc;
                showLocationInMap();
            } else if (DistanceHelper.distance(loc, this.user_location) * 1000.0d > 20.0d) {
                this.user_location = loc;
                showLocationInMap();
            }
        }
    }

    /**
     * Needs user_location set and the map ready; callers check the first, and updates only start
     * after onMapReady.
     */
    private void showLocationInMap() {
        // Removes the previous user marker so that only one is on the map.
        if (marker != null){
         marker.remove();
        }
        LatLng gps = new LatLng(this.user_location.getLatitude(), this.user_location.getLongitude());
        MarkerOptions marcador = new MarkerOptions();
        marcador.position(gps);
        marcador.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
        // Moves the camera without changing the zoom, following the user on each accepted fix.
        CameraUpdate camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(user_location.getLatitude(), user_location.getLongitude()));
        map.moveCamera(camUpd1);
        marker = map.addMarker(marcador);

        // Saved as text through string concatenation; getLastPointLocation parses it back for the
        // next opening camera. commit writes synchronously on the calling thread.
        SharedPreferences.Editor prefsPrivateEditor = getActivity().getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE).edit();
        prefsPrivateEditor.putString("user_latitud", this.user_location.getLatitude() + "");
        prefsPrivateEditor.putString("user_longitude", this.user_location.getLongitude() + "");
        prefsPrivateEditor.commit();
    }

    /**
     * Packs the route strings under the keys data0, data1 and so on in one JSONObject and hands it
     * to a new ParserTask; an AsyncTask instance can run only once, hence a new one on each call.
     */
    public void drawRoute(ArrayList<String> jsons) {
        ParserTask parserTask = new ParserTask();
        JSONObject jObject = new JSONObject();

        for (int i = 0; i < jsons.size(); i++){
            try {
                // Values stay strings here; doInBackground parses each one back into a JSONObject.
                jObject.put("data" + String.valueOf(i), jsons.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parserTask.execute(jObject);
    }

    /**
     * Parses route JSON off the main thread and draws the result on it.
     */
    private class ParserTask extends AsyncTask<JSONObject, Integer, List<List<HashMap<String, String>>>> {
        private ParserTask() {
        }

        protected List<List<HashMap<String, String>>> doInBackground(JSONObject... jObject) {
            List<List<HashMap<String, String>>> routes = null;
            try {
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = new LinkedList();
                // Keys data0 through data<maxiter> are read with both ends included: with the
                // default of 10, up to eleven strings are used, and a list of twelve loses its
                // last one.
                int maxiter = sharedPref.getInt("numero_iter", 10);
                int i = 0;
                for (JSONObject object : jObject) {
                    while (i <= maxiter) {
                        if (object.has("data" + i)) {
                            // Each route string yields a list of paths from DirectionsJSONParser,
                            // appended in key order.
                            routes.addAll(parser.parse(new JSONObject(object.get("data" + i).toString())));
                        }
                        i++;
                    }
                }
            } catch (Exception e) {
                // On a parse error the paths gathered so far are returned; if the failure comes
                // before routes is created, null goes to onPostExecute, whose catch logs it.
                e.printStackTrace();
            }
            return routes;
        }

        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            try {
                String distance = "";
                String duration = "";
                MarkerOptions markerOptions = new MarkerOptions();
                // An empty result draws nothing and only shows a short toast.
                if (result.size() < 1) {
                    Toast.makeText(Map2Fragment.this.getActivity(), "No Points", Toast.LENGTH_SHORT).show();
                    return;
                }

                PolylineOptions lineOptions = new PolylineOptions();

                for (int i = 0; i < result.size(); i++) {
                    ArrayList<LatLng> points = new ArrayList();
                    List<HashMap<String, String>> path = result.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        // Each path starts with two entries holding distance and duration; only
                        // later entries with coordinates become points. For example, a path of
                        // five maps gives three points.
                        if (j == 0) {
                            distance = point.get("distance");
                        } else if (j == 1) {
                            duration = point.get("duration");
                        } else if (point.containsKey("lat") || point.containsKey("lng")) {
                            points.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                        }
                    }
                    lineOptions.addAll(points);
                    lineOptions.width(10.0f);
                    lineOptions.color(Color.RED);
                }
                // Drawn once after the loop, so the width and colour set on each pass apply to the
                // whole line.
                map.addPolyline(lineOptions);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}

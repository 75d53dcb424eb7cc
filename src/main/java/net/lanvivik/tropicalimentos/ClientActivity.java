/*
 * Captures a new client's details, checks them and stores them twice: as a NewClient row and as a
 * Client row with a provisional web id of zero or less. onCreate fills the four spinners from
 * fixed lists and the database. When the helper's GPS flag is set, it also starts location updates
 * that keep the latest fix in a field and change the menu icon. The save button runs the checks in
 * order, and only when all pass writes both rows, sets RESULT_OK, stops location updates and
 * closes the screen.
 */
package net.lanvivik.tropicalimentos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.NewClient;
import net.lanvivik.tropicalimentos.data.Nivel4;
import net.lanvivik.tropicalimentos.data.Ruta;

import org.apache.log4j.Logger;

public class ClientActivity extends BaseActivity {


    private final Logger log = Logger.getLogger(ClientActivity.class.getSimpleName());

    /**
     * Public request code for callers that start this screen for a result; a successful save
     * reports RESULT_OK, while leaving by the up arrow sets no result.
     */
    public static final int CLIENT_REQUEST = 531;

    private static final boolean GPS_REQUIRED=true;

    /**
     * Latest fix from either provider, null until the first update arrives. saveData reads it only
     * when the GPS flag is set, after checkGPSLocations has confirmed it is not null.
     */
    private Location location;
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Assigned in onCreateOptionsMenu, so it can still be null if a fix arrives before the menu
     * exists; updateLocation checks for that.
     */
    private MenuItem gps_menuitem;

    private Spinner spn_client_day, spn_client_nivel4, spn_client_credit_type, spn_route;


    /**
     * Route names in the spinner's order without its leading blank entry, so spinner position n
     * matches index n - 1 here.
     */
    protected List<String> values_route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_client);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.txt_client_activity);

        spn_client_day = (Spinner) findViewById(R.id.spn_client_day);
        spn_client_nivel4 = (Spinner) findViewById(R.id.spn_client_nivel4);
        spn_client_credit_type = (Spinner) findViewById(R.id.spn_client_credit_type);
        spn_route = (Spinner) findViewById(R.id.spn_route);

        // Must run after the four spinner fields are assigned above, since it sets adapters on
        // each of them.
        loadSpinner();

        FloatingActionButton btn_save_data = (FloatingActionButton) findViewById(R.id.btn_save_data_client);
        btn_save_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });


        // The same helper flag later decides whether saving demands a fix and whether real
        // coordinates are stored, so tracking and validation stay consistent.
        if (getDBHelper().getGps()) {
            requestGPSLocation();
        }

    }


    private void requestGPSLocation() {
        try {

            Toast.makeText(this, "buscando GPS", Toast.LENGTH_SHORT).show();

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Updates are requested when either location permission is granted. With neither,
                // nothing is requested and an error is logged. Any SecurityException is caught
                // below.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    //No tiene permiso para las ubicaciones
                    log.error("No hay permiso para acceder al servicio de GPS");

                } else {
                    // At least one location permission has been granted

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                    // Both providers feed the one listener, so whichever reports last sets the
                    // stored location; updates are asked for at most every 10 ms and after 10 m of
                    // movement.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
                }
            } else {
                // Below Android M, location permissions are granted at install time, so no runtime
                // check is made here.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Stores the fix, or null, and switches the menu icon between found and off; a null fix will
     * later make checkGPSLocations block saving.
     */
    public void updateLocation(Location loc) {

        location = loc;
        if (gps_menuitem != null) {
            if (loc == null) {
                gps_menuitem.setIcon(R.drawable.ic_action_location_off);
            } else {
                gps_menuitem.setIcon(R.drawable.ic_action_location_found);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_client, menu);

        // Kept so updateLocation can change its icon; until the first fix, the icon is whatever
        // the menu resource declares.
        gps_menuitem = menu.findItem(R.id.menu_client_gps);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        // The up arrow closes without a result, and location updates are then stopped by
        // onDestroy.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * One try block covers all four spinners, so an exception leaves the later spinners without
     * adapters and is only logged.
     */
    private void loadSpinner() {
        try {
            // Index 0 is blank and 1 to 7 run from DOMINGO to SÁBADO; saveData stores the
            // position, so LUNES is saved as 2 and the blank as 0.
            String[] rango_values = new String[]
                    {"", "DOMINGO", "LUNES", "MARTES", "MIÉRCOLES", "JUEVES", "VIERNES", "SÁBADO"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, rango_values);
            spn_client_day.setAdapter(adapter);

            String[] rango_value_nivel4_old = new String[]{"", "ABARROTES - PUESTO DE MERCADO", "CAFETERIA", "CARNICERIA-AVICOLA", "CATERING",
                    "CIBER", "CINES", "COMEDORES", "COMIDAS AL PASO: PIZZA-TACOS-SANDUCHES-HOT DOGS-HAMBURGUESA",
                    "ESCUELAS/COLEGIOS", "FARMACIAS INDEPENDIENTES", "FINOS-GOURMET-COMIDAS ESPECIALIZADAS", "FUENTE DE SODA",
                    "HELADERIAS", "HOGAR VENDE", "HOTEL/HOSTERIA/HOSTAL/MOTEL", "MAYORISTA TIPO ABARROTES", "MINIMARKETS",
                    "PANADERIA FRANQUICIA- EN CADENA", "PANADERIA TRADICIONAL", "PICANTERIA-COMIDA CRIOLLA-ASADEROS",
                    "SUPERMERCADOS INDEPENDIENTES", "TIENDA TRADICIONAL", "TIENDAS DE CONVENIENCIA INDEPENDIENTES EN EST. SERVICIO",
                    "UNIVERSIDADES/OTROS INSTITUTOS", "VENTA VIDEOS - MUSICA CD - VIDEOJUEGOS", "VERDULERIAS/FRUTERIAS"};
            List<String> nivel4_list = new LinkedList<>();

            List<Nivel4> nivel4 = getDBHelper().getNivel4Dao().queryForAll();

            nivel4_list.add("");
            for (Nivel4 n : nivel4) {
                nivel4_list.add(n.getNivel());
            }

            // The database list is used whenever the Nivel4 table has any rows, otherwise the
            // fixed list; both begin with a blank entry, so nothing is chosen by default.
            if (nivel4.size() > 0) {
                adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, nivel4_list);
            } else {
                adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, rango_value_nivel4_old);
            }
            spn_client_nivel4.setAdapter(adapter);

            // Leading blank again means no choice, which the required-field check reports as TIPO
            // DE CRÉDITO.
            String[] rango_value_credit_type = new String[]{"", "NV", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M"};
            adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, rango_value_credit_type);
            spn_client_credit_type.setAdapter(adapter);


            // Built empty and filled with add, so the blank entry comes first and position 0 means
            // no route.
            adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            values_route = new ArrayList<String>();

            values_route = getRouteValues();

            adapter.add("");
            for (String key : values_route) {
                adapter.add(key);
            }

            spn_route.setAdapter(adapter);
            spn_route.setSelection(0);

        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Route names sorted ascending by the nombre column. If the query fails, the error is logged
     * and the list is returned empty, leaving only the blank entry in the spinner.
     */
    private List<String> getRouteValues() {
        List<String> values_route = new LinkedList<>();

        try {

            QueryBuilder<Ruta, Integer> routeQueryBuilder = getDBHelper().getRutaDao().queryBuilder();
            routeQueryBuilder.orderBy("nombre", true);
            List<Ruta> list = routeQueryBuilder.query();

            for (Ruta r : list) {
                values_route.add(r.getNombre());
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return values_route;
    }

    private void saveData() {
        try {
            EditText propietario = (EditText) findViewById(R.id.et_client_propietario);
            EditText local = (EditText) findViewById(R.id.et_client_local);
            EditText phone1 = (EditText) findViewById(R.id.et_client_phone1);
            EditText phone2 = (EditText) findViewById(R.id.et_client_phone2);
            EditText ruc = (EditText) findViewById(R.id.et_client_ruc);
            EditText principal_street = (EditText) findViewById(R.id.et_client_principal_street);
            EditText secundary_street = (EditText) findViewById(R.id.et_client_secundary_street);
            EditText number = (EditText) findViewById(R.id.et_client_number);


            String ruta = "";
            // The route spinner always has at least its blank entry, so an item is selected;
            // choosing the blank leaves ruta empty, which the check below reports as RUTA.
            if (spn_route.getSelectedItem().toString() != null) {
                ruta = spn_route.getSelectedItem().toString();
            }
            // Position, not text, is stored as the day: 0 for blank, 1 for DOMINGO.
            int day = spn_client_day.getSelectedItemPosition();
            String day_name = spn_client_day.getSelectedItem().toString();
            String nivel4 = spn_client_nivel4.getSelectedItem().toString();
            String credit_type = spn_client_credit_type.getSelectedItem().toString();

            // Required fields only; the second phone is left out, so it may be empty.
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("PROPIETARIO", propietario.getText().toString());
            hm.put("LOCAL", local.getText().toString());
            hm.put("TELÉFONO 1", phone1.getText().toString());
            hm.put("RUC", ruc.getText().toString());
            hm.put("CALLE PRINCIPAL", principal_street.getText().toString());
            hm.put("CALLE SECUNDARIA", secundary_street.getText().toString());
            hm.put("NÚMERO", number.getText().toString());
            hm.put("DÍA", day_name);
            hm.put("RUTA", ruta);
            hm.put("NIVEL 4", nivel4);
            hm.put("TIPO DE CRÉDITO", credit_type);

            String msj = "";
            // Collects the key of every empty value, each followed by a space and a newline, e.g.
            // empty LOCAL and RUC give "LOCAL \nRUC \n". HashMap order is unspecified, so the keys
            // may not follow the form's order.
            Iterator it = hm.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (TextUtils.isEmpty((String) pair.getValue())) {
                    msj = msj + pair.getKey() + " \n";
                }
            }


            // The checks run left to right and stop at the first failure, so at most one dialog is
            // shown. Empty fields are reported before GPS, GPS before the RUC length, and the
            // length before a RUC that is already registered.
            if (checkString(msj) && checkGPSLocations()  && checkDigitRuc(ruc.getText().toString()) && !checkRuc(ruc.getText().toString())) {
                // Coordinates stay 0.0 when the GPS flag is off; when it is on, checkGPSLocations
                // has already passed, so location is not null here.
                float latitude = 0.0f, longitude = 0.0f;

                if (getDBHelper().getGps()) {
                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();
                }

                // Names and address parts are upper-cased; phones and RUC are stored as typed.
                NewClient obNewClient = new NewClient("", propietario.getText().toString().toUpperCase(), local.getText().toString().toUpperCase(), phone1.getText().toString(), phone2.getText().toString(),
                        ruc.getText().toString(), principal_street.getText().toString().toUpperCase(), secundary_street.getText().toString().toUpperCase(),
                        number.getText().toString().toUpperCase(), latitude, longitude, ruta, day, nivel4, credit_type);

                getDBHelper().getNewClientDao().create(obNewClient);

                // Builds e.g. "AV. AMAZONAS N34 y COLON"; the toUpperCase on address in the Client
                // constructor turns the joining y into Y.
                String address = principal_street.getText().toString().toUpperCase() + " " + number.getText().toString().toUpperCase() + " y " + secundary_street.getText().toString().toUpperCase();

                Client clientWithoutWebID = getClientWithoutWebID();

                // Provisional id is one below the lowest non-positive WEBID, or -1 when none
                // exists. With clients at -1 and -3 the new one gets -4; with only 0 it gets -1.
                // This keeps local ids distinct from positive ones.
                int webid = -1;
                if (clientWithoutWebID != null) {
                    webid = clientWithoutWebID.getWebId() - 1;
                }

                Client obClient = new Client(webid,0, "",
                        propietario.getText().toString().toUpperCase(),
                        local.getText().toString().toUpperCase(),
                        phone1.getText().toString(),
                        phone2.getText().toString(),
                        ruc.getText().toString(),
                        principal_street.getText().toString().toUpperCase(),
                        secundary_street.getText().toString().toUpperCase(),
                        number.getText().toString().toUpperCase(),
                        address.toUpperCase(),
                        String.valueOf(latitude),
                        String.valueOf(longitude),
                        ruta, day, nivel4, credit_type, "");

                // The two creates are separate calls. Any exception from either is logged by the
                // catch below, and the screen stays open.
                getDBHelper().getClientDao().create(obClient);

                setResult(RESULT_OK);
                // Updates are stopped before finish; onDestroy calls this again, but its null
                // checks and catch cover that.
                removeLocationListener();

                finish();

            }

        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Ascending order, a limit of 1 and WEBID <= 0 together return the client with the smallest
     * non-positive WEBID. Returns null when there is none or the query fails.
     */
    private Client getClientWithoutWebID() {
        Client client = null;

        try {
            QueryBuilder<Client, Integer> qb = getDBHelper().getClientDao().queryBuilder();
            qb.limit(1L);
            qb.orderBy("WEBID", true);
            qb.where().le("WEBID", 0);

            List<Client> lcc = qb.query();

            if (lcc.size() > 0) {
                client = lcc.get(0);
            }

        } catch (Exception e) {
            log.error("", e);
        }


        return client;
    }

    /**
     * Only length is checked: 10 or 13 characters pass, so an 11-character value shows the
     * invalid-digit dialog and blocks saving.
     */
    private boolean checkDigitRuc(String ruc) {
        if (ruc.length() != 10 && ruc.length() != 13 ) {
            showMessage(1, getString(R.string.error_title), getString(R.string.ruc_invalidate_digit));
            return false;
        }

        return true;
    }


    /**
     * A non-empty message means at least one required field was empty; the message itself becomes
     * the dialog text.
     */
    private boolean checkString(String msj) {
        if (!TextUtils.isEmpty(msj)) {
            showMessage(1, getString(R.string.error_title), msj);
            return false;
        }
        return true;
    }

    /**
     * Always passes when the GPS flag is off; with it on, saving waits until the first fix has
     * arrived.
     */
    private boolean checkGPSLocations() {
        if (getDBHelper().getGps() && location == null) {
            showMessage(1, getString(R.string.gps_location_title), getString(R.string.gps_location_nedded));
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // However the screen is left, its location updates stop with it.
        removeLocationListener();
        super.onDestroy();
    }

    /**
     * Safe to call when updates were never requested, since both fields stay null in that case.
     * The updates are removed whatever the permissions now are.
     */
    public void removeLocationListener() {
        try {
            if (locationManager != null && locationListener != null) {

                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Returns true when the RUC is already taken, which is why saveData negates it. The two
     * all-nines values of the accepted lengths are never treated as taken.
     */
    private boolean checkRuc(String ruc)
    {
        try {

            if(ruc.equalsIgnoreCase("9999999999") ||ruc.equalsIgnoreCase("9999999999999")){
                return false;
            }

            //Valida registro en clientes
            List<Client> list= new ArrayList<>();
            QueryBuilder<Client, Integer> qb = getDBHelper().getClientDao().queryBuilder();
            qb.where().eq("ruc", ruc);
            list = qb.query();


            //validar en newclient
            List<NewClient> listnew= new ArrayList<>();
            QueryBuilder<NewClient, Integer> qbnew = getDBHelper().getNewClientDao().queryBuilder();
            qbnew.where().eq("ruc", ruc);
            listnew = qbnew.query();


            // Counts matches in both tables. saveData writes each new client to both, so a RUC
            // saved here is found in either. If a query throws, the method falls through to false
            // and saving proceeds.
            if(list.size()+listnew.size()>0) {
                showMessage(1, getString(R.string.error_title), getString(R.string.ruc_invalidate));
                return true;
            }
        }catch(Exception e){
            log.error("",e);

        }

        return false;
    }


}

/*
 * Drives order entry for the client named by the "ID" intent extra. It lists the products that
 * apply to that client, stores typed quantities as Detalle rows in the local ORMLite database, and
 * applies client discounts and product, category and brand promotions. After each change,
 * updatePromotion, updateTotals and hideItem run in that order, so free-item rows, the totals and
 * the menu match the stored rows. With the "stock" preference on and the device online, additions
 * and cancellations wait for the server's stock answer through Volley. The screen ends by saving a
 * Maestro header, recording a no-sale reason, or discarding the client's rows.
 */
package net.lanvivik.tropicalimentos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.FacturaNum;
import net.lanvivik.tropicalimentos.data.FamiliaPrecios;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.data.Promocion;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.dialogs.CobrosInfoDialog;
import net.lanvivik.tropicalimentos.dialogs.ConfirmDialog;
import net.lanvivik.tropicalimentos.dialogs.MotiveDialog;
import net.lanvivik.tropicalimentos.dialogs.ObservationDialog;
import net.lanvivik.tropicalimentos.dialogs.ProductDialog;
import net.lanvivik.tropicalimentos.dialogs.PromotionDialog;
import net.lanvivik.tropicalimentos.util.AppStatus;
import net.lanvivik.tropicalimentos.util.NetApi;
import net.lanvivik.tropicalimentos.util.TextFacNumHelper;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Besides its own clicks, which open the product dialog, the activity receives the confirm and
 * cancel answers of ConfirmDialog, the reason chosen in MotiveDialog and the text typed in
 * ObservationDialog. Each of those callbacks ends the screen in its own way.
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener,ConfirmDialog.ConfirmListener,
        MotiveDialog.MotiveNotSaleRequestListener,ObservationDialog.ObservationListener {

    private final Logger log = Logger.getLogger(OrderListActivity.class.getSimpleName());
    public final static int ORDER_LIST_REQUEST = 752;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Order totals from the last updateTotals run. They are null until onCreate calls
     * updateTotals, and saveData reads them for the Maestro header, so the figures saved are the
     * ones last shown.
     */
    private BigDecimal tot = null;
    private BigDecimal sub = null;
    /**
     * Loaded once in loadClient. Nearly every query here filters Detalle, Maestro and
     * DetalleMotivo rows by its getWebId(), while dialogs and the result intent receive its
     * getId().
     */
    private Client client;
    private SharedPreferences preferences;
    /**
     * Assigned only when the menu_motive item opens the dialog; motiveNotSale dismisses it.
     */
    private MotiveDialog motive_dialog;

    /**
     * Set in onCreateOptionsMenu. updateLocation changes its icon only once it exists, so a fix
     * that arrives before the menu is inflated does not change the icon.
     */
    private MenuItem gps_menuitem;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Most recent fix from either provider. checkGPSLocations refuses to continue while it is null
     * and GPS is enabled in the database, which keeps the later getLatitude calls away from null.
     */
    private Location location;

    private ProductDialog dialog;

    /**
     * Null until onCreateOptionsMenu runs. hideItem does nothing while it is null, so the calls
     * made from onCreate have no effect on the menu.
     */
    private Menu myMenu;

    private final static boolean GPS_REQUIRED = true;

    /**
     * One flag shared by the watchers of every row. onTextChanged raises it, and afterTextChanged
     * lowers it before acting, so each edit is handled once.
     */
    boolean isOnTextChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_orderList);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The client must be loaded before the adapter is built, because getAllProduct and the
        // adapter's queries filter by its web id.
        loadClient();

        preferences = PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this);

        try {
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_product_order);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // A failure here, for example when no client was found, is logged and leaves the list
            // without an adapter instead of closing the screen.
            mAdapter = new ProductListAdapter(getAllProduct(),client);
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) {
            log.error("",e);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btn_save_data);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same checks as confirm(): a GPS fix when GPS is enabled, and at least one
                // Detalle row. The observation dialog cannot be cancelled, so the save goes on
                // only through setObservation.
                if( checkGPSLocations() && checkHaveProducts()){
                    ObservationDialog observationDialog = ObservationDialog.newInstace();
                    observationDialog.setCancelable(false);
                    observationDialog.show(getSupportFragmentManager(),"observation_dialog");
                }
            }
        });

        // Free-item rows are rebuilt before the totals, so the totals include rows left from an
        // earlier visit to this client. Both run before the menu exists.
        updatePromotion();
        updateTotals();

        // Location updates start only when the database GPS flag is on. Otherwise location stays
        // null and checkGPSLocations still passes.
        if(getDBHelper().getGps()){
            requestGPSLocation();
        }
    }

    /**
     * Registers one listener with both the GPS and the network provider, each asking for updates
     * at least 10 ms and 10 m apart, so whichever provider reports last sets location. Any
     * exception from the location service is logged, and the screen simply stays without a fix.
     */
    private void requestGPSLocation(){
        try {
            Toast.makeText(this,"buscando GPS",Toast.LENGTH_SHORT).show();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    log.error("No hay permiso para acceder al servicio de GPS");
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
            }
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Stores the fix and, once the menu exists, switches the GPS icon between the found and off
     * drawables. Being public, it also accepts null, which shows the off icon.
     */
    public void updateLocation(Location loc) {
        this.location = loc;
        if (gps_menuitem!=null){
            if (this.location==null){
                gps_menuitem.setIcon(R.drawable.ic_action_location_off);
            }else{
                gps_menuitem.setIcon(R.drawable.ic_action_location_found);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opens ProductDialog and keeps it in the dialog field.
        dialog = ProductDialog.newInstace();
        dialog.show(getSupportFragmentManager(),"product_dialog");
    }

    @Override
    public void motiveNotSale(String motive, Client client) {
        try{

            if(checkGPSLocations()){
                // Timestamps use the device's default time zone and the same pattern saveData uses
                // for order headers.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<DetalleMotivo> l = new LinkedList<DetalleMotivo>();
                QueryBuilder<DetalleMotivo,Integer> qb = getDBHelper().getDetalleMotivoDao().queryBuilder();
                Where<DetalleMotivo,Integer> where = qb.where();
                where.eq("cliente_id",this.client.getWebId());
                where.and().eq("movilStatus",0);
                l = qb.query();

                // Coordinates stay 0 when GPS is disabled in the database. With GPS on,
                // checkGPSLocations above has already ensured that location is not null.
                float latitude = 0;
                float longitude = 0;

                if(getDBHelper().getGps()){
                    latitude = (float)location.getLatitude();
                    longitude = (float)location.getLongitude();
                }

                if(l.size() == 0){
                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(this.client.getWebId(),motive,df.format(new Date()), latitude, longitude,0));
                }else{
                    DeleteBuilder<DetalleMotivo,Integer> deleteBuilder = getDBHelper().getDetalleMotivoDao().deleteBuilder();
                    deleteBuilder.where().eq("cliente_id",this.client.getWebId()).and().eq("movilStatus",0);
                    deleteBuilder.delete();
                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(this.client.getWebId(),motive,df.format(new Date()), latitude, longitude,0));
                }

                // This path writes status 2, saveData writes 1 and cancel writes 0. The screen
                // that started this one receives RESULT_OK with no data.
                this.client.setMovilStatus(2);
                getDBHelper().getClientDao().update(this.client);
                setResult(RESULT_OK);
                // Location updates are stopped before finishing so the listener does not stay
                // registered after the screen closes.
                removeLocationListener();
                motive_dialog.dismiss();
                finish();

            }

        } catch (Exception e) {
            log.error("",e);
            showMessage(1,"ERROR",e.getMessage());
        }
    }

    /**
     * Positive answer of the ConfirmDialog opened by closeActivity. It runs the same checks as the
     * save button and then continues to the observation dialog.
     */
    @Override
    public void confirm() {
        if( checkGPSLocations() && checkHaveProducts()){
            ObservationDialog observationDialog = ObservationDialog.newInstace();
            observationDialog.setCancelable(false);
            observationDialog.show(getSupportFragmentManager(),"observation_dialog");
        }
    }

    @Override
    public void cancel() {
        try{

            if (preferences.getBoolean("stock",false) && AppStatus.getInstance(this).isOnline()){

                List<Detalle> l = new LinkedList<>();
                QueryBuilder<Detalle,Integer> qb = getDBHelper().getDetalleDao().queryBuilder();
                qb.where().eq("cliente_id",this.client.getWebId());
                l = qb.query();

                // Each row sends its own request and opens its own progress dialog, and rows are
                // deleted independently as the answers arrive. Free rows (internet 10) were never
                // reserved, consultStock reserves the ordered quantity only, so they are deleted
                // here instead of being released.
                for (Detalle detail:l){
                    if(detail.getInternet()==10){
                        getDBHelper().getDetalleDao().delete(detail);
                    }else{
                        consultToDeleteStock(detail);
                    }
                }


            }else{
                DeleteBuilder<Detalle,Integer> dbD = getDBHelper().getDetalleDao().deleteBuilder();
                dbD.where().eq("cliente_id",this.client.getWebId());
                dbD.delete();
            }

            DeleteBuilder<Maestro,Integer> dbM = getDBHelper().getMaestroDao().deleteBuilder();
            // Only the pending header (movil_status 0) is removed; headers with any other
            // movil_status value are kept.
            dbM.where().eq("cliente_id",this.client.getWebId()).and().eq("movil_status", 0);
            dbM.delete();
            this.client.setMovilStatus(0);
            getDBHelper().getClientDao().update(this.client);

        } catch (Exception e) {
            log.error("",e);
        }finally{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Calls the same stock endpoint as consultStock, with a trailing 1 instead of 0, for a single
     * row. It needs a user with a non-empty link and a positive product and quantity; otherwise it
     * only shows the error_product toast. The local row is deleted by id only when the response
     * has no "error" key and "data" is true.
     */
    private void consultToDeleteStock(final Detalle detail) {
        try{

            final User user = checkUser();

            if(user != null && !TextHelper.isEmptyData(user.getLink()) && detail.getProducto()>0 && detail.getCantidad()>0){

                // The URL is link, then "api/Stock/Obtener/", then token, product, quantity and 1,
                // separated by slashes. For product 15 and quantity 3 it ends in "/15/3/1". No
                // slash is added between the link and "api".
                String url = user.getLink()+"api/Stock/Obtener/"+user.getToken()+"/"+detail.getProducto()+"/"+detail.getCantidad()+"/1";

                final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.has("error")) {
                                showMessage(1, getString(R.string.auth_error), response.getString("error"));
                            } else {
                                if(response.getBoolean("data")){

                                    DeleteBuilder<Detalle,Integer> dbD = getDBHelper().getDetalleDao().deleteBuilder();
                                    dbD.where().eq("id",detail.getId());
                                    dbD.delete();

                                }

                            }

                        } catch (Exception e) {
                            log.error(e);
                            showMessage(1,"ERROR",e.getMessage());
                        } finally
                        {
                            // Runs on success and on a handled failure alike. It refreshes the
                            // totals and the menu and closes the progress dialog opened before the
                            // request was queued.
                            updateTotals();
                            hideItem();
                            hideProgressDialog();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log.error(error.toString());
                        hideProgressDialog();

                        // NoConnectionError is tested before NetworkError because Volley makes it
                        // a subclass of NetworkError. Swapping the two tests would replace the
                        // more specific message with the general one.
                        if (error instanceof TimeoutError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_timeout));
                        } else if (error instanceof NoConnectionError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_noconection));
                        } else if (error instanceof AuthFailureError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_authfailure));
                        } else if (error instanceof ServerError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_server));
                        } else if (error instanceof NetworkError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_network));
                        } else if (error instanceof ParseError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_parse));
                        } else {
                            showMessage(1,getString(R.string.auth_error),error.getMessage());
                        }

                    }
                });

                // Volley retry policy with a 180000 ms timeout, zero retries and a backoff
                // multiplier of 1, so each stock request is sent exactly once.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 1f));
                showProgressDialog(getString(R.string.loading_system_data));
                NetApi.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

            }else{
                Toast.makeText(this,getResources().getString(R.string.error_product),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            log.error("",e);
        }
    }

    @Override
    public void setObservation(String observacion) {
        // The observation is uppercased before it is stored in the Maestro header.
        saveData(observacion.toUpperCase());
    }

    /**
     * Writes the order header. It checks GPS and products again, then replaces any pending Maestro
     * for the client with one that carries the current subtotal, total, coordinates, invoice
     * number and observation. Finally it advances the stored invoice counter. Errors are only
     * logged, and the screen stays open.
     */
    private void saveData(String observacion){

        try{

            if( checkGPSLocations() && checkHaveProducts()){

                // Local copies of the fields filled by the last updateTotals. onCreate always
                // calls updateTotals before any save can start.
                final BigDecimal sub = this.sub;
                final BigDecimal tot = this.tot;

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                List<Maestro> l = new LinkedList<Maestro>();
                QueryBuilder<Maestro,Integer> qb = getDBHelper().getMaestroDao().queryBuilder();
                Where<Maestro,Integer> where = qb.where();
                where.eq("cliente_id",this.client.getWebId());
                where.and().eq("movil_status",0);
                l = qb.query();

                float latitude = 0;
                float longitude = 0;

                if(getDBHelper().getGps()){
                    latitude = (float)location.getLatitude();
                    longitude = (float)location.getLongitude();
                }

                // The invoice number is the stored counter plus one, prefixed with codest and
                // codemi: when numfac 41 is stored, the new number is built from 42. Without a
                // FacturaNum row the invoice is "0" and no counter is written.
                FacturaNum fn = getDBHelper().getFacturaNum();
                String factura = "0";
                int numfac = 0;
                if(fn != null){
                    numfac = (fn.getNumfac()+1);
                    factura = fn.getCodest()+"-"+fn.getCodemi()+"-"+ TextFacNumHelper.getNumeroFactura(numfac);
                }

                // Only one pending header is kept per client. An existing one is deleted first, so
                // saving again after reopening replaces the header instead of adding a second one.
                if(l.size() == 0){
                    getDBHelper().getMaestroDao().create(new Maestro(df.format(new Date()),this.client.getWebId(),sub,tot,latitude,longitude, 0, false,factura, observacion));
                }else{
                    DeleteBuilder<Maestro,Integer> deleteBuilder = getDBHelper().getMaestroDao().deleteBuilder();
                    deleteBuilder.where().eq("cliente_id",this.client.getWebId()).and().eq("movil_status",0);
                    deleteBuilder.delete();
                    getDBHelper().getMaestroDao().create(new Maestro(df.format(new Date()),this.client.getWebId(),sub,tot,latitude,longitude, 0, false,factura, observacion));
                }

                // The counter is written only after the header exists. A failure while creating
                // the header jumps to the catch, so the counter is not advanced.
                if(fn != null){
                    fn.setFactura(factura);
                    fn.setNumfac(numfac);
                    getDBHelper().getFacturaNumDao().update(fn);
                }

                this.client.setMovilStatus(1);
                getDBHelper().getClientDao().update(this.client);
                // The caller receives the client's local id under "id" with RESULT_OK.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("id",this.client.getId());
                setResult(Activity.RESULT_OK, resultIntent);
                removeLocationListener();
                finish();
            }

        } catch (Exception e) {
            log.error("",e);
        }

    }

    /**
     * Returns true when the client has at least one Detalle row, free-item rows included. On an
     * empty order it shows a message and returns false. A query error is logged and treated as
     * having products.
     */
    private boolean checkHaveProducts(){

        try{

            List<Detalle> ld = getDBHelper().getDetalleDao().queryForEq("cliente_id",this.client.getWebId());

            if(ld.size()==0){
                showMessage(1,getString(R.string.error_product_empty_title),getString(R.string.error_product_empty));
                return false;
            }

        } catch (Exception e) {
            log.error("",e);
        }

        return true;
    }

    /**
     * Passes when GPS is disabled in the database or a fix has arrived. Otherwise it shows the
     * location-needed message and returns false. Every save and no-sale path calls it before
     * reading location.
     */
    private boolean checkGPSLocations(){

        if(getDBHelper().getGps()){
            if(location == null){
                showMessage(1,getString(R.string.gps_location_title),getString(R.string.gps_location_nedded));
                return false;
            }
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
     * Stops the updates registered in requestGPSLocation. Nothing happens when GPS was never
     * requested, because both fields are then still null.
     */
    public void removeLocationListener(){
        try{
            if(locationManager!=null && locationListener!=null){
                locationManager.removeUpdates(locationListener);
            }
        }catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Returns products with id above 0 that are tied either to this client's web id or to
     * clienteID 0, sorted by orden and then by nombre. Any error gives an empty list.
     */
    private List<Product> getAllProduct(){
        List<Product> l = new LinkedList<Product>();

        try {
            QueryBuilder<Product, Integer> qb = getDBHelper().getProductDao().queryBuilder();
            Where<Product, Integer> where = qb.where();
            where.and(where.gt("id",0), where.or(where.eq("clienteID",this.client.getWebId()),where.eq("clienteID",0)));
            qb.orderBy("orden",true);
            qb.orderBy("nombre",true);
            l = qb.query();
        } catch (Exception e) {
            log.error("",e);
        }

        return l;
    }

    /**
     * Reads the "ID" extra, defaulting to 0, as the local Client id and fills the header labels.
     * The RUC label is hidden when the RUC is empty. A missing client leaves this.client null and
     * the labels untouched.
     */
    private void loadClient() {
        try {
            int id = getIntent().getIntExtra("ID",0);
            this.client = getDBHelper().getClientDao().queryForId(id);
            if (this.client != null) {
                ((TextView) findViewById(R.id.txt_order_name)).setText(this.client.getPropietario().toUpperCase());
                ((TextView) findViewById(R.id.txt_order_local)).setText(this.client.getLocal().toUpperCase());

                if(!TextHelper.isEmptyData(this.client.getRuc())){
                    ((TextView) findViewById(R.id.txt_order_ruc)).setText(this.client.getRuc());
                    ((TextView) findViewById(R.id.txt_order_ruc)).setVisibility(View.VISIBLE);
                }else{
                    ((TextView) findViewById(R.id.txt_order_ruc)).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Works out the unit price and any free items for one product and quantity, then stores them
     * through saveDataBDDInternal. The price starts as the given price minus the client-type
     * discount for the product or, failing that, for its family. One promotion then applies,
     * looked up in the order product, category, brand. A percentage promotion is taken from the
     * original price, so it replaces the client discount instead of adding to it.
     */
    public void addProduct(final int product_id, final int quantity,final float price) {
        try{
            Product product = getProduct(product_id);

            float precio = price;
            FamiliaPrecios fp = hasDicountByProduct(product.getWebId());

            if(fp != null){
                precio = price - ((fp.getDescuento()/100)*price);
                // Rounded to 4 decimals with HALF_UP through a BigDecimal built from the float,
                // which removes float noise beyond that scale.
                precio = new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
            }else{
                fp = hasDicount(product.getFamiliaId());
                if(fp != null){
                    precio = price - ((fp.getDescuento()/100)*price);
                    precio = new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
                }
            }

            Promocion promocionProduct = hasPromocionProduct(product.getWebId());
            // A zero category or family id is replaced with -1 so that a product without one does
            // not match promotions that store 0 in that column.
            Promocion promocionCategory = hasPromocionCategory(product.getCategoriaID()!=0?product.getCategoriaID():-1);
            Promocion promocionBrand = hasPromocionMarca(product.getFamiliaId()!=0?product.getFamiliaId():-1);

            if(promocionProduct != null){
                // Tipo 2 uses a unit threshold. With a percentage, the discount applies once
                // quantity reaches cantidad. Without one, every full cantidad units earns
                // cantidadEntrega free units of prodIDEntrega: quantity 25, cantidad 12 and
                // cantidadEntrega 1 give (25/12)*1 = 2 by integer division. A cantidad of 0 throws
                // ArithmeticException, caught below, and then nothing is stored.
                if(promocionProduct.getTipo()==2){
                    if(promocionProduct.getPorcentajeDesc()!=0){
                        if(quantity>=promocionProduct.getCantidad()){
                            precio = price - ((promocionProduct.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity, new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (quantity/promocionProduct.getCantidad())*promocionProduct.getCantidadEntrega();
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, true, promocionProduct.getProdIDEntrega(), q,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }else{
                    // Other tipo values use a sale-value threshold, comparing quantity times the
                    // undiscounted price with valorVenta. For example, 7 units at price 3 make 21;
                    // with valorVenta 10 and cantidadEntrega 1, the free units are (int)(21/10)*1
                    // = 2.
                    log.info("promo product tipo 1");
                    if(promocionProduct.getPorcentajeDesc()!=0){
                        if((quantity*price)>=promocionProduct.getValorVenta()){
                            precio = price - ((promocionProduct.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity, new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (((int)((quantity*price)/promocionProduct.getValorVenta()))*promocionProduct.getCantidadEntrega());
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, true, promocionProduct.getProdIDEntrega(), q,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }
            }else if(promocionCategory != null){
                if(promocionCategory.getTipo()==2){
                    if(promocionCategory.getPorcentajeDesc()!=0){
                        if(quantity>=promocionCategory.getCantidad()){
                            precio = price - ((promocionCategory.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity, new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (quantity/promocionCategory.getCantidad())*promocionCategory.getCantidadEntrega();
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }else{
                    log.info("promo category tipo 1");
                    if(promocionCategory.getPorcentajeDesc()!=0){
                        if((quantity*price)>=promocionCategory.getValorVenta()){
                            precio = price - ((promocionCategory.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity, new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (((int)((quantity*price)/promocionCategory.getValorVenta()))*promocionCategory.getCantidadEntrega());
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }
            }else if(promocionBrand != null){
                if(promocionBrand.getTipo()==2){

                    if(promocionBrand.getPorcentajeDesc()!=0){
                        if(quantity>=promocionBrand.getCantidad()){
                            precio = price - ((promocionBrand.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity,new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (quantity/promocionBrand.getCantidad())*promocionBrand.getCantidadEntrega();
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }else{

                    log.info("promo marca tipo 1");
                    if(promocionBrand.getPorcentajeDesc()!=0){
                        if((quantity*price)>=promocionBrand.getValorVenta()){
                            precio = price - ((promocionBrand.getPorcentajeDesc()/100)*price);
                            saveDataBDDInternal(product_id, quantity, new BigDecimal(precio).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue(), false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }else{
                        int q = (((int)((quantity*price)/promocionBrand.getValorVenta()))*promocionBrand.getCantidadEntrega());
                        if(q>0){
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }else{
                            saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
                        }
                    }
                }

            }else{
                // No promotion applies, so the line is stored at the discounted or plain price.
                saveDataBDDInternal(product_id, quantity, precio, false, 0, 0,product.getOrden());
            }
        } catch (Exception e) {
            log.error("",e);
        } finally {
            // Runs even when storing failed, so free rows, totals and menu are always recomputed
            // from what the database now holds.
            updatePromotion();
            updateTotals();
            hideItem();
        }
    }

    /**
     * Returns this client's first free-item row (internet 10) for the given product, or null. It
     * lets free units be added to an existing free row instead of a second row being created.
     */
    private Detalle getPromotionDetail(final int product_id_promotion){
        Detalle detail = null;
        try{
            QueryBuilder<Detalle,Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where = qbD.where();
            where.eq("cliente_id",client.getWebId());
            where.and().eq("producto",product_id_promotion);
            where.and().eq("internet",10);
            detail = qbD.queryForFirst();
        }catch (Exception e){
            log.error("",e);
        }
        return detail;
    }

    /**
     * Stores one order line; the path depends on the "stock" preference and connectivity. With
     * stock on and online, the write is handed to consultStock. With stock on but offline, the row
     * is stored with internet 1; with stock off, with internet 2. In both local cases, free units
     * are added to the promoted product's existing internet 10 row, or a new zero-price row is
     * created.
     */
    private void saveDataBDDInternal(final int product_id, final int quantity,final float precio, final boolean hasPromo,final int product_id_promotion, final int cantidad_entregar, final int orden) {
        try {
            
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this);

            if ((preferences.getBoolean("stock", false) && AppStatus.getInstance(this).isOnline())){
                consultStock(product_id, quantity, precio, hasPromo, product_id_promotion, cantidad_entregar);
            }else if(preferences.getBoolean("stock", false) && (!AppStatus.getInstance(this).isOnline())){
                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id, quantity, precio, 1,orden));
                if (hasPromo) {
                    Detalle detail = getPromotionDetail(product_id_promotion);
                    if (detail == null) {
                        getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id_promotion, cantidad_entregar, 0, 10,orden));
                    } else {
                        detail.setCantidad(detail.getCantidad() + cantidad_entregar);
                        getDBHelper().getDetalleDao().update(detail);
                    }
                }
            }else{
                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id, quantity, precio, 2,orden));
                if (hasPromo) {
                    Detalle detail = getPromotionDetail(product_id_promotion);
                    if (detail == null) {
                        getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id_promotion, cantidad_entregar, 0, 10,orden));
                    } else {
                        detail.setCantidad(detail.getCantidad() + cantidad_entregar);
                        getDBHelper().getDetalleDao().update(detail);
                    }
                }
            }
            
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Rebuilds the free-item rows of brand and category promotions from the current order. For
     * each promotion it adds up the quantities of the matching non-free rows and works out the
     * free count. It sets that count on the promoted product's internet 10 row, creating the row
     * at price 0 or deleting it when the count is 0. For example, cantidad 6, cantidadEntrega 1
     * and matching quantities 4 and 9 give 13/6*1 = 2 free units.
     */
    private void updatePromotion() {
        try {

            List<Detalle> ld = new LinkedList<Detalle>();
            QueryBuilder<Detalle, Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            qbD.where().eq("cliente_id", this.client.getWebId());
            ld = qbD.query();

            List<Promocion> lp = promocionMarca();

            for (Promocion uP : lp) {
                List<Integer> ldM = getProductsMarca(uP.getMarcaID());

                if (ldM.size() > 0) {

                    int cant = 0;
                    for (Integer d_id : ldM) {
                        Detalle d = getDBHelper().getDetalleDao().queryForId(d_id);
                        cant += d.getCantidad();
                    }

                    // Integer division. A promotion with cantidad 0 throws here, and the catch
                    // below then skips every promotion after it.
                    int cantidadGratis = (cant / uP.getCantidad()) * uP.getCantidadEntrega();

                    Detalle d_promo = getProductPromotion(uP.getProdIDEntrega());

                    if (cantidadGratis > 0) {


                        if(d_promo == null){
                            Product product = getProduct(uP.getProdIDEntrega());
                            // The free row takes the promoted product's orden, or 0 when that
                            // product is not in the local catalog.
                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), uP.getProdIDEntrega(), cantidadGratis, 0, 10,(product!=null?product.getOrden():0)));
                        }else{
                            d_promo.setCantidad(cantidadGratis);
                            getDBHelper().getDetalleDao().update(d_promo);
                        }

                    } else {

                        if(d_promo != null){
                            getDBHelper().getDetalleDao().delete(d_promo);
                        }
                    }

                }
            }

            List<Promocion> lpc = promocionCategoria();

            for(Promocion uPc :lpc){

                List<Integer> ldPc = getProductsCategoria(uPc.getCategoriaID());

                if (ldPc.size() > 0) {

                    int cant = 0;
                    for (Integer d_id : ldPc) {
                        Detalle d = getDBHelper().getDetalleDao().queryForId(d_id);
                        cant += d.getCantidad();
                    }

                    int cantidadGratis = (cant / uPc.getCantidad()) * uPc.getCantidadEntrega();

                    Detalle d_promo = getProductPromotion(uPc.getProdIDEntrega());

                    if (cantidadGratis > 0) {

                        if(d_promo == null){
                            Product product = getProduct(uPc.getProdIDEntrega());
                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), uPc.getProdIDEntrega(), cantidadGratis, 0, 10,(product!=null?product.getOrden():0)));
                        }else{
                            d_promo.setCantidad(cantidadGratis);
                            getDBHelper().getDetalleDao().update(d_promo);
                        }

                    } else {

                        if(d_promo != null){
                            getDBHelper().getDetalleDao().delete(d_promo);
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Same lookup as getPromotionDetail with the conditions in a different order: the client's
     * internet 10 row for a product, or null.
     */
    private Detalle getProductPromotion(int id_product){
        Detalle d = null;
        try{

            QueryBuilder<Detalle,Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            qbD.where().eq("producto",id_product).and().eq("cliente_id",client.getWebId()).and().eq("internet",10);
            d = qbD.queryForFirst();

        }catch (Exception e) {
            log.error("",e);
        }
        return d;
    }

    /**
     * Collects the ids of this client's non-free rows whose product's familiaId equals marcaID.
     * The family id is also what addProduct matches brand promotions against.
     */
    private List<Integer> getProductsMarca(int marcaID){

        List<Integer> lM = new LinkedList<Integer>();

        try{
            List<Detalle> ld = new LinkedList<Detalle>();
            QueryBuilder<Detalle, Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            qbD.where().eq("cliente_id", this.client.getWebId());
            ld = qbD.query();

            QueryBuilder<Detalle, Integer> qbDetails = getDBHelper().getDetalleDao().queryBuilder();
            qbDetails.where().eq("cliente_id",client.getWebId()).and().ne("internet",10);
            List<Detalle> listDatails = qbDetails.query();
            for(Detalle detail:listDatails){
                Product product = getProduct(detail.getProducto());
                if(product.getFamiliaId() == marcaID){
                    lM.add(detail.getId());
                }
            }

        }catch(Exception e){
            log.error("",e);
        }

        return lM;
    }

    /**
     * Collects the ids of non-free rows whose product has the given categoriaID. If a row's
     * product is missing from the catalog, getProduct returns null and the resulting exception
     * ends the scan with the ids found so far.
     */
    private List<Integer> getProductsCategoria(int categoriaID){

        List<Integer> lPcs = new LinkedList<Integer>();

        try{

            QueryBuilder<Detalle, Integer> qbDetails = getDBHelper().getDetalleDao().queryBuilder();
            qbDetails.where().eq("cliente_id",client.getWebId()).and().ne("internet",10);
            List<Detalle> listDatails = qbDetails.query();
            for(Detalle detail:listDatails){
                Product product = getProduct(detail.getProducto());
                if(product.getCategoriaID() == categoriaID){
                    lPcs.add(detail.getId());
                }
            }

        }catch(Exception e){
            log.error("",e);
        }


        return lPcs;
    }

    /**
     * Selects category-wide promotions: tipo 1 or 2, categoriaID set, and marcaID and productoID
     * both 0. Rows that name a brand or a product are never treated as category promotions here.
     */
    private List<Promocion> promocionCategoria(){
        List<Promocion> l = new LinkedList<Promocion>();

        try {
            QueryBuilder<Promocion, Integer> qbP = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> w = qbP.where();
            w.and(w.in("tipo", new LinkedList<Integer>(Arrays.asList(1,2))), w.ne("categoriaID", 0), w.eq("marcaID", 0), w.eq("productoID", 0));
            l =  qbP.query();
        } catch (Exception e) {
            log.error("",e);
        }

        return l;
    }

    /**
     * Selects brand-wide promotions: tipo 1 or 2, marcaID set, and categoriaID and productoID both
     * 0.
     */
    private List<Promocion> promocionMarca(){
        List<Promocion> pm = new LinkedList<Promocion>();

        try{
            QueryBuilder<Promocion, Integer> qbP = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> w = qbP.where();
            w.and(w.in("tipo",new LinkedList<Integer>(Arrays.asList(1,2))), w.ne("marcaID", 0),w.eq("categoriaID", 0), w.eq("productoID", 0));
            pm = qbP.query();
            
        }catch (Exception e) {
            log.error("",e);
        }

        return pm;
    }

    /**
     * Returns the first tipo 1 or 2 promotion for the product id, or null when there is none or
     * the query fails. When several rows match, the order the database returns them in decides
     * which one applies.
     */
    private Promocion hasPromocionProduct(int productID) {

        try {

            QueryBuilder<Promocion, Integer> qbP = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> w = qbP.where();
            w.and(w.in("tipo",new LinkedList<Integer>(Arrays.asList(1,2))), w.eq("productoID", productID));
            return qbP.queryForFirst();

        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Same as hasPromocionProduct but for categoriaID. Callers pass -1 for a product without a
     * category.
     */
    private Promocion hasPromocionCategory(int categoryID) {
        try {

            QueryBuilder<Promocion, Integer> qbP = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> w = qbP.where();
            w.and(w.in("tipo",new LinkedList<Integer>(Arrays.asList(1,2))), w.eq("categoriaID", categoryID));
            return qbP.queryForFirst();

        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Same as hasPromocionProduct but for marcaID. Callers pass the product's familiaId, or -1
     * when it is 0.
     */
    private Promocion hasPromocionMarca(int marcaID) {

        try {
            QueryBuilder<Promocion, Integer> qbP = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> w = qbP.where();
            w.and(w.in("tipo",new LinkedList<Integer>(Arrays.asList(1,2))), w.eq("marcaID", marcaID));
            return qbP.queryForFirst();
            
        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Takes back the free units that a product-level promotion gave for the product's current row,
     * before that row is deleted or replaced. The share is the current quantity divided by
     * cantidad (for tipo 2) or the row's value at the catalog price divided by valorVenta (other
     * tipos), times cantidadEntrega, as addProduct gave it. It is subtracted from the promoted
     * product's free row; that row is deleted when nothing would remain. For example, quantity 25, cantidad 12 and
     * cantidadEntrega 1 give 2, so a free row of 3 drops to 1 and a free row of 2 is deleted.
     */
    public void deleteProductPromotion(final int product_id, final int quantity) {
        try {

            List<Detalle> ld = new LinkedList<Detalle>();
            QueryBuilder<Detalle, Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            qbD.where().eq("producto", product_id).and().eq("cliente_id", this.client.getWebId()).and().ne("internet",10);
            ld = qbD.query();

            Product product = getProduct(product_id);

            Promocion promotion = hasPromocionProduct(product.getWebId());

            if (promotion != null) {

                // Nothing is taken back when the promotion names no free product (prodIDEntrega
                // 0).
                if(promotion.getProdIDEntrega()!=0){
                    List<Detalle> ldP = new LinkedList<Detalle>();
                    QueryBuilder<Detalle, Integer> qbDP = getDBHelper().getDetalleDao().queryBuilder();
                    qbDP.where().eq("producto", promotion.getProdIDEntrega()).and().eq("cliente_id", this.client.getWebId()).and().eq("internet",10);
                    ldP = qbDP.query();
                    if(ldP.size()>0 && ld.size()>0){
                        int cant = ((promotion.getTipo() == 2) ? ld.get(0).getCantidad() / promotion.getCantidad()
                                : (int) ((ld.get(0).getCantidad() * product.getImporte()) / promotion.getValorVenta())) * promotion.getCantidadEntrega();
                        Detalle dP = ldP.get(0);
                        if(dP.getCantidad() - cant <=0 ){
                            getDBHelper().getDetalleDao().delete(dP);
                        }else{
                            dP.setCantidad(dP.getCantidad() - cant);
                            getDBHelper().getDetalleDao().update(dP);
                        }
                    }
                }

            }

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Deletes the first non-free row of the product for this client and leaves free rows to
     * updatePromotion and deleteProductPromotion. Promotions, totals and menu are recomputed even
     * when the delete fails.
     */
    public void deleteProduct(final int product_id) {
        try {

            List<Detalle> ld = new LinkedList<Detalle>();
            QueryBuilder<Detalle, Integer> qbD = getDBHelper().getDetalleDao().queryBuilder();
            qbD.where().eq("producto", product_id).and().eq("cliente_id", this.client.getWebId()).and().ne("internet",10);
            ld = qbD.query();

            if (ld.size() > 0) {
                Detalle d = ld.get(0);
                getDBHelper().getDetalleDao().delete(d);
            }

        } catch (Exception e) {
            log.error("",e);
        } finally {
            updatePromotion();
            updateTotals();
            hideItem();
        }
    }

    /**
     * Asks the server whether the given quantity of the product is available, using a trailing 0,
     * and writes the line only when the answer is positive. The line gets internet 0; when there
     * is a promotion, a new free row gets internet 10. Both use the product's orden, or 0. A
     * negative answer shows the response's stock count and writes nothing.
     */
    private void consultStock(final int product_id, final int quantity, final float price, final boolean hasPromo, final int product_id_promotion, final int cantidad_entregar){

        try{

            final User user = checkUser();
            final Product p = getProduct(product_id);

            // No request is sent without a user, a link, a positive product id and a positive
            // quantity. The row watcher only calls addProduct with quantities above 0.
            if(user != null && !TextHelper.isEmptyData(user.getLink()) && product_id>0 && quantity>0){

                String url = user.getLink()+"api/Stock/Obtener/"+user.getToken()+"/"+product_id+"/"+quantity+"/0";

                final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.has("error")) {
                                showMessage(1, getString(R.string.auth_error), response.getString("error"));
                            } else {
                                // getBoolean throws JSONException when "data" is missing. The
                                // catch then shows its message, and the finally block still
                                // refreshes the screen.
                                if(response.getBoolean("data")){
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id, quantity, price,0,(p!=null?p.getOrden():0)));
                                    if (hasPromo) {
                                        getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id_promotion, cantidad_entregar, 0, 10,(p!=null?p.getOrden():0)));
                                    }
                                }else{
                                    // Shows the response's "stock" field. getInt throws if that
                                    // field is missing, which leads to the catch.
                                    showMessage(0,"ERROR","NO HAY SUFICIENTE STOCK \n ACTUALMENTE DISPONE DE "+response.getInt("stock")+" PRODUCTOS");
                                }

                            }

                        } catch (Exception e) {
                            log.error(e);
                            showMessage(1,"ERROR",e.getMessage());
                        }finally{
                            updatePromotion();
                            updateTotals();
                            hideItem();
                            hideProgressDialog();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log.error(error.toString());
                        hideProgressDialog();

                        if (error instanceof TimeoutError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_timeout));
                        } else if (error instanceof NoConnectionError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_noconection));
                        } else if (error instanceof AuthFailureError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_authfailure));
                        } else if (error instanceof ServerError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_server));
                        } else if (error instanceof NetworkError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_network));
                        } else if (error instanceof ParseError) {
                            showMessage(1,getString(R.string.auth_error),getString(R.string.error_parse));
                        } else {
                            showMessage(1,getString(R.string.auth_error),error.getMessage());
                        }

                    }
                });

                // Same single-attempt policy as the delete request. The progress dialog stays up
                // until one of the two listeners hides it.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 1f));
                showProgressDialog(getString(R.string.loading_system_data));
                NetApi.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

            }else{
                Toast.makeText(this,getResources().getString(R.string.error_product),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            log.error("",e);
        }

    }

    /**
     * Recomputes subtotal and total from every row of the client, free rows included at their
     * stored price. Rows whose product has IVA add price × (1 + rate/100) × quantity to the total
     * and the tax part to ivaT; other rows add price × quantity. For example, price 5, quantity 2
     * and rate 12 give a total of 11.2, tax of 1.2 and a subtotal of 10.
     */
    private void updateTotals() {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this);
        List<Detalle> ld = new LinkedList<Detalle>();

        float iv = getDBHelper().getIva();
        // A stored IVA of 0 falls back to a rate of 12.
        float iva = iv!=0?getDBHelper().getIva():12;

        float ivaT = 0;
        float total = 0;

        try {

            QueryBuilder<Detalle,Integer> qbd = getDBHelper().getDetalleDao().queryBuilder();
            qbd.where().eq("cliente_id",this.client.getWebId());
            ld = qbd.query();

            for(Detalle d:ld){
                Product product = getProduct(d.getProducto());
                if(product.hasIva()){
                    total += (((d.getPrecio()*(iva/100))+d.getPrecio())*d.getCantidad());
                    ivaT += ((d.getPrecio()*(iva/100))*d.getCantidad());
                }else{
                    total += (d.getPrecio()*d.getCantidad());
                }
            }

        } catch (Exception e) {
            log.error("",e);
        }

        // The sums are floats. The BigDecimals keep that exact binary value, and saveData passes
        // them unrounded; only the labels round them HALF_UP to 2 decimals.
        sub = new BigDecimal(total - ivaT);
        tot = new BigDecimal(total);

        ((TextView) findViewById(R.id.txt_subtotal)).setText(sub.setScale(2, BigDecimal.ROUND_HALF_UP)+"");
        ((TextView) findViewById(R.id.txt_total)).setText(tot.setScale(2, BigDecimal.ROUND_HALF_UP)+"");

    }

    /**
     * Returns the discount row for the client's tipo and a family id, or null. addProduct uses it
     * only when no product-specific row exists.
     */
    private FamiliaPrecios hasDicount(int familyID) {
        try {
            QueryBuilder<FamiliaPrecios,Integer> qbFp = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios,Integer> where = qbFp.where();
            where.eq("clienteTipoID",this.client.getTipoId());
            where.and().eq("familiaID",familyID);
            return qbFp.queryForFirst();
        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Returns the product-specific discount for the client's tipo. It is checked before the family
     * one, both in addProduct and in the adapter's label.
     */
    private FamiliaPrecios hasDicountByProduct(int productID) {
        try {
            QueryBuilder<FamiliaPrecios,Integer> qbFp = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios,Integer> where = qbFp.where();
            where.eq("clienteTipoID",this.client.getTipoId());
            where.and().eq("productoID",productID);
            return qbFp.queryForFirst();
        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Counts the Cobros rows for the client's web id, returning 0 on error. The count only decides
     * whether menu_cobros is shown.
     */
    private int cantidadCobrosPorCliente(){

        int cantidad = 0;

        try{

            List<Cobros> lc = new LinkedList<Cobros>();
            QueryBuilder<Cobros,Integer> qbc = getDBHelper().getCobrosDao().queryBuilder();
            qbc.where().eq("cliente_id",client.getWebId());
            lc = qbc.query();
            cantidad = lc.size();

        } catch (Exception e) {
            log.error("",e);
        }

        return cantidad;
    }

    /**
     * Shows the collections item only when Cobros rows exist. It keeps the menu and the GPS item
     * so hideItem and updateLocation can change them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_orderlist, menu);
        if(cantidadCobrosPorCliente()>0){
            menu.findItem(R.id.menu_cobros).setVisible(true);
        }else{
            menu.findItem(R.id.menu_cobros).setVisible(false);
        }
        myMenu = menu;
        gps_menuitem = menu.findItem(R.id.menu_gps);
        hideItem();
        return true;
    }

    /**
     * The no-sale item is hidden once the client is saved or closed, and whenever any Detalle row
     * exists. The promotion item is shown only when the client already has an internet 10 row,
     * that is when hasNoDetailsPromotion returns false.
     */
    private void hideItem(){

        if(myMenu!=null){
            if (client.isSaved() || client.isClosed()){
                myMenu.findItem(R.id.menu_motive).setVisible(false);
            }else{
                if (verifyProducts()){
                    myMenu.findItem(R.id.menu_motive).setVisible(false);
                }else{
                    myMenu.findItem(R.id.menu_motive).setVisible(true);
                }
            }

            if(hasNoDetailsPromotion()){
                myMenu.findItem(R.id.menu_promotion).setVisible(false);
            }else{
                myMenu.findItem(R.id.menu_promotion).setVisible(true);
            }

        }

    }

    /**
     * Returns true when the client has no internet 10 rows and false when at least one exists. A
     * query error leaves the list empty, so the result is then true.
     */
    private boolean hasNoDetailsPromotion(){
        List<Detalle> l = new LinkedList<Detalle>();
        try {
            QueryBuilder<Detalle,Integer> qb = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where = qb.where();
            where.eq("cliente_id",client.getWebId());
            where.and().eq("internet",10);
            l = qb.query();

        } catch (Exception e) {
            log.error("",e);
        }

        if(l.size()==0){
            return true;
        }

        return  false;
    }

    /**
     * Dialogs receive the client's local id, not its web id. Home goes through closeActivity, the
     * same as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            case R.id.menu_cobros:
                CobrosInfoDialog cobrosInfoDialog = CobrosInfoDialog.newInstace(client.getId());
                cobrosInfoDialog.show(getSupportFragmentManager(),"cobros_info_dialog");
                return true;
            case R.id.menu_motive:
                motive_dialog = MotiveDialog.newInstace(client.getId());
                motive_dialog.show(getSupportFragmentManager(),"motive_dialog");
                return true;
            case R.id.menu_promotion:
                PromotionDialog promotionDialog = PromotionDialog.newInstace(client.getId());
                promotionDialog.show(getSupportFragmentManager(),"promotion_dialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; closeActivity decides whether to ask first.
        closeActivity();
    }

    /**
     * When rows are stored, or the client is already saved or closed, ConfirmDialog asks whether
     * to save (confirm) or discard (cancel). A client with no rows that is neither saved nor
     * closed finishes at once with RESULT_FIRST_USER, a code distinct from the OK and CANCELED
     * results used elsewhere.
     */
    protected void closeActivity() {
        try {

            List<Detalle> ld = this.getDBHelper().getDetalleDao().queryForEq("cliente_id",this.client.getWebId());

            if(ld.size()>0 || this.client.isSaved() || this.client.isClosed()){
                ConfirmDialog c = new ConfirmDialog();
                c.setListener(this);
                c.show(getSupportFragmentManager(), "confirm_dialog");
            }else{
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Returns true when any row exists. Unlike checkHaveProducts it shows no message, and a query
     * error counts as having rows.
     */
    private boolean verifyProducts() {
        try {
            List<Detalle> ld = this.getDBHelper().getDetalleDao().queryForEq("cliente_id",this.client.getWebId());
            if(ld.size()==0){
                return false;
            }
        } catch (Exception e) {
            log.error("",e);
        }
        return true;
    }

    /**
     * Looks the product up by the WEBID column, not by its local id, and returns the first match
     * or null when none matches.
     */
    private Product getProduct(int product_id) {
        List<Product> lp = new LinkedList<Product>();
        Product product = null;
        try {
            QueryBuilder<Product, Integer> qb = getDBHelper().getProductDao().queryBuilder();
            qb.where().eq("WEBID", product_id);
            lp = qb.query();
            if (lp.size() > 0) {
                product = lp.get(0);
            }
        } catch (Exception e) {
            log.error("",e);
        }

        return product;
    }

    /**
     * Shows one card per product with its stored quantity, discount and promotion text. Edits to
     * the quantity field become delete-and-re-add calls on the activity, and every row reads and
     * writes through the activity's database helper.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

        private List<Product> pds;
        private Client c;

        public ProductListAdapter(List<Product> pds, Client client) {
            this.pds = pds;
            this.c = client;
        }

        /**
         * Replaces the whole list reference and redraws every row.
         */
        public void refreshData(List<Product> l) {
            this.pds = l;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_orderlist_item, viewGroup, false);
            ViewHolder vp = new ViewHolder(view);
            return vp;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Product p = pds.get(position);
            holder.txtProductName.setText(p.getNombre());
            holder.txtProductCode.setText(p.getCodigo());
            holder.txtProductPrice.setText(p.getImporte() + "");

            // The field shows the quantity of the stored non-free row, or stays empty when there
            // is none. A rebind therefore reflects the database, not what was typed.
            int cantidad = getProductQuantity(p.getWebId());

            if (cantidad > 0) {
                holder.ed_txtProductQuantity.setText((cantidad + ""));
            } else {
                holder.ed_txtProductQuantity.setText("");
            }

            // A watcher is added on every bind. setText on a bound field fires the watchers added
            // earlier, which is why afterTextChanged also requires the field to have focus before
            // it writes.
            holder.ed_txtProductQuantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    isOnTextChanged = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit first removes the product's free-unit share and its row, then
                    // re-adds the line with the new quantity so addProduct recomputes price and
                    // promotion from scratch. Empty text, or a value of 0 or less, only removes.
                    // For example, changing 12 to 25 deletes the 12-unit row and stores a 25-unit
                    // one. Non-numeric text makes parseInt throw before anything is deleted, and
                    // the error is only logged.
                    if (isOnTextChanged) {
                        isOnTextChanged = false;
                        try {
                            if (getCurrentFocus() == holder.ed_txtProductQuantity) {
                                if (editable.toString().trim().equals("")) {
                                    deleteProductPromotion(p.getWebId(), 0);
                                    deleteProduct(p.getWebId());
                                } else {
                                    if ((Integer.parseInt(editable.toString())) <= 0) {
                                        deleteProductPromotion(p.getWebId(), 0);
                                        deleteProduct(p.getWebId());
                                    } else {
                                        deleteProductPromotion(p.getWebId(), Integer.parseInt(editable.toString()));
                                        deleteProduct(p.getWebId());
                                        // The catalog price getImporte is passed each time, so
                                        // discounts are applied again to the original price, never
                                        // to an already discounted one.
                                        addProduct(p.getWebId(), Integer.parseInt(editable.toString()), p.getImporte());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.error("",e);
                        }
                    }
                }
            });

            // Stored image bytes are decoded on every bind; without bytes a placeholder drawable
            // is shown.
            if (p.getImagen() != null) {
                holder.imgProduct.setImageBitmap(BitmapFactory.decodeByteArray(p.getImagen(), 0, p.getImagen().length));
                holder.imgProduct.setVisibility(View.VISIBLE);
            } else {
                holder.imgProduct.setImageResource(R.drawable.ic_empty_product);
                holder.imgProduct.setVisibility(View.VISIBLE);
            }

            // Symbols use a comma as the decimal separator and a dot for grouping, so 1234.5
            // formats as "1.234,50".
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(new Locale("es", "EC"));
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');

            DecimalFormat df;
            df = new DecimalFormat("#,###,##0.00", otherSymbols);

            // Uses the same order as addProduct, product discount and then family discount; the
            // label is hidden when neither exists.
            FamiliaPrecios fp = hasDicountByProduct(p.getWebId());

            if (fp != null) {
                holder.txtProductDiscount.setVisibility(View.VISIBLE);
                holder.txtProductDiscount.setText(getString(R.string.txt_descuento) + ": " + df.format(fp.getDescuento()) + " %");
            } else {
                FamiliaPrecios fpf = hasDicount(p.getFamiliaId());
                if (fpf!=null){
                    holder.txtProductDiscount.setVisibility(View.VISIBLE);
                    holder.txtProductDiscount.setText(getString(R.string.txt_descuento) + ": " + df.format(fpf.getDescuento()) + " %");
                }else{
                    holder.txtProductDiscount.setVisibility(View.GONE);
                }
            }

            // Promotion text follows the same product, category, brand order and the same -1
            // substitution as addProduct, so the label describes the promotion addProduct will
            // pick.
            Promocion pProduct = hasPromocionProduct(p.getWebId());
            Promocion pCategory = hasPromocionCategory(p.getCategoriaID()!=0?p.getCategoriaID():-1);
            Promocion pBrand = hasPromocionMarca(p.getFamiliaId()!=0?p.getFamiliaId():-1);

            if(pProduct != null){
                holder.txtProductPromotion.setVisibility(View.VISIBLE);
                if(pProduct.getTipo() == 2){
                    if(pProduct.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("1. PROMOCION: " + df.format(pProduct.getPorcentajeDesc()) +" % A PARTIR DE "+ pProduct.getCantidad()+" UNIDADES");
                    }else{
                        // When the free product is the product itself, the text leaves out its
                        // name.
                        if(p.getWebId()==pProduct.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pProduct.getCantidad()+" PRODUCTOS RECIBE "+ pProduct.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pProduct.getCantidad()+" PRODUCTOS RECIBE ("+ pProduct.getCantidadEntrega()+") "+pProduct.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }else{
                    if(pProduct.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("1) PROMOCION: " + df.format(pProduct.getPorcentajeDesc()) +" % A PARTIR DE "+ df.format(pProduct.getValorVenta())+" UNIDADES");
                    }else{
                        if(p.getWebId()==pProduct.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pProduct.getValorVenta())+" EN PRODUCTO RECIBE "+ pProduct.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pProduct.getValorVenta())+" EN PRODUCTO RECIBE ("+ pProduct.getCantidadEntrega()+") "+pProduct.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }
            }else if(pCategory != null){
                holder.txtProductPromotion.setVisibility(View.VISIBLE);
                if(pCategory.getTipo() == 2){
                    if(pCategory.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("2. PROMOCION: " + df.format(pCategory.getPorcentajeDesc()) +" % A PARTIR DE "+ pCategory.getCantidad()+" UNIDADES");
                    }else{
                        if(p.getWebId()==pCategory.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pCategory.getCantidad()+" PRODUCTOS RECIBE "+ pCategory.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pCategory.getCantidad()+" PRODUCTOS RECIBE ("+ pCategory.getCantidadEntrega()+") "+pCategory.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }else{
                    if(pCategory.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("2) PROMOCION: " + df.format(pCategory.getPorcentajeDesc()) +" % A PARTIR DE "+ df.format(pCategory.getValorVenta())+" UNIDADES");
                    }else{
                        if(p.getWebId()==pCategory.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pCategory.getValorVenta())+" EN PRODUCTO RECIBE "+ pCategory.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pCategory.getValorVenta())+" EN PRODUCTO RECIBE ("+ pCategory.getCantidadEntrega()+") "+pCategory.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }
            }else if(pBrand != null){
                holder.txtProductPromotion.setVisibility(View.VISIBLE);
                if(pBrand.getTipo() == 2){
                    if(pBrand.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("3. PROMOCION: " + df.format(pBrand.getPorcentajeDesc()) +" % A PARTIR DE "+ pBrand.getCantidad()+" UNIDADES");
                    }else{
                        if(p.getWebId()==pBrand.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pBrand.getCantidad()+" PRODUCTO RECIBE "+ pBrand.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA "+pBrand.getCantidad()+" PRODUCTO RECIBE ("+ pBrand.getCantidadEntrega()+") "+pBrand.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }else{
                    if(pBrand.getPorcentajeDesc()!=0){
                        holder.txtProductPromotion.setText("3). PROMOCION: " + df.format(pBrand.getPorcentajeDesc()) +" % A PARTIR DE "+ df.format(pBrand.getValorVenta())+" UNIDADES");
                    }else{
                        if(p.getWebId()==pBrand.getProdIDEntrega()){
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pBrand.getValorVenta())+" EN PRODUCTO RECIBE "+ pBrand.getCantidadEntrega()+" GRATIS");
                        }else{
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $"+df.format(pBrand.getValorVenta())+" EN PRODUCTO RECIBE ("+ pBrand.getCantidadEntrega()+") "+pBrand.getNombreProductoEntrega()+" GRATIS");
                        }
                    }
                }
            }else{
                holder.txtProductPromotion.setVisibility(View.GONE);
            }

            holder.position = position;

        }

        /**
         * Returns the quantity of the first non-free row for the product and the adapter's client,
         * or 0 when there is none or the query fails.
         */
        private int getProductQuantity(int product_id) {
            Detalle d = null;
            try {
                QueryBuilder<Detalle, Integer> qb = getDBHelper().getDetalleDao().queryBuilder();
                qb.where().eq("producto", product_id).and().eq("cliente_id",c.getWebId()).and().ne("internet",10);
                List<Detalle> lp = qb.query();
                if (lp.size() > 0) {
                    d = lp.get(0);
                }
            } catch (Exception e) {
                log.error("",e);
            }

            return (d != null) ? d.getCantidad() : 0;
        }

        /**
         * Same query as the activity's hasDicount, but through the adapter's own Client reference.
         */
        private FamiliaPrecios hasDicount(int familyID) {
            try {
                QueryBuilder<FamiliaPrecios,Integer> qbFp = getDBHelper().getFamiliaPreciosDao().queryBuilder();
                Where<FamiliaPrecios,Integer> where = qbFp.where();
                where.eq("clienteTipoID",this.c.getTipoId());
                where.and().eq("familiaID",familyID);
                return qbFp.queryForFirst();
            } catch (Exception e) {
                log.error("",e);
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return pds.size();
        }

        /**
         * Returning the position gives every row its own view type. RecyclerView pools holders by
         * type, so a holder is only rebound to the row it was created for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the row's views. The root view must be a CardView because the constructor casts
         * it. Clicks on the container do nothing, and long clicks are consumed by returning true.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public int position;
            public TextView txtProductName,txtProductCode,txtProductPrice,txtProductDiscount,txtProductPromotion;
            public EditText ed_txtProductQuantity;
            public ImageView imgProduct;
            public CardView _view;

            public ViewHolder(View v) {
                super(v);

                txtProductName = (TextView) v.findViewById(R.id.txtProductName);
                txtProductCode = (TextView) v.findViewById(R.id.txtProductCode);
                txtProductPrice = (TextView) v.findViewById(R.id.txtProductPrice);
                txtProductDiscount = (TextView) v.findViewById(R.id.txtProductDiscount);
                txtProductPromotion = (TextView) v.findViewById(R.id.txtProductPromotion);
                ed_txtProductQuantity = (EditText) v.findViewById(R.id.ed_txtProductQuantity);
                imgProduct = (ImageView) v.findViewById(R.id.imgProduct);

                v.findViewById(R.id.layout_orderlist_container).setOnClickListener(this);
                v.findViewById(R.id.layout_orderlist_container).setOnLongClickListener(this);

                _view = (CardView) v;
            }

            @Override
            public void onClick(View view) {

            }

            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        }
    }

}

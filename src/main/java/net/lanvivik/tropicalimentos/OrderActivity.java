/*
 * Builds one customer's order on the device. The client comes from the launching intent's "ID"
 * extra, and the order lines are Detalle rows keyed by the client's web id. Every change to those
 * lines is followed by the same refresh chain: updatePromotion, adapter refresh, updateTotals and
 * hideItem. addProduct prices a line from client-type discounts and from product, category or
 * brand promotions. saveDataBDDInternal then either writes the line straight to the database or,
 * when the "stock" preference is on and the device is online, asks the server through consultStock
 * and writes it only on a positive answer. Leaving goes through ConfirmDialog: confirm saves a
 * pending Maestro row and sets client status 1, cancel discards the lines and resets status 0, and
 * a no-sale reason sets status 2.
 */
package net.lanvivik.tropicalimentos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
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
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import net.lanvivik.tropicalimentos.util.AppStatus;
import net.lanvivik.tropicalimentos.util.NetApi;
import net.lanvivik.tropicalimentos.util.TextFacNumHelper;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class OrderActivity extends BaseActivity implements View.OnClickListener, ProductDialog.ProductListener,PopupMenu.OnMenuItemClickListener, ConfirmDialog.ConfirmListener, MotiveDialog.MotiveNotSaleRequestListener, ObservationDialog.ObservationListener{

    public static final int ORDER_REQUEST = 111;
    private static final boolean GPS_REQUIRED = true;
    private final Logger log = Logger.getLogger(OrderActivity.class.getSimpleName());

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    private ProductDialog dialog;
    private Client client;

    private MenuItem gps_menuitem;
    private Menu myMenu;

    private SharedPreferences preferences;
    /**
     * Id of the Detalle row whose popup menu is open; showDetailInfo sets it on a long press and
     * onMenuItemClick reads it back when the delete item is chosen.
     */
    private int selected_detail_id;

    /**
     * Order totals as computed by updateTotals; saveData copies them into the Maestro row. They
     * stay null until updateTotals first runs, which onCreate does before any save can be
     * triggered.
     */
    private BigDecimal tot = null;
    private BigDecimal sub = null;

    /**
     * Location state shared by requestGPSLocation, updateLocation and removeLocationListener. The
     * location field stays null until the first fix arrives, and checkGPSLocations blocks every
     * save while it is null and the GPS flag is on.
     */
    private LocationManager locationManager = null;
    private Location location = null;
    private LocationListener locationListener = null;
    private MotiveDialog motive_dialog;

    /**
     * The setup order matters. The client must be loaded before the adapter because getDetalle
     * filters on the client's web id. The adapter must exist before updatePromotion because that
     * method refreshes it in its finally block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_order);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Fills the header views and the client field; every query below depends on that field.
        loadClient();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_product_order);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter gets a snapshot list; later changes reach the screen only through
            // refreshData.
            mAdapter = new ProductListAdapter(getDetalle());
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception ex) {
            log.error("", ex);
        }

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.btn_save_data);
        // The save button only opens the observation dialog; the actual write happens in saveData
        // once the dialog calls setObservation. The dialog cannot be cancelled, so the user must
        // either submit an observation or leave through another path.
        fab.setOnClickListener(v -> {
            if(checkGPSLocations()&&checkHaveProducts()){
                ObservationDialog dialog = ObservationDialog.newInstace();
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(),"observation_dialog");
            }
        });

        // Promotion gift lines are rebuilt before totals are summed, so the list opens already
        // showing gifts that match the stored lines. Gift lines carry price 0 and do not change
        // the totals.
        updatePromotion();
        updateTotals();
        // Location updates are only requested when the database GPS flag is on; otherwise location
        // stays null and checkGPSLocations never asks for it.
        if(getDBHelper().getGps()){
            requestGPSLocation();
        }
    }

    /**
     * Registers one anonymous listener with both the GPS and the network providers, so whichever
     * provider reports last sets the location. Only onLocationChanged does work; the status and
     * provider callbacks are empty. Any exception is logged and leaves locationManager or
     * locationListener possibly set without updates running.
     */
    private void requestGPSLocation(){
        try {
            Toast.makeText(OrderActivity.this,"buscando GPS",Toast.LENGTH_SHORT).show();
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    updateLocation(loc);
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
            // On API 23 and later, updates are requested when fine or coarse permission is
            // granted. With neither, only an error is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    log.error("No hay permiso para acceder al servicio de GPS");
                } else {
                    // The two tens are the minimum time in milliseconds and the minimum distance
                    // in metres between updates passed to LocationManager.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
    /**
     * Stores the fix and, once the menu exists, switches the GPS icon between found and off. Fixes
     * that arrive before onCreateOptionsMenu only update the field, and the icon is left as
     * inflated until the next fix.
     */
    public void updateLocation(Location loc) {
        location = loc;
        if (gps_menuitem != null) {
            if (location == null) {
                gps_menuitem.setIcon(R.drawable.ic_action_location_off);

            } else {
                gps_menuitem.setIcon(R.drawable.ic_action_location_found);
            }
        }
    }

    /**
     * Counts the Cobros rows whose cliente_id equals the client's web id. It returns 0 when the
     * query fails, which hides the cobros menu item.
     */
    private int cantidadCobrosPorCliente(){
        try {
            QueryBuilder<Cobros,Integer> queryBuilder = getDBHelper().getCobrosDao().queryBuilder();
            queryBuilder.where().eq("cliente_id",client.getWebId());
            List<Cobros> data = queryBuilder.query();
            return data.size();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return 0;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order, menu);
        // The cobros entry is shown only when at least one Cobros row exists for this client.
        if(cantidadCobrosPorCliente() > 0){
            menu.findItem(R.id.menu_cobros).setVisible(true);
        }else {
            menu.findItem(R.id.menu_cobros).setVisible(false);
        }
        this.myMenu = menu;
        // Both references are kept so that hideItem and updateLocation can change the menu after
        // it is inflated.
        gps_menuitem = menu.findItem(R.id.menu_gps);
        hideItem();
        return true;
    }

    /**
     * Hides the no-sale reason item once the client is saved, is closed or has order lines. This
     * keeps a no-sale reason from being recorded next to a started order. It runs after each line
     * change, and does nothing before the menu exists.
     */
    private void hideItem(){
        if(myMenu != null){
            if(client.isSaved() || client.isClosed() || verifyProducts()){
                myMenu.findItem(R.id.menu_motive).setVisible(false);
            } else {
                myMenu.findItem(R.id.menu_motive).setVisible(true);
            }
        }
    }
    /**
     * Returns true when the client has at least one Detalle row and also when the query throws.
     * Either way hideItem then hides the reason item; it returns false only for a successful empty
     * result.
     */
    private boolean verifyProducts() {
        try {
            if (getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId()).size() == 0) {
                return false;
            }
        } catch (Exception ex) {
            log.error("", ex);
            return true;
        }
        return true;
    }

    @Override
    public void setObservation(String observation) {
        // The observation is stored in upper case.
        saveData(observation.toUpperCase());
    }
    /**
     * Writes the closing record of the order and finishes the activity with RESULT_OK and the
     * client's local id in the "id" extra. Any exception is only logged, and in that case the
     * activity stays open.
     */
    private void saveData(String observation){
        try {
            // Checked again here because setObservation can arrive after the fix or the lines have
            // changed.
            if (checkGPSLocations() && checkHaveProducts()) {
                BigDecimal subtotal = this.sub;
                BigDecimal total = this.tot;
                SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<Maestro> data = new LinkedList<>();
                QueryBuilder<Maestro, Integer> queryBuilder = getDBHelper().getMaestroDao().queryBuilder();
                Where<Maestro, Integer> where = queryBuilder.where();
                where.eq("cliente_id", client.getWebId());
                where.and().eq("movil_status", 0);
                // Maestro rows with movil_status 0 for this client are the pending, unsent order
                // header. Only one is kept: an existing one is deleted and recreated below rather
                // than updated.
                data = queryBuilder.query();
                float latitude = 0;
                float longitude = 0;
                boolean gps = getDBHelper().getGps();
                // location is non-null here because checkGPSLocations passed with the same flag;
                // with the flag off, the coordinates stay 0.
                if (gps) {
                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();
                }
                FacturaNum factura_num = getDBHelper().getFacturaNum();
                int incremento = 0;
                String num_factura = "0";
                // The invoice number is built from the next counter value. For example, with
                // numfac 41 and codest and codemi values A and B, incremento becomes 42 and the
                // number becomes "A-B-" followed by TextFacNumHelper's text for 42. Without a
                // FacturaNum row, the number stays "0" and no counter is advanced.
                if (factura_num != null) {
                    incremento = factura_num.getNumfac();
                    incremento = incremento + 1;
                    num_factura = factura_num.getCodest() + "-" + factura_num.getCodemi() + "-";
                    num_factura += "" + TextFacNumHelper.getNumeroFactura(incremento);
                }
                // Both branches create the same row. The else branch first removes the earlier
                // pending header, so repeated saves for one client leave a single pending Maestro.
                if (data.size() == 0) {
                    getDBHelper().getMaestroDao().create(new Maestro(mdformat.format(new Date()),
                            client.getWebId(),
                            subtotal,
                            total,
                            latitude,
                            longitude,
                            0,
                            false,
                            num_factura,
                            observation));
                } else {
                    DeleteBuilder<Maestro, Integer> b = getDBHelper().getMaestroDao().deleteBuilder();
                    b.where().eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
                    b.delete();
                    /*Actualised maestro table*/
                    getDBHelper().getMaestroDao().create(new Maestro(mdformat.format(new Date()),
                            client.getWebId(),
                            subtotal,
                            total,
                            latitude,
                            longitude,
                            0,
                            false,
                            num_factura,
                            observation));
                }
                // The counter is written back only after the Maestro row exists. If the create
                // throws, the catch skips this, and the same number is reused on the next attempt.
                if (factura_num != null) {
                    factura_num.setFactura(num_factura);
                    factura_num.setNumfac(incremento);
                    getDBHelper().getFacturaNumDao().update(factura_num);
                }
                // Status 1 marks the client as having a saved order; cancel sets 0 and
                // motiveNotSale sets 2. removeLocationListener runs before finish so that no more
                // fixes reach this activity.
                client.setMovilStatus(1);
                getDBHelper().getClientDao().update(client);
                Intent intent = new Intent();
                intent.putExtra("id", client.getId());
                setResult(RESULT_OK, intent);
                removeLocationListener();
                finish();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Shows an error and returns false when the client has no Detalle rows. A failed query is
     * logged and counts as having products.
     */
    private boolean checkHaveProducts() {
        try {
            if (getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId()).size() == 0) {
                showMessage(1, getString(R.string.error_product_empty_title), getString(R.string.error_product_empty));
                return false;
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return true;
    }

    /**
     * Fails only when the GPS flag is on and no fix has arrived yet, in which case it shows the
     * "location needed" message.
     */
    private boolean checkGPSLocations() {
        if (getDBHelper().getGps()) {
            if (location == null) {
                showMessage(1, getString(R.string.gps_location_title), getString(R.string.gps_location_nedded));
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
     * Removes the updates whatever the permissions now are; it does nothing when either the
     * manager or the listener was never created.
     */
    public void removeLocationListener(){
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
    /**
     * Returns all Detalle rows for the client, including gift lines, and returns an empty list
     * when the query fails. The adapter shows them in query order.
     */
    private List<Detalle> getDetalle() {
        List<Detalle> data = new LinkedList<>();

        try {
            QueryBuilder<Detalle,Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
            queryBuilder.where().eq("cliente_id", client.getWebId());
            data = queryBuilder.query();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return data;
    }

    /**
     * Loads the client row from the "ID" intent extra and fills the header. The RUC line is hidden
     * when TextHelper reports it empty. If no row matches, client stays null and the header is
     * left as inflated.
     */
    private void loadClient() {
        try {
            // A missing extra reads as 0 and is passed to queryForId as is.
            client = getDBHelper().getClientDao().queryForId(getIntent().getIntExtra("ID", 0));

            if (client != null) {
                ((TextView)findViewById(R.id.txt_order_name)).setText(client.getPropietario().toUpperCase());
                ((TextView)findViewById(R.id.txt_order_local)).setText(client.getLocal().toUpperCase());
                if (!TextHelper.isEmptyData(client.getRuc())) {
                    ((TextView)findViewById(R.id.txt_order_ruc)).setText(client.getRuc());
                    ((TextView)findViewById(R.id.txt_order_ruc)).setVisibility(View.VISIBLE);
                }else {
                    ((TextView)findViewById(R.id.txt_order_ruc)).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Home goes through closeActivity, like the back button. The reason item opens MotiveDialog
     * for the client's local id. Add product opens ProductDialog and keeps it in the dialog field
     * so saveDataBDDInternal can dismiss it. Cobros shows CobrosInfoDialog for the same id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                closeActivity();
                return true;
            case R.id.menu_motive:
                motive_dialog = MotiveDialog.newInstace(client.getId());
                motive_dialog.show(getSupportFragmentManager(), "motive_dialog");
                return true;
            case R.id.menu_add_product:
                dialog = ProductDialog.newInstace();
                dialog.show(getSupportFragmentManager(),"product_dialog");
                return true;
            case R.id.menu_cobros:
                CobrosInfoDialog dialog = CobrosInfoDialog.newInstace(client.getId());
                dialog.show(getSupportFragmentManager(),"cobros_info_dialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Asks for confirmation whenever there is something to keep or discard, that is, when there
     * are lines or the client is saved or closed. Otherwise it leaves straight away with result
     * code 1. The confirm and cancel callbacks below decide between saving and discarding.
     */
    protected void closeActivity() {
        try{
            if(getDBHelper().getDetalleDao().queryForEq("cliente_id",client.getWebId()).size() > 0 || client.isSaved() || client.isClosed()){
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(),"confirm_dialog");
            } else {
                // Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller
                // can tell this empty exit apart from a save or a discard.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        } catch(Exception ex){
            log.error("",ex);
        }
    }

    /**
     * Confirm means keep the order: it leads through the observation dialog to saveData, just like
     * the save button.
     */
    @Override
    public void confirm() {
        if(checkGPSLocations()&&checkHaveProducts()){
            ObservationDialog dialog = ObservationDialog.newInstace();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(),"observation_dialog");
        }
    }

    /**
     * Discards the order. It removes the lines, deletes the pending Maestro header, resets the
     * client status to 0 and always finishes with RESULT_CANCELED, even when a step throws.
     */
    @Override
    public void cancel() {
        try {
            /*Remove stock data*/
            if (this.preferences.getBoolean("stock", false) && AppStatus.getInstance(this).isOnline()) {
                List<Detalle> dts = new ArrayList<>();
                QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
                queryBuilder.where().eq("cliente_id", client.getWebId());
                dts = queryBuilder.query();
                // Gift lines (internet 10) were never reserved, consultStock reserves the ordered
                // quantity only, so they are deleted here instead of being released.
                for (Detalle d : dts)
                    if (d.getInternet() == 10) getDBHelper().getDetalleDao().delete(d); else consultToDeleteStock(d);
            } else {
                DeleteBuilder<Detalle, Integer> b = getDBHelper().getDetalleDao().deleteBuilder();
                b.where().eq("cliente_id", client.getWebId());
                b.delete();
            }
            // Only the pending header (movil_status 0) is removed; Maestro rows with any other
            // status are kept.
            DeleteBuilder<Maestro, Integer> b = getDBHelper().getMaestroDao().deleteBuilder();
            b.where().eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            b.delete();

            client.setMovilStatus(0);
            getDBHelper().getClientDao().update(client);

        } catch (Exception ex) {
            log.error("", ex);
        } finally {
            // Runs even after an exception, so the activity never stays open once the user chose
            // to cancel.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    @Override
    public void onClick(View v) {
        dialog = ProductDialog.newInstace();
        dialog.show(getSupportFragmentManager(),"product_dialog");
    }

    /**
     * Called by ProductDialog with the list price. It first applies the client-type discount,
     * taking the product discount before the family discount. Then the first promotion found
     * decides the stored line, taking product before category before brand. Percentage promotions
     * start again from the list price, so they replace the client discount instead of adding to
     * it. Whatever happens, the finally block rebuilds gifts, refreshes the list and totals, and
     * updates the menu.
     */
    @Override
    public void addProduct(int product_id, int quantity, float price) {
        try {
            float _price = price;
            Product product = getProduct(product_id);
            // For example, with list price 10 and a 15 percent discount: v1 = 1.5, v2 = 8.5, and
            // _price = 8.5 after rounding to four decimals with HALF_EVEN.
            FamiliaPrecios discount = hasDicountByProduct(product.getWebId());
            if (discount != null) {
                float v1 = (((discount.getDescuento())/100f)*price);
                float v2 = price - v1;
                _price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
            } else {
                discount = hasDicount(product.getFamiliaId());
                if (discount != null) {
                    float v1 = (((discount.getDescuento())/100f)*price);
                    float v2 = price - v1;
                    _price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                }
            }
            // A product with category or family 0 is looked up with -1. Promotions store 0 in the
            // columns they do not use, so searching for 0 would match unrelated rows.
            Promocion promo_product = hasPromocionProduct(product.getWebId());
            Promocion promo_category = hasPromocionCategory((product.getCategoriaID() != 0) ? product.getCategoriaID() : -1);
            Promocion promo_marca = hasPromocionMarca((product.getFamiliaId() != 0) ? product.getFamiliaId() : -1);
            /*Calculando promocion por productos */
            if (promo_product != null) {
                // Type 2 works by quantity. With a percentage, the discounted price applies once
                // quantity reaches getCantidad. Without one, a gift is computed from the quantity.
                if (promo_product.getTipo() == 2) {
                    if (promo_product.getPorcentajeDesc() != 0) {
                        if ((quantity) >= promo_product.getCantidad()) {
                            // For example, with list price 10 and a 20 percent promotion at 12
                            // units, ordering 12 or more stores 8.0; even if a 15 percent client
                            // discount applied, the line is stored at 8.0 and not 8.5.
                            float v1 = (((promo_product.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        // The quotient is truncated before multiplying. For example, 25 units with
                        // getCantidad 12 and getCantidadEntrega 1 give 2 gift units. Ordering 11
                        // gives 0, and the line is stored without a gift.
                        int cantidad_entregar = (quantity / promo_product.getCantidad()) * promo_product.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, true, promo_product.getProdIDEntrega(), cantidad_entregar,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    }
                } else {
                    log.info("promo product tipo 1");
                    // Type 1 works by sale value: quantity times list price is compared with
                    // getValorVenta, using the undiscounted price.
                    if (promo_product.getPorcentajeDesc() != 0) {
                        if (((float) (quantity) * price) >= promo_product.getValorVenta()) {
                            float v1 = (((promo_product.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        // For example, 5 units at 20 give a value of 100. With getValorVenta 30
                        // that is 3.33, truncated to 3, then multiplied by getCantidadEntrega.
                        int cantidad_entregar = ((int) (((float) quantity * price) / promo_product.getValorVenta())) * promo_product.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, true, promo_product.getProdIDEntrega(), cantidad_entregar,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }

                    }
                }
            } else if (promo_category != null) {
                // Category promotions use the same thresholds as product promotions, but every
                // branch stores the line without a gift. Category and brand gifts are created by
                // updatePromotion from the summed quantities of all matching lines instead.
                if (promo_category.getTipo() == 2) {
                    if (promo_category.getPorcentajeDesc() != 0) {
                        if ((quantity) >= promo_category.getCantidad()) {
                            float v1 = (((promo_category.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        // cantidad_entregar is computed but both branches save the same way, so
                        // its value does not affect what is stored.
                        int cantidad_entregar = (quantity / promo_category.getCantidad()) * promo_category.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    }
                } else {
                    log.info("promo category tipo 1");
                    if (promo_category.getPorcentajeDesc() != 0) {
                        if (((float) (quantity) * price) >= promo_category.getValorVenta()) {
                            float v1 = (((promo_category.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        int cantidad_entregar = ((int) (((float) quantity * price) / promo_category.getValorVenta())) * promo_category.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    }
                }
            } else if (promo_marca != null) {
                // Brand promotions follow the category pattern: the percentage branches change the
                // stored price, and gift quantities are left to updatePromotion.
                if (promo_marca.getTipo() == 2) {
                    if (promo_marca.getPorcentajeDesc() != 0) {
                        if ((quantity) >= promo_marca.getCantidad()) {
                            float v1 = (((promo_marca.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        int cantidad_entregar = (quantity / promo_marca.getCantidad()) * promo_marca.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    }
                } else {
                    log.info("promo marca tipo 1");
                    if (promo_marca.getPorcentajeDesc() != 0) {
                        if (((float) (quantity) * price) >= promo_marca.getValorVenta()) {
                            float v1 = (((promo_marca.getPorcentajeDesc())/100f)*price);
                            float v2 = price - v1;
                            float _new_price = new BigDecimal(v2).setScale(4, RoundingMode.HALF_EVEN).floatValue();
                            saveDataBDDInternal(product_id, quantity, _new_price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    } else {
                        int cantidad_entregar = ((int) (((float) quantity * price) / promo_marca.getValorVenta())) * promo_marca.getCantidadEntrega();
                        if (cantidad_entregar > 0) {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        } else {
                            saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
                        }
                    }
                }
            } else {
                // No promotion applies: the line keeps the client-discounted price, or the list
                // price when no discount matched.
                saveDataBDDInternal(product_id, quantity, _price, false, 0, 0,product.getOrden());
            }
        } catch (Exception ex) {
            log.error("", ex);
        } finally {
            // Runs even when saving failed or when consultStock is still waiting for its answer.
            // For the stock path this refresh shows the list without the new line, and the
            // response handler refreshes again.
            updatePromotion();
            ((ProductListAdapter)mAdapter).refreshData(getDetalle());
            updateTotals();
            hideItem();
        }
    }
    /**
     * Chooses where a line goes, writing one of these values into Detalle's internet field. It
     * writes 0 after a positive server stock reply, 1 when stock is on but offline, and 2 when
     * stock is off. Gift lines always get 10, price 0 and the ordered product's orden. The product
     * dialog is dismissed only on the two local paths; on the server path it stays open while the
     * request is pending.
     */
    private void saveDataBDDInternal(int product_id, int quantity, float precio, boolean hasPromo, int productIdEntrega, int cantidadEntregar, int productoOrden) {
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Both conditions are read fresh on every call instead of from the preferences field,
            // so a change to the setting takes effect without reopening the screen.
            if (sharedPreferences.getBoolean("stock", false) && AppStatus.getInstance(this).isOnline()) {
                consultStock(product_id, quantity, precio, hasPromo, productIdEntrega, cantidadEntregar);
            } else if(sharedPreferences.getBoolean("stock", false) && !AppStatus.getInstance(this).isOnline()){
                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id, quantity, precio, 1,productoOrden));
                if(hasPromo){
                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), productIdEntrega, cantidadEntregar, 0, 10,productoOrden));
                }
                dialog.dismiss();
            } else {
                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), product_id, quantity, precio, 2,productoOrden));
                if(hasPromo){
                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), productIdEntrega, cantidadEntregar, 0, 10,productoOrden));
                }
                dialog.dismiss();
            }
        } catch(Exception ex){
            log.error("",ex);
        }
    }
    /**
     * Rebuilds gift lines for category-wide and brand-wide promotions from the lines as they are
     * now. For each promotion it sums the quantities, or for type 1 the sale value, of the
     * client's non-gift lines in that brand or category. It then creates, updates or deletes the
     * single gift line for the promotion's product. When no line of the brand or category exists, that promotion is skipped and its
     * gift line is left as it is.
     */
    private void updatePromotion() {
        try {
            List<Promocion> marcas = promocionMarca();
            for (Promocion p : marcas) {
                List<Integer> dts = getProductsMarca(p.getMarcaID());
                if (dts.size() > 0) {
                    int cantidad = 0;
                    float valor = 0;
                    for (Integer i : dts) {
                        Detalle d = getDBHelper().getDetalleDao().queryForId(i);
                        cantidad += d.getCantidad();
                        valor += d.getCantidad() * d.getPrecio();
                    }
                    // For example, brand lines of 7 and 6 units with getCantidad 12 and
                    // getCantidadEntrega 2 give 13 / 12 = 1, so 2 gift units. Dropping to 10 units
                    // gives 0, and the gift line is deleted below. Type 1 divides the lines' sale
                    // value by getValorVenta instead.
                    int cantidad_entregar = ((p.getTipo() == 1) ? (int) (valor / p.getValorVenta())
                            : (cantidad / p.getCantidad())) * p.getCantidadEntrega();
                    Detalle promo = getProductPromotion(p.getProdIDEntrega());
                    if (cantidad_entregar > 0) {
                        if (promo == null) {
                            Product product = getProduct(p.getProdIDEntrega());
                            // New gift lines take the gift product's orden, or 0 when that product
                            // is not in the local table.
                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), p.getProdIDEntrega(), cantidad_entregar, 0, 10,(product != null) ? product.getOrden() : 0));
                        } else {
                            promo.setCantidad(cantidad_entregar);
                            getDBHelper().getDetalleDao().update(promo);
                        }
                    } else {
                        if (promo != null) {
                            getDBHelper().getDetalleDao().delete(promo);
                        }
                    }
                }
            }
            // Same pass for category promotions; it runs after brands, so if both give the same
            // gift product, the category result overwrites the brand one.
            List<Promocion> categorias = promocionCategoria();
            for (Promocion p : categorias) {
                List<Integer> dts = getProductsCategoria(p.getCategoriaID());
                if (dts.size() > 0) {
                    int cantidad = 0;
                    float valor = 0;
                    for (Integer i : dts) {
                        Detalle d = getDBHelper().getDetalleDao().queryForId(i);
                        cantidad += d.getCantidad();
                        valor += d.getCantidad() * d.getPrecio();
                    }
                    int cantidad_entregar = ((p.getTipo() == 1) ? (int) (valor / p.getValorVenta())
                            : (cantidad / p.getCantidad())) * p.getCantidadEntrega();
                    Detalle promo = getProductPromotion(p.getProdIDEntrega());
                    if (cantidad_entregar > 0) {
                        if (promo == null) {
                            Product product = getProduct(p.getProdIDEntrega());
                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), p.getProdIDEntrega(), cantidad_entregar, 0, 10,(product != null) ? product.getOrden() : 0));
                        } else {
                            promo.setCantidad(cantidad_entregar);
                            getDBHelper().getDetalleDao().update(promo);
                        }
                    } else {
                        if (promo != null) {
                            getDBHelper().getDetalleDao().delete(promo);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        } finally {
            ((ProductListAdapter)mAdapter).refreshData(getDetalle());
        }
    }

    /**
     * Finds this client's gift line (internet 10) for a product. Gift lines are looked up by
     * product only, so all promotions that give the same product share one line. It returns null
     * when none exists or the query fails.
     */
    private Detalle getProductPromotion(int productIDPromotion) {
        Detalle detalle = null;
        try {
            QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
            queryBuilder.where().eq("producto", productIDPromotion)
                    .and().eq("cliente_id", client.getWebId())
                    .and().eq("internet", 10);
            detalle = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return detalle;
    }
    /**
     * Returns the ids of the client's ordinary lines whose product family equals marcaID. Gift
     * lines are excluded so that gifts never count toward their own promotion.
     */
    private List<Integer> getProductsMarca(int marcaID) {
        List<Integer> ids = new LinkedList<>();
        try {
            QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
            queryBuilder.where().eq("cliente_id", client.getWebId())
                    .and().ne("internet", 10);
            List<Detalle> dts = queryBuilder.query();
            for (Detalle d : dts) {
                Product p = getProduct(d.getProducto());
                if (p.getFamiliaId() == marcaID) {
                    ids.add(d.getId());
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return ids;
    }
    /**
     * Same as getProductsMarca but matches on the product's category id.
     */
    private List<Integer> getProductsCategoria(int categoriaID) {
        List<Integer> ids = new LinkedList<>();
        try {
            QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
            queryBuilder.where().eq("cliente_id", client.getWebId())
                    .and().ne("internet", 10);
            List<Detalle> dts = queryBuilder.query();
            for (Detalle d : dts) {
                Product p = getProduct(d.getProducto());
                if (p.getCategoriaID() == categoriaID) {
                    ids.add(d.getId());
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return ids;
    }
    /**
     * Returns the first promotion of type 1 or 2 for this product id, or null when there is none
     * or the query fails. When several match, the database's row order decides.
     */
    private Promocion hasPromocionProduct(int productoID) {
        Promocion promocion = null;
        try {
            QueryBuilder<Promocion, Integer> queryBuilder = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> where = queryBuilder.where();
            List<Integer> tiposPromocion = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo", tiposPromocion), where.eq("productoID", productoID));
            promocion = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return promocion;

    }

    /**
     * Category counterpart of hasPromocionProduct; addProduct passes -1 for products without a
     * category, so nothing matches then.
     */
    private Promocion hasPromocionCategory(int categoriaID) {
        Promocion promocion = null;
        try {
            QueryBuilder<Promocion, Integer> queryBuilder = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> where = queryBuilder.where();
            List<Integer> tiposPromocion = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo", tiposPromocion), where.eq("categoriaID", categoriaID));
            promocion = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return promocion;
    }

    /**
     * Brand counterpart, matched on marcaID against the product's family id.
     */
    private Promocion hasPromocionMarca(int marcaID) {
        Promocion promocion = null;
        try {

            QueryBuilder<Promocion, Integer> queryBuilder = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> where = queryBuilder.where();
            List<Integer> tiposPromocion = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo", tiposPromocion), where.eq("marcaID", marcaID));
            promocion = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return promocion;
    }
    /**
     * Promotions that apply to a whole category: only rows with a category set and both brand and
     * product columns 0, so product-level rows with a category filled in are excluded.
     */
    private List<Promocion> promocionCategoria() {
        List<Promocion> data = new LinkedList<>();
        try {
            QueryBuilder<Promocion, Integer> queryBuilder = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> where = queryBuilder.where();
            List<Integer> tiposPromocion = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo", tiposPromocion), where.ne("categoriaID", 0), where.eq("marcaID", 0), where.eq("productoID", 0));
            data = queryBuilder.query();
        } catch (Exception ex) {
            log.error("", ex);
        }

        return data;
    }
    /**
     * Promotions that apply to a whole brand, picked with the same rule as promocionCategoria but
     * with the brand column set.
     */
    private List<Promocion> promocionMarca() {
        List<Promocion> data = new LinkedList<>();
        try {
            QueryBuilder<Promocion, Integer> queryBuilder = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion, Integer> where = queryBuilder.where();
            List<Integer> tiposPromocion = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo", tiposPromocion), where.ne("marcaID", 0), where.eq("categoriaID", 0), where.eq("productoID", 0));
            data = queryBuilder.query();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return data;
    }

    /**
     * Asks the server whether quantity units of the product are available and adds the line only
     * when the reply says so. A progress dialog covers the request and is hidden in both
     * callbacks. Without a user, a server link, or positive product id and quantity, only a toast
     * is shown and nothing is stored.
     */
    private void consultStock(final int product_id, final int quantity, final float precio, final boolean hasPromo, final int productIdEntrega, final int cantidadEntregar) {
        try {
            User user = checkUser();
            final Product p = getProduct(product_id);
            if (user != null && !TextHelper.isEmptyData(user.getLink()) && product_id > 0 && quantity > 0) {
                // The request goes to the user's link plus api/Stock/Obtener/ followed by the
                // token, product id, quantity and a final 0. consultToDeleteStock calls the same
                // path with a final 1.
                String url = user.getLink() + "api/Stock/Obtener/" + user.getToken() + "/" + product_id + "/" + quantity+"/0";
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("error")) {
                                showMessage(1, getString(R.string.auth_error), response.getString("error"));
                            } else {
                                // The reply must hold a boolean "data"; true stores the line with
                                // internet value 0, plus the gift line when one was passed. false
                                // shows the "stock" count the server returned and stores nothing.
                                if (response.getBoolean("data")) {
                                    Detalle d = new Detalle(client.getWebId(), product_id, quantity, precio, 0,(p != null) ? p.getOrden() : 0);
                                    getDBHelper().getDetalleDao().create(d);
                                    if (hasPromo) {
                                        getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), productIdEntrega, cantidadEntregar, 0, 10,(p != null) ? p.getOrden() : 0));
                                    }
                                } else {
                                    showMessage(1, "ERROR", "NO HAY SUFICIENTE STOCK \n ACTUALMENTE DISPONE DE " + response.getInt("stock") + " PRODUCTOS");
                                }
                            }
                        } catch (Exception ex) {
                            log.error(ex);
                            showMessage(1, "ERROR", ex.getMessage());
                        } finally {
                            // Refreshes run whatever the reply was, so the list, totals and menu
                            // match the database after the request ends.
                            updatePromotion();
                            ((ProductListAdapter)mAdapter).refreshData(getDetalle());
                            updateTotals();
                            hideItem();
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each Volley error subtype maps to its own message string; any other
                        // error shows the error's own message.
                        log.error(error.toString());
                        hideProgressDialog();
                        if (error instanceof TimeoutError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_timeout));
                        } else if (error instanceof NoConnectionError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_noconection));
                        } else if (error instanceof AuthFailureError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_authfailure));
                        } else if (error instanceof ServerError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_server));
                        } else if (error instanceof NetworkError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_network));
                        } else if (error instanceof ParseError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_parse));
                        } else {
                            showMessage(1, getString(R.string.auth_error), error.getMessage());
                        }
                    }
                });
                // 180000 ms timeout, 0 retries and backoff multiplier 1.0, so a slow server gets
                // one attempt of up to three minutes.
                request.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 1.0f));
                showProgressDialog(getString(R.string.loading_system_data));
                NetApi.getInstance(getApplicationContext()).addToRequestQueue(request);
            } else {
                Toast.makeText(OrderActivity.this,getResources().getString(R.string.error_product),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
    /**
     * Recomputes the totals from the database instead of adjusting them, so any change to the
     * lines is reflected. For a taxed line, the price plus IVA is added to the running total and
     * the IVA part is also kept separately. sub is then that total minus all IVA, and tot is the
     * total itself. Both are shown with two decimals.
     */
    private void updateTotals() {
        float iva_profile = this.getDBHelper().getIva();
        float iva = 0f;
        // When the profile IVA is 0, 12 percent is used instead; the adapter follows the same rule
        // for the unit price it displays.
        if (iva_profile != 0) {
            iva = getDBHelper().getIva();
        } else {
            iva = 12f;
        }
        float subtotal = 0;
        float iva_total = 0;
        try {
            QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
            queryBuilder.where().eq("cliente_id", client.getWebId());
            List<Detalle> data = queryBuilder.query();
            // For example, with IVA 12 and a taxed line of 3 units at 10: 30 and 3.6 are added, so
            // subtotal 33.6 and iva_total 3.6. That gives sub 30.00 and tot 33.60. Gift lines add
            // 0 because their price is 0.
            for (Detalle i : data) {
                Product p = getProduct(i.getProducto());
                if (p.hasIva()) {
                    subtotal += (i.getPrecio()) * i.getCantidad();
                    iva_total += ((iva / 100.0f) * i.getPrecio()) * i.getCantidad();
                    subtotal += ((iva / 100.0f) * i.getPrecio()) * i.getCantidad();
                } else {
                    subtotal += (i.getPrecio()) * i.getCantidad();
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        sub = new BigDecimal(subtotal - iva_total);
        tot = new BigDecimal(subtotal);
        ((TextView) findViewById(R.id.txt_subtotal)).setText("" + sub.setScale(2, RoundingMode.HALF_EVEN));
        ((TextView) findViewById(R.id.txt_total)).setText("" + tot.setScale(2, RoundingMode.HALF_EVEN));
    }

    /**
     * Client-type discount row for one product: matches the client's tipo id and the product id,
     * returning the first match or null.
     */
    private FamiliaPrecios hasDicountByProduct(int product_id) {
        FamiliaPrecios precios = null;
        try {
            QueryBuilder<FamiliaPrecios, Integer> queryBuilder = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios, Integer> where = queryBuilder.where();
            where.eq("clienteTipoID", client.getTipoId());
            where.and().eq("productoID", product_id);
            precios = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return precios;
    }

    /**
     * Client-type discount row for a product family, used only when hasDicountByProduct finds
     * nothing.
     */
    private FamiliaPrecios hasDicount(int family_id) {
        FamiliaPrecios precios = null;
        try {
            QueryBuilder<FamiliaPrecios, Integer> queryBuilder = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios, Integer> where = queryBuilder.where();
            where.eq("clienteTipoID", client.getTipoId());
            where.and().eq("familiaID", family_id);
            precios = queryBuilder.queryForFirst();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return precios;
    }

    /**
     * Records a reason for not selling. It needs a location when GPS is on, but it does not need
     * any order lines. It keeps a single pending DetalleMotivo (movilStatus 0) per client,
     * replacing any earlier one. It then sets client status 2 and finishes with RESULT_OK without
     * extras.
     */
    @Override
    public void motiveNotSale(String motive, Client c) {
        try{
            if(checkGPSLocations()) {
                SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<DetalleMotivo> data = new LinkedList<>();
                QueryBuilder<DetalleMotivo, Integer> queryBuilder = getDBHelper().getDetalleMotivoDao().queryBuilder();
                Where<DetalleMotivo, Integer> where = queryBuilder.where();
                where.eq("cliente_id", client.getWebId());
                where.and().eq("movilStatus", 0);
                data = queryBuilder.query();

                float latitude = 0;
                float longitude = 0;
                boolean gps = getDBHelper().getGps();
                if (gps) {
                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();
                }

                // Both branches write the same new row; the else branch first deletes the earlier
                // pending reason.
                if (data.size() == 0) {
                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(client.getWebId(), motive, mdformat.format(new Date()), latitude, longitude,0));
                } else {
                    DeleteBuilder<DetalleMotivo, Integer> deleteQuery = getDBHelper().getDetalleMotivoDao().deleteBuilder();
                    deleteQuery.where().eq("cliente_id", client.getWebId()).and().eq("movilStatus",0);
                    deleteQuery.delete();
                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(client.getWebId(), motive, mdformat.format(new Date()), latitude, longitude,0));
                }
                client.setMovilStatus(2);
                getDBHelper().getClientDao().update(client);
                setResult(RESULT_OK);
                removeLocationListener();
                motive_dialog.dismiss();
                finish();
            }
        }catch(Exception ex){
            log.error("",ex);
        }
    }

    /**
     * Looks a product up by its WEBID column rather than its local key. It returns the first
     * match, or null when none exists or the query fails.
     */
    private Product getProduct(int product_id) {
        List<Product> data = new LinkedList<>();
        Product product = null;
        try {
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();
            queryBuilder.where().eq("WEBID", product_id);
            data = queryBuilder.query();
            if (data.size() > 0) {
                product = data.get(0);
            } else {
                product = null;
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return product;
    }
    /**
     * Opens the delete popup for ordinary lines only. Gift lines (internet 10) react to nothing,
     * because they are managed by addProduct, updatePromotion and deleteDetail.
     */
    private void showDetailInfo(Detalle detail, View view) {
        if(detail.getInternet() != 10) {
            selected_detail_id = detail.getId();
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(R.menu.menu_detail_info);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    /**
     * Deleting can change which gifts apply, so the reason item's visibility is rechecked right
     * away.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_delete:
                deleteDetail(selected_detail_id);
                hideItem();
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes one line. With stock on and online, the removal is sent to the server and the local
     * row is deleted in the reply handler. Otherwise it is deleted at once. When the line's
     * product has its own gift promotion, the first gift line for that gift product is removed
     * here immediately, even before any server reply.
     */
    private void deleteDetail(int detail_id) {
        try {
            Detalle detalle = getDBHelper().getDetalleDao().queryForId(detail_id);
            /*Remove stock data*/
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stock",false) && AppStatus.getInstance(this).isOnline()) {
                consultToDeleteStock(detalle);
            } else {
                DeleteBuilder<Detalle,Integer> deleteBuilder = getDBHelper().getDetalleDao().deleteBuilder();
                deleteBuilder.where().eq("id",detail_id);
                deleteBuilder.delete();
            }
            // Only product-level promotions are handled here; category and brand gifts are
            // recomputed by updatePromotion right after.
            Promocion p = hasPromocionProduct(getProduct(detalle.getProducto()).getWebId());
            if (p != null && p.getProdIDEntrega() != 0) {
                QueryBuilder<Detalle, Integer> queryBuilder = getDBHelper().getDetalleDao().queryBuilder();
                queryBuilder.where().eq("producto", p.getProdIDEntrega())
                        .and().eq("cliente_id", client.getWebId())
                        .and().eq("internet", 10);
                List<Detalle> data = queryBuilder.query();
                if (data.size() > 0) {
                    Detalle d = data.get(0);
                    getDBHelper().getDetalleDao().delete(d);
                }
            }
            // The line itself may still exist at this point on the server path, so these refreshes
            // can show it until consultToDeleteStock's reply refreshes again.
            updatePromotion();
            ((ProductListAdapter)mAdapter).refreshData(getDetalle());
            updateTotals();
        } catch (Exception ex) {
            log.error("", ex);

        }
    }
    /**
     * Tells the server to take the line's quantity back and deletes the local row only when "data"
     * is true. A false reply or an error leaves the line in place. Like consultStock, it needs a
     * user, a link and positive product and quantity, and otherwise only shows a toast.
     */
    private void consultToDeleteStock(final Detalle detail) {
        try {
            User user = checkUser();
            if (user != null && !TextHelper.isEmptyData(user.getLink()) && detail.getProducto() > 0 && detail.getCantidad() > 0) {
                // Same endpoint as consultStock with the detail's own product and quantity and a
                // final 1.
                String url = user.getLink() + "api/Stock/Obtener/" + user.getToken() + "/" + detail.getProducto() + "/" + detail.getCantidad()+"/1";
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("error")) {
                                showMessage(1, getString(R.string.auth_error), response.getString("error"));
                            } else {
                                // Deletion is by the row id captured when the request was built,
                                // so the right row is removed even if the list changed meanwhile.
                                if (response.getBoolean("data")) {
                                    DeleteBuilder<Detalle, Integer> deleteBuilder = getDBHelper().getDetalleDao().deleteBuilder();
                                    deleteBuilder.where().eq("id", detail.getId());
                                    deleteBuilder.delete();
                                }
                            }
                        } catch (Exception ex) {
                            log.error(ex);
                            showMessage(1, "ERROR", ex.getMessage());
                        } finally {
                            ((ProductListAdapter)mAdapter).refreshData(getDetalle());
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
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_timeout));
                        } else if (error instanceof NoConnectionError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_noconection));
                        } else if (error instanceof AuthFailureError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_authfailure));
                        } else if (error instanceof ServerError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_server));
                        } else if (error instanceof NetworkError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_network));
                        } else if (error instanceof ParseError) {
                            showMessage(1, getString(R.string.auth_error), getString(R.string.error_parse));
                        } else {
                            showMessage(1, getString(R.string.auth_error), error.getMessage());
                        }
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 1.0f));
                showProgressDialog(getString(R.string.loading_system_data));
                NetApi.getInstance(getApplicationContext()).addToRequestQueue(request);
            } else {
                Toast.makeText(OrderActivity.this,getResources().getString(R.string.error_product),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

    }
    /**
     * Shows the client's order lines. Every bind queries the database for product, IVA, discounts
     * and promotions, so the displayed price and promotion text always follow the current tables.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

        private List<Detalle> dts;

        public ProductListAdapter(List<Detalle> dts){
            this.dts = dts;
        }

        /**
         * Replaces the list and redraws every row; all edits in the activity go through here.
         */
        public void refreshData(List<Detalle> dts) {
            this.dts = dts;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_order_item,parent,false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Views are recycled, so each visibility and text below is set on every path to clear
         * leftovers from an earlier row.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Detalle dt = dts.get(position);

            holder.txt_order_product.setText(getProductName(dt.getProducto()));
            Product product = getProduct(dt.getProducto());
            float iva_profile = OrderActivity.this.getDBHelper().getIva();
            float iva = 0f;
            if (iva_profile != 0) {
                iva = iva_profile;
            } else {
                iva = 12f;
            }
            // For example, with price 8.5 and IVA 12, a taxed product shows 8.5 + 1.02 = 9.52,
            // formatted as "9.5200"; an untaxed one shows "8.5000".
            BigDecimal priceWithIva = new BigDecimal(dt.getPrecio() + ((iva / 100f) * dt.getPrecio()));
            BigDecimal novat = new BigDecimal(dt.getPrecio());
            holder.txt_order_price.setText((product != null && product.hasIva()) ? "" + priceWithIva.setScale(4, RoundingMode.HALF_EVEN) : "" + novat.setScale(4, RoundingMode.HALF_EVEN));
            holder.txt_order_quantity.setText("" + dt.getCantidad());
            // With the fallback to 12, this hides the IVA label only when the profile IVA is
            // negative.
            if (iva > 0) {
                holder.txt_product_iva.setVisibility(View.VISIBLE);
            } else {
                holder.txt_product_iva.setVisibility(View.GONE);
            }

            // Ecuadorian Spanish formatting with a decimal comma and point grouping: 1234.5
            // becomes "1.234,50" and 15 becomes "15,00".
            Locale spanishLocale = new Locale("es", "EC");
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(spanishLocale);
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
            DecimalFormat df = new DecimalFormat("#,###,##0.00",otherSymbols);
            // Mirrors addProduct's discount order: the product discount is shown first, and the
            // family discount only when there is none. A gift product missing from the local table
            // shows no discount.
            FamiliaPrecios _discount = (product != null) ? hasDicountByProduct(product.getWebId()) : null;

            FamiliaPrecios discount = null;
            if (_discount != null) {
                holder.relative_discount.setVisibility(View.VISIBLE);
                holder.txt_order_descuento.setText(df.format(_discount.getDescuento()) + " %");
            } else if (product != null && (discount = hasDicount(product.getFamiliaId())) != null) {
                holder.relative_discount.setVisibility(View.VISIBLE);
                holder.txt_order_descuento.setText(df.format(discount.getDescuento()) + " %");
            } else {
                holder.relative_discount.setVisibility(View.GONE);
            }

            // Gift lines hide the price block and show only the centred "PROMOCIÓN" label.
            if (dt.getInternet() == 10) {
                holder.relative_price.setVisibility(View.GONE);
                holder.relative_promotion.setVisibility(View.VISIBLE);
                holder.txtProductPromotion.setText("PROMOCIÓN");
                RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                par.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.txtProductPromotion.setLayoutParams(par);
            } else {
                // The promotion text follows the same product, category and brand precedence and
                // the same type split as addProduct. Type 2 text is built from the unit threshold,
                // and type 1 text from the sale value. Gift wording names the gift product only
                // when it differs from the ordered one.
                holder.relative_price.setVisibility(View.VISIBLE);
                Promocion promo_product = hasPromocionProduct(product.getWebId());
                Promocion promo_category = hasPromocionCategory((product.getCategoriaID() != 0) ? product.getCategoriaID() : -1);
                Promocion promo_marca = hasPromocionMarca((product.getFamiliaId() != 0) ? product.getFamiliaId() : -1);

                if (promo_product != null) {
                    holder.relative_promotion.setVisibility(View.VISIBLE);
                    holder.txtProductPromotion.setVisibility(View.VISIBLE);
                    if (promo_product.getTipo() == 2) {
                        if (promo_product.getPorcentajeDesc() != 0) {
                            holder.txtProductPromotion.setText("1. PROMOCION: " + df.format(promo_product.getPorcentajeDesc()) + " % A PARTIR DE " + promo_product.getCantidad() + " UNIDADES");
                        } else {
                            if (product.getWebId() == promo_product.getProdIDEntrega()) {
                                holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_product.getCantidad() + " PRODUCTOS RECIBE " + promo_product.getCantidadEntrega() + " GRATIS");
                            } else {
                                holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_product.getCantidad() + " PRODUCTOS RECIBE (" + promo_product.getCantidadEntrega() + ") " + promo_product.getNombreProductoEntrega() + " GRATIS");
                            }
                        }
                    } else {
                        if (promo_product.getPorcentajeDesc() != 0) {
                            holder.txtProductPromotion.setText("1) PROMOCION: " + df.format(promo_product.getPorcentajeDesc()) + " % A PARTIR DE " + df.format(promo_product.getValorVenta()) + " UNIDADES");
                        } else {
                            if (product.getWebId() == promo_product.getProdIDEntrega()) {
                                holder.txtProductPromotion.setText("POR LA COMPRA DE $" + df.format(promo_product.getValorVenta()) + " EN PRODUCTO RECIBE " + promo_product.getCantidadEntrega() + " GRATIS");
                            } else {
                                holder.txtProductPromotion.setText("POR LA COMPRA DE $" + df.format(promo_product.getValorVenta()) + " EN PRODUCTO RECIBE (" + promo_product.getCantidadEntrega() + ") " + promo_product.getNombreProductoEntrega() + " GRATIS");
                            }
                        }
                    }
                } else {
                    if (promo_category != null) {
                        holder.relative_promotion.setVisibility(View.VISIBLE);
                        holder.txtProductPromotion.setVisibility(View.VISIBLE);
                        if (promo_category.getTipo() == 2) {
                            if (promo_category.getPorcentajeDesc() != 0) {
                                holder.txtProductPromotion.setText("2. PROMOCION: " + df.format(promo_category.getPorcentajeDesc()) + " % A PARTIR DE " + promo_category.getCantidad() + " UNIDADES");
                            } else {
                                if (product.getWebId() == promo_category.getProdIDEntrega()) {
                                    holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_category.getCantidad() + " PRODUCTOS RECIBE " + promo_category.getCantidadEntrega() + " GRATIS");
                                } else {
                                    holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_category.getCantidad() + " PRODUCTOS RECIBE (" + promo_category.getCantidadEntrega() + ") " + promo_category.getNombreProductoEntrega() + " GRATIS");
                                }
                            }
                        } else {
                            if (promo_category.getPorcentajeDesc() != 0) {
                                holder.txtProductPromotion.setText("20. PROMOCION: " + df.format(promo_category.getPorcentajeDesc()) + " % A PARTIR DE " + df.format(promo_category.getValorVenta()) + " UNIDADES");
                            } else {
                                if (product.getWebId() == promo_category.getProdIDEntrega()) {
                                    holder.txtProductPromotion.setText("--POR LA COMPRA DE $" + df.format(promo_category.getValorVenta()) + " EN PRODUCTO RECIBE " + promo_category.getCantidadEntrega() + " GRATIS");
                                } else {
                                    holder.txtProductPromotion.setText("--POR LA COMPRA DE $" + df.format(promo_category.getValorVenta()) + " EN PRODUCTO RECIBE (" + promo_category.getCantidadEntrega() + ") " + promo_category.getNombreProductoEntrega() + " GRATIS");
                                }
                            }
                        }
                    } else {
                        if (promo_marca != null) {
                            holder.relative_promotion.setVisibility(View.VISIBLE);
                            holder.txtProductPromotion.setVisibility(View.VISIBLE);
                            if (promo_marca.getTipo() == 2) {
                                if (promo_marca.getPorcentajeDesc() != 0) {
                                    holder.txtProductPromotion.setText("3. PROMOCION: " + df.format(promo_marca.getPorcentajeDesc()) + " % A PARTIR DE " + promo_marca.getCantidad() + " UNIDADES");
                                } else {
                                    if (product.getWebId() == promo_marca.getProdIDEntrega()) {
                                        holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_marca.getCantidad() + " PRODUCTOS RECIBE " + promo_marca.getCantidadEntrega() + " GRATIS");
                                    } else {
                                        holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promo_marca.getCantidad() + " PRODUCTOS RECIBE (" + promo_marca.getCantidadEntrega() + ") " + promo_marca.getNombreProductoEntrega() + " GRATIS");
                                    }
                                }
                            } else {
                                if (promo_marca.getPorcentajeDesc() != 0) {
                                    holder.txtProductPromotion.setText("3). PROMOCION: " + df.format(promo_marca.getPorcentajeDesc()) + " % A PARTIR DE " + df.format(promo_marca.getValorVenta()) + " UNIDADES");
                                } else {
                                    if (product.getWebId() == promo_marca.getProdIDEntrega()) {
                                        holder.txtProductPromotion.setText("POR LA COMPRA DE $" + df.format(promo_marca.getValorVenta()) + " EN PRODUCTO RECIBE " + promo_marca.getCantidadEntrega() + " GRATIS");
                                    } else {
                                        holder.txtProductPromotion.setText("POR LA COMPRA DE $" + df.format(promo_marca.getValorVenta()) + " EN PRODUCTO RECIBE (" + promo_marca.getCantidadEntrega() + ") " + promo_marca.getNombreProductoEntrega() + " GRATIS");
                                    }
                                }
                            }
                        } else {
                            holder.relative_promotion.setVisibility(View.GONE);
                            holder.txtProductPromotion.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Stored so that the long-click handler can find this row's line in dts.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return dts.size();
        }

        /**
         * Same query as the activity's hasDicount; inside the adapter this method is the one that
         * onBindViewHolder calls.
         */
        private FamiliaPrecios hasDicount(int family_id) {
            FamiliaPrecios precios = null;
            try {
                QueryBuilder<FamiliaPrecios, Integer> queryBuilder = getDBHelper().getFamiliaPreciosDao().queryBuilder();
                Where<FamiliaPrecios, Integer> where = queryBuilder.where();
                where.eq("clienteTipoID", client.getTipoId());
                where.and().eq("familiaID", family_id);
                precios = queryBuilder.queryForFirst();
            } catch (Exception ex) {
                log.error("", ex);
            }
            return precios;
        }

        /**
         * Returns the name of the first product with this WEBID, or an empty string when none
         * exists.
         */
        private String getProductName(int product_id) {
            List<Product> data = null;
            Product product = null;
            try {
                data = getDBHelper().getProductDao().queryForEq("WEBID", product_id);
            } catch (Exception ex) {}
            if (data.size() > 0) {
                product = data.get(0);
            } else {
                product = null;
            }
            return (product != null) ? product.getNombre() : "";
        }

        /**
         * Adapter-side lookup by WEBID, returning the first product or null.
         */
        private Product getProduct(int product_id) {
            List<Product> data = null;
            Product product = null;
            try {
                data = getDBHelper().getProductDao().queryForEq("WEBID", product_id);
            } catch (Exception ex) {}
            if (data.size() > 0) {
                product = data.get(0);
            } else {
                product = null;
            }
            return product;
        }
        /**
         * Holds the row's views. Clicks on the row are ignored, and a long press opens the delete
         * menu through the activity.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public TextView txt_order_product;
            public TextView txt_order_price;
            public TextView txt_order_quantity;
            public TextView txt_order_descuento;
            public TextView txt_product_iva;
            public TextView txtProductPromotion;
            public RelativeLayout relative_discount;
            public CardView _view;
            public int position;

            public ViewHolder(View view) {
                super(view);
                txt_order_product = (TextView) view.findViewById(R.id.txt_order_product);
                txt_order_price = (TextView) view.findViewById(R.id.txt_order_price);
                txt_order_quantity = (TextView) view.findViewById(R.id.txt_order_quantity);
                txt_order_descuento = (TextView) view.findViewById(R.id.txt_order_descuento);
                txtProductPromotion = (TextView) view.findViewById(R.id.txtProductPromotion);
                txt_product_iva = (TextView) view.findViewById(R.id.txt_product_iva);
                relative_discount = (RelativeLayout) view.findViewById(R.id.relative_discount);
                relative_promotion = (RelativeLayout) view.findViewById(R.id.relative_promotion);
                relative_price = (RelativeLayout) view.findViewById(R.id.relative_price);

                view.findViewById(R.id.layout_order_container).setOnClickListener(this);
                view.findViewById(R.id.layout_order_container).setOnLongClickListener(this);
                _view = (CardView) view;
            }

            public RelativeLayout relative_promotion;
            public RelativeLayout relative_price;

            @Override
            public void onClick(View view) {

            }

            /**
             * Uses the position stored at the last bind to pick the line; the press is always
             * consumed.
             */
            @Override
            public boolean onLongClick(View view) {
                showDetailInfo(dts.get(position), view);
                return true;
            }
        }
    }
}

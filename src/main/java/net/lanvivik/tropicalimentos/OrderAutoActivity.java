/*
 * Runs the autoventa sale for one client: it loads the client named by the ID extra, lists
 * in-stock ProductAuto rows, and turns each quantity typed in a row into Detalle rows keyed by the
 * client's webId. Every add or delete goes through addProduct or deleteProduct, and both then
 * rerun updatePromotion (gift lines), updateTotals (sub and tot) and hideItem (menu). Saving needs
 * a location when the helper's GPS flag is on, at least one Detalle, and an observation text;
 * saveData then writes Maestro, Cobros, invoice numbering and stock. Leaving with pending data
 * goes through ConfirmDialog, and a no-sale motive records a DetalleMotivo instead.
 */
package net.lanvivik.tropicalimentos;

import android.Manifest;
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
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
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
import java.util.UUID;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.FacturaNum;
import net.lanvivik.tropicalimentos.data.FamiliaPrecios;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.ProductAuto;
import net.lanvivik.tropicalimentos.data.Promocion;
import net.lanvivik.tropicalimentos.dialogs.CobrosInfoDialog;
import net.lanvivik.tropicalimentos.dialogs.ConfirmDialog;
import net.lanvivik.tropicalimentos.dialogs.MotiveDialog;
import net.lanvivik.tropicalimentos.dialogs.ObservationDialog;
import net.lanvivik.tropicalimentos.dialogs.ProductDialog;
import net.lanvivik.tropicalimentos.dialogs.PromotionDialog;
import net.lanvivik.tropicalimentos.util.TextFacNumHelper;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

/**
 * Actividad para realizar la venta mediante autoventa
 */
public class OrderAutoActivity extends BaseActivity implements View.OnClickListener, ConfirmDialog.ConfirmListener,
        MotiveDialog.MotiveNotSaleRequestListener, AppBarLayout.OnOffsetChangedListener,
        ObservationDialog.ObservationListener {


//  variable para indicar si es necesario el GPS en la aplicación
    private static final boolean GPS_REQUIRED = true;

    public static final int ORDER_AUTO_REQUEST = 0x111;
    private final Logger log = Logger.getLogger(OrderAutoActivity.class.getSimpleName());

    private SharedPreferences preferences;

    /**
     * Client being sold to, loaded in loadClient from the intent's ID extra; its webId keys every
     * Detalle, Maestro, Cobros and DetalleMotivo query, so loadClient must run before anything
     * that touches the database.
     */
    private Client client;

    private RecyclerView mRecyclerView;
    /**
     * Always a ProductListAdapter; the search field and the clear button cast it to call
     * refreshData.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ProductDialog dialog;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Set when the motive menu item opens the dialog; motiveNotSale dismisses it before finishing.
     */
    private MotiveDialog motive_dialog;

    /**
     * Both stay null until onCreateOptionsMenu runs, so hideItem and updateLocation check for null
     * before touching the menu.
     */
    private Menu myMenu;
    private MenuItem gps_menuitem;

    /**
     * Kept so removeLocationListener can unregister the same listener that requestGPSLocation
     * registered.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Order subtotal and total, null until the first updateTotals call in onCreate; saveData
     * stores both in the Maestro and uses tot as the amount of the temporary Cobros.
     */
    private BigDecimal tot = null;
    private BigDecimal sub = null;
    /**
     * Latest location from either provider, null until the first callback; checkGPSLocations
     * blocks saving and no-sale motives while it is null and the helper's GPS flag is on.
     */
    private Location location;
    private EditText edtClean;
    private Button btnClean;

//  indica que el usuario modificó la cantidad de un producto en el listado
    boolean isOnTextChanged = false;

    /**
     * Builds the screen in a fixed order: the client is loaded before the adapter, promotions and
     * totals because all of them query by client.getWebId(), and the product list starts
     * unfiltered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_auto);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_orderauto);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        edtClean = (EditText)findViewById(R.id.edtClean);
        btnClean  = (Button)findViewById(R.id.btnClean);

//      cargar datos del cliente en la actividad

        loadClient();

        // A van sale saved before and still unsent gives its units back to the stock while it is
        // open again: saveData takes them once more and cancel leaves them back.
        try {
            if (savedInstanceState == null && getDBHelper().getMaestroDao().queryBuilder().where()
                    .eq("cliente_id", client.getWebId()).and().eq("movil_status", 0).countOf() > 0) {
                for (Detalle d : getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId())) {
                    for (ProductAuto pa : getDBHelper().getProductAutoDao().queryForEq("webId", d.getProducto())) {
                        pa.setStock(pa.getStock() + d.getCantidad());
                        getDBHelper().getProductAutoDao().update(pa);
                    }
                }
            }
        } catch (Exception e) {
            log.error("",e);
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle("");
        setTitle("");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

//      implementar el listado de productos del pedido de las autoventas del cliente

        try {

            // A fixed size lets RecyclerView skip measuring the list again when only item contents
            // change.
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_product_order);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The first list holds every ProductAuto with id and stock above zero, ordered by
            // orden then nombre; a failure here is only logged and leaves the list without an
            // adapter.
            mAdapter = new ProductListAdapter(getAllProduct(""), client);
            mRecyclerView.setAdapter(mAdapter);

        } catch (Exception e) {

            log.error("",e);
        }

//      implementar el listener dle boton flotante para guardar la compra

        FloatingActionButton save = (FloatingActionButton) findViewById(R.id.btn_save_data);
        // Save path: location check, then at least one Detalle, then a non-cancellable
        // ObservationDialog whose text arrives in setObservation and drives saveData; confirm()
        // follows the same sequence.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkGPSLocations()) {
                    if (!checkHaveProducts())
                        return;

                    ObservationDialog dialog = ObservationDialog.newInstace();
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "observation_dialog");
                }

            }
        });

        // Gift lines are recalculated before the totals; they carry price 0, so they change
        // quantities shown but not the amounts.
        updatePromotion();
        updateTotals();

        // Location updates are requested only when the helper's GPS flag is on; the same flag
        // makes checkGPSLocations demand a location.
        if(getDBHelper().getGps()) {
            requestGPSLocation();
        }

        // Each keystroke in the search field reruns getAllProduct with the current text and
        // replaces the adapter's list, so filtering happens in the database with a LIKE on nombre.
        edtClean.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((ProductListAdapter)mAdapter).refreshData(getAllProduct(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Setting the text to empty also fires the watcher above with an empty string; the
        // explicit refresh afterwards loads the full list again.
        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtClean.setText("");
                ((ProductListAdapter)mAdapter).refreshData(getAllProduct(""));
            }
        });
    }

//  método que permite consultar la posición en GPS en la actividad

    private void requestGPSLocation() {

        // Registers one listener for GPS and network updates, each with a 10 ms minimum interval
        // and a 10 m minimum distance; every callback goes to updateLocation, which overwrites the
        // stored location, so the latest reading wins whichever provider sent it.
        try {
            Toast.makeText(this, "buscando GPS", Toast.LENGTH_SHORT).show();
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

            // From Android M on, permissions are checked at runtime; updates are requested when
            // fine or coarse location is granted, and then only from providers that are enabled.
            // With neither, only an error is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                    }
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
                    }
                } else {

                    log.error("No hay permiso para acceder al servicio de GPS");
                }
            } else {
                // Before M there are no runtime permission checks, so both providers are requested
                // without testing whether each is enabled.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, locationListener);
            }

        } catch (Exception e) {

            log.error("",e);
        }
    }

//  método parala actualización de las coordenadas en GPS en la actividad

    public void updateLocation(Location location) {

        // Stores the location that saveData and motiveNotSale read for latitude and longitude, and
        // reflects it in the GPS menu icon once the menu exists; a null location shows the off
        // icon.
        this.location = location;

//      cambiar icono del menu de la coordenada GPS

        if (gps_menuitem != null) {

            if (location == null) {

                gps_menuitem.setIcon(R.drawable.ic_action_location_off);
            } else {
                gps_menuitem.setIcon(R.drawable.ic_action_location_found);
            }
        }

    }

//  método de llamado de dialogo si cilicken el boton de agregar producto

    @Override
    public void onClick(View v) {

        // Shows ProductDialog for any click routed to the activity as listener, keeping the dialog
        // in the dialog field.
        dialog = ProductDialog.newInstace();
        dialog.show(getSupportFragmentManager(), "product_dialog");

    }

//  método que solicita un motivo de NO VENTA

    @Override
    public void motiveNotSale(String motive, Client c) {

        // Records a no-sale reason: DetalleMotivo rows with movilStatus 0 for this client are
        // deleted and one new row is created, so afterwards exactly one such row holds the latest
        // motive and timestamp. The client then gets movilStatus 2, the result is RESULT_OK and
        // location updates stop before finishing. Nothing happens when checkGPSLocations fails;
        // other errors are logged and shown in a message.
        try {

            if (checkGPSLocations()) {

                SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                List<DetalleMotivo> details = new LinkedList<DetalleMotivo>();

//              guardar motivo en BD

                QueryBuilder<DetalleMotivo, Integer> query = getDBHelper().getDetalleMotivoDao().queryBuilder();
                Where<DetalleMotivo, Integer> where = query.where();
                where.eq("cliente_id", client.getWebId());
                where.and().eq("movilStatus", 0);
                // This list only decides whether the pending rows must be deleted before the new
                // row is created.
                details = query.query();

                // Coordinates stay 0 when the GPS flag is off; when it is on, checkGPSLocations
                // above has already ensured that location is not null.
                float lat = 0;
                float lon = 0;

                if (getDBHelper().getGps()) {

                    lat = (float) location.getLatitude();
                    lon = (float) location.getLongitude();

                }


                // Both branches end with the same create, so the outcome is one pending row
                // whether or not an earlier one existed.
                if (details.size() == 0) {

                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(client.getWebId(), motive,
                            dateformatJava.format(new Date()), lat, lon, 0));
                } else {

                    DeleteBuilder<DetalleMotivo, Integer> delete = getDBHelper().getDetalleMotivoDao().deleteBuilder();
                    delete.where().eq("cliente_id", client.getWebId()).and().eq("movilStatus", 0);
                    delete.delete();

                    getDBHelper().getDetalleMotivoDao().create(new DetalleMotivo(client.getWebId(), motive,
                            dateformatJava.format(new Date()), lat, lon, 0));
                }

                // This path writes status 2, saveData writes 1 and cancel writes 0.
                client.setMovilStatus(2);
                getDBHelper().getClientDao().update(client);
                // Updates are unregistered before finish so no further updateLocation calls reach
                // the closing activity.
                setResult(RESULT_OK);
                removeLocationListener();
                motive_dialog.dismiss();
                finish();

            }

        } catch (Exception e) {

            log.error("",e);
            showMessage(1, "ERROR", e.getMessage());
        }
    }


    @Override
    public void confirm() {
        // Called by ConfirmDialog when the user accepts: instead of closing, it follows the save
        // button's path into ObservationDialog.
        if (checkGPSLocations()) {
            if (!checkHaveProducts())
                return;

            ObservationDialog dialog = ObservationDialog.newInstace();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "observation_dialog");
        }
    }

    @Override
    public void cancel() {

        // Called by ConfirmDialog when the user declines: all Detalle rows of the client, gift
        // lines included, any Maestro with movil_status 0 and its pending TEMPORAL Cobros are
        // deleted, and the client returns to movilStatus 0. The stock of a reopened sale was
        // given back in onCreate. The finally block makes the activity finish with
        // RESULT_CANCELED even when a delete fails.
        try {

//          borrar los detalles del cliente

            DeleteBuilder<Detalle, Integer> delete = getDBHelper().getDetalleDao().deleteBuilder();
            // Details are removed whatever their status, while masters are limited to movil_status
            // 0, so masters stored with another status remain.
            delete.where().eq("cliente_id", client.getWebId());
            delete.delete();

//          borrar datos en el maestro del cliente

            DeleteBuilder<Maestro, Integer> delete_master = getDBHelper().getMaestroDao().deleteBuilder();
            delete_master.where().eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            delete_master.delete();

//          borrar el registro temporal de cobros del maestro borrado

            DeleteBuilder<Cobros, Integer> deleteCobros = getDBHelper().getCobrosDao().deleteBuilder();
            deleteCobros.where().eq("cliente_id", client.getWebId()).and()
                    .eq("autoventa",true).and().eq("movilStatus", 0);
            deleteCobros.delete();

            log.info("cliente borrado" + client.toString());

            client.setMovilStatus(0);
            getDBHelper().getClientDao().update(client);


        } catch (Exception e) {

            log.error("",e);
        } finally {

            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void setObservation(String observation) {

        // Receives the text from ObservationDialog and passes it to saveData in upper case.
        saveData(observation.toUpperCase());

    }

    /**
     * Metodo para guardar los datos de la autoventa
     */
    private void saveData(String observacion) {

        // Persists the sale; GPS and products are checked again because this is reached later
        // through the observation dialog. In order it writes or replaces the pending Maestro,
        // advances the invoice counter, adds a TEMPORAL Cobros for tot, lowers stock for every
        // Detalle of the client, sets movilStatus 1 and returns RESULT_OK. An exception at any
        // step is logged, the activity stays open and the writes already made remain.
        try {

            if (checkGPSLocations()) {

//          validar que el cliente tenga al menos un producto seleccionado

                if (!checkHaveProducts())
                    return;

                SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                List<Maestro> details = new LinkedList<Maestro>();

//              guardar datos en el maestro de autoventa

                QueryBuilder<Maestro, Integer> query_master = getDBHelper().getMaestroDao().queryBuilder();
                Where<Maestro, Integer> where_master = query_master.where();
                where_master.eq("cliente_id", client.getWebId());
                where_master.and().eq("movil_status", 0);
                // Pending masters of this client (movil_status 0) decide between the two branches
                // below.
                details = query_master.query();

                float lat = 0;
                float lon = 0;

                if (getDBHelper().getGps()) {

                    lat = (float) location.getLatitude();
                    lon = (float) location.getLongitude();
                }

                // The next invoice number is the stored counter plus one, joined as codest, codemi
                // and the number formatted by TextFacNumHelper with dashes between; a counter of
                // 41 gives num 42. Without a FacturaNum row the bill number is "0" and no counter
                // is updated.
                String numberBill = "";
                int num = 0;
                FacturaNum mFacturaNum = getDBHelper().getFacturaNum();

                if (mFacturaNum != null) {
                    num = mFacturaNum.getNumfac() + 1;

                    numberBill = mFacturaNum.getCodest() + "-"
                            + mFacturaNum.getCodemi()
                            + "-"
                            + TextFacNumHelper.getNumeroFactura(num);
                } else {
                    numberBill = "0";
                }

//              crear el identificador del documento

                String idAutoventa = UUID.randomUUID().toString();

                // First save: the master receives the random UUID as identifier, the same value
                // given to the temporary Cobros below.
                if (details.size() == 0) {

                    getDBHelper().getMaestroDao()
                            .create(new Maestro(idAutoventa, dateformatJava.format(new Date()), client.getWebId(), sub, tot, lat,
                                    lon, 0, false, numberBill, observacion));
                } else {

                    // Saving again: the pending master is deleted and recreated with the current
                    // date, totals and bill number, and the client's pending autoventa Cobros rows
                    // are deleted so the one created below is the only pending one.
                    DeleteBuilder<Maestro, Integer> delete = getDBHelper().getMaestroDao().deleteBuilder();
                    delete.where().eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
                    delete.delete();

                    getDBHelper().getMaestroDao()
                            .create(new Maestro(idAutoventa, dateformatJava.format(new Date()), client.getWebId(), sub, tot, lat,
                                    lon, 0, false, numberBill, observacion));

                    DeleteBuilder<Cobros, Integer> deleteCobros = getDBHelper().getCobrosDao().deleteBuilder();
                    deleteCobros.where().eq("cliente_id", client.getWebId()).and()
                            .eq("autoventa",true).and().eq("movilStatus", 0);
                    deleteCobros.delete();
                }

//              actualizar la numeracion de la factura
                if (mFacturaNum != null) {
                    // The counter is stored only after the master exists, and each save advances
                    // it, so saving the same client twice takes two numbers; the TEMPORAL Cobros
                    // created next stores tot as a float together with the UUID from above.
                    mFacturaNum.setFactura(numberBill);
                    mFacturaNum.setNumfac(num);
                    getDBHelper().getFacturaNumDao().update(mFacturaNum);
                }

//              guardar el registro temporal de cobros de autoventa
                getDBHelper().getCobrosDao().create(new Cobros(client.getWebId(),dateformatJava.format(new Date()),
                        "TEMPORAL",tot.floatValue(),idAutoventa));

//              descontar del stock las cantidades vendidas

                for (Detalle d : getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId())) {

                    // Stock is lowered by each detail's quantity, gift lines included, and held at
                    // zero: stock 5 and quantity 7 give -2, stored as 0. The product is the first
                    // ProductAuto whose webId equals the detail's producto; a detail without one
                    // lowers nothing.
                    List<ProductAuto> found = getDBHelper().getProductAutoDao().queryForEq("webId", d.getProducto());
                    ProductAuto pa = found.isEmpty() ? null : found.get(0);


                    if (pa != null) {
                        int stock = pa.getStock() - d.getCantidad();

                        if (stock > 0) {
                            pa.setStock(stock);
                        } else {
                            pa.setStock(0);
                        }
                        getDBHelper().getProductAutoDao().update(pa);
                    }

                }

//              cambiar estado al cliente y actualizar el registro

                client.setMovilStatus(1);
                // Status 1 is the saved state this path writes; the update is stored before the
                // result is set.
                log.info("cliente guardado"+client.toString());
                getDBHelper().getClientDao().update(client);

                // The caller receives the client's local id under "id" and devolution false.
                Intent data_ret = new Intent();
                data_ret.putExtra("id", client.getId());
                data_ret.putExtra("devolution", false);
                setResult(RESULT_OK, data_ret);
                removeLocationListener();
                finish();

            }

        } catch (Exception e) {

            log.error("",e);
        }

    }

    /**
     * Metodo para validar que el cliente tenga al menos un producto sleccionado en el pedido
     * @return  true si tiene al menos un producto seleccionado, false en caso contrario
     */
    private boolean checkHaveProducts() {

        // Returns false and shows an error when the client has no Detalle rows; a query failure is
        // only logged and counts as having products, so the caller goes on.
        try {

            if (getDBHelper().getDetalleDao().queryForEq("cliente_id",
                    client.getWebId()).size() == 0) {


                showMessage(1, getString(R.string.error_product_empty_title),
                        getString(R.string.error_product_empty));
                return false;
            }

        } catch (Exception e) {
            log.error("",e);
        }

        return true;
    }

	/*
     * VERIFICACION DE LOCALIZACION 
	 * En caso que sea necesario el gps verificar que se encontro una localizacion
	 */

    private boolean checkGPSLocations() {
        // Blocks only when the helper's GPS flag is on and no location has arrived yet; with the
        // flag off it always returns true.
        if (getDBHelper().getGps() && location == null) {
            showMessage(1, getString(R.string.gps_location_title),
                    getString(R.string.gps_location_nedded));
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

    public void removeLocationListener() {

        // Unregisters the listener whatever the permissions now are. Does nothing if
        // requestGPSLocation never created the manager and listener.
        try {

            if( locationManager!=null && locationListener!=null) {

                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {

            log.error("",e);
        }
    }


    /**
     * Metodo para obtener todos los productos de autoventa ordenados por orden y luego por nombre
     *
     * @param filter texto a buscar en el nombre del producto; si esta vacio se obtienen todos
     * @return Lista de Productos de autoventa
     */
    private List<ProductAuto> getAllProduct(String filter) {

        // An empty or null filter returns all products with id and stock above zero; otherwise
        // nombre must contain the filter anywhere, following the database's LIKE rules. The filter
        // is bound through a SelectArg as a parameter. Products whose stock has dropped to zero no
        // longer appear, and any error gives an empty list.
        List<ProductAuto> details = new LinkedList<ProductAuto>();

        try {


        if(TextUtils.isEmpty(filter)) {
            QueryBuilder<ProductAuto, Integer> query = getDBHelper().getProductAutoDao().queryBuilder();
            Where<ProductAuto, Integer> where = query.where();
            where.gt("id", 0).and().gt("stock", 0);
            query.orderBy("orden", true);
            query.orderBy("nombre", true);
            details = query.query();
        }else{
            QueryBuilder<ProductAuto, Integer> query = getDBHelper().getProductAutoDao().queryBuilder();
            Where<ProductAuto, Integer> where = query.where();
            where.gt("id", 0).and().gt("stock", 0).and().like("nombre", new SelectArg("%"+filter+"%"));
            query.orderBy("orden", true);
            query.orderBy("nombre", true);
            details = query.query();
        }

        } catch (Exception e) {
            log.error("",e);

        }
        return details;
    }


    /**
     * Metodo para cargar los datos del cliente en la barra
     */
    private void loadClient() {

        // Reads the ID extra, 0 when missing, as the local client id and fills owner, local and
        // RUC; the RUC view is hidden when TextHelper.isEmptyData reports it empty. If no client
        // is found the header stays unfilled and client remains null.
        try {

            int id = getIntent().getIntExtra("ID", 0);
            client = getDBHelper().getClientDao().queryForId(id);

            if (client != null) {

                ((TextView) findViewById(R.id.txt_order_name)).setText(client.getPropietario().toUpperCase());
                ((TextView) findViewById(R.id.txt_order_local)).setText(client.getLocal().toUpperCase());

                if (!TextHelper.isEmptyData(client.getRuc())) {
                    ((TextView) findViewById(R.id.txt_order_ruc)).setText(client.getRuc());
                    ((TextView) findViewById(R.id.txt_order_ruc)).setVisibility(View.VISIBLE);

                } else {
                    ((TextView) findViewById(R.id.txt_order_ruc)).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

            log.error("",e);
        }

    }

    /**
     * Metodo para agregar producto al pedido
     *
     * @param id_producto identificador del producto de la tabla ProductAuto
     * @param id_web      identificador web del producto de la tabla ProductAuto
     * @param cantidad    cantidad del producto selecionada
     * @param price       precio del producto
     * @return true si el producto fue agregado, false en caso contrario
     */
// se valida el stock de los productos de autoventa
    public boolean addProduct(int id_producto, int id_web, int cantidad, float price) {

        // Creates one Detalle line for the product unless the quantity exceeds stock or the local
        // id is unknown, in which case an error is shown and false returned. The price starts from
        // price, takes a FamiliaPrecios discount for the client's type (product rule first, then
        // family), and may be replaced by a promotion price. The finally block refreshes gift
        // lines, totals and menu on every outcome.
        boolean result = false;

        try {

            // Looked up by local id; all Detalle rows created below are keyed by id_web instead.
            ProductAuto productoAutoventa = getDBHelper().getProductAutoDao().queryForId(id_producto);

            if(productoAutoventa!=null){

                // Equal to stock is accepted: stock 10 allows quantities up to 10.
                if (cantidad <= productoAutoventa.getStock()) {

                    // Only one price rule applies, the product-level one winning over the family
                    // one. With a discount of 15 and price 10: 10 - 0.15 × 10 = 8.5, then rounded
                    // to four decimals with half-even rounding.
                    FamiliaPrecios f = hasDicountByProduct(id_web);
                    float precio_final = price;

                    if (f != null) {
                        precio_final = price - (f.getDescuento() / 100.0F) * price;
                        precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    } else {
                        f = hasDicount(productoAutoventa.getFamiliaId());
                        if (f != null) {

                            precio_final = price - (f.getDescuento() / 100.0F) * price;
                            precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        }
                    }

// promociones por producto, categoria o marca; sin categoria o marca se consulta con id -1

                    Promocion promoProducto = hasPromocionProduct(productoAutoventa.getWebId());
                    // A category or family of 0 is replaced by -1 before the lookup, so 0 never
                    // acts as a key. Only the first promotion found among product, category and
                    // brand is applied, in that order.
                    Promocion promoCategoria = hasPromocionCategory(productoAutoventa != null ? productoAutoventa.getCategoriaID() !=0 ? productoAutoventa.getCategoriaID() : -1 : -1);
                    Promocion promoMarca = hasPromocionMarca(productoAutoventa != null ? productoAutoventa.getFamiliaId() != 0 ? productoAutoventa.getFamiliaId() : -1 : -1);

                    if (promoProducto != null) {

                        // Type 2 promotions compare the quantity with getCantidad; any other type
                        // compares the line value cantidad × price with getValorVenta.
                        if (promoProducto.getTipo() == 2) {

                            if (promoProducto.getPorcentajeDesc() != 0) {

// si el cliente cumple con la cantidad asignada se considera el descuento
                                if (cantidad >= promoProducto.getCantidad()) {

                                    // The percentage is applied to the original price, not to the
                                    // FamiliaPrecios price, so meeting the threshold replaces that
                                    // discount; below the threshold the line keeps the price from
                                    // the discount step.
                                    precio_final = price - ((promoProducto.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                // Without a percentage the promotion gives goods: whole multiples
                                // of the threshold times the delivered amount. Threshold 10,
                                // delivery 2 and 25 units give 25 / 10 = 2 by integer division,
                                // times 2 = 4. A threshold of 0 throws ArithmeticException, caught
                                // below, before any line is created.
                                int cant = (cantidad / promoProducto.getCantidad()) * promoProducto.getCantidadEntrega();

                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                // Gift lines reuse the sold product's orden and carry price 0 and
                                // internet 10, the value by which getProductPromotion,
                                // hasNoDetailsPromotion and deleteProduct find them.
                                if (cant > 0) {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), promoProducto.getProdIDEntrega(), cant, 0F, 10, productoAutoventa.getOrden()));
                                }
                            }
                        } else { // si es menor o igual a 1

                            log.info("promo product tipo 1");

                            if (promoProducto.getPorcentajeDesc() != 0) {
                                if ((cantidad * price) >= promoProducto.getValorVenta()) {

                                    precio_final = price - ((promoProducto.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                // Value-based goods: how often the line value reaches
                                // getValorVenta, truncated. 4 units at 2.5 make 10; with a value
                                // of 4 that is 2.5, truncated to 2, then multiplied by
                                // getCantidadEntrega.
                                float veces = ((cantidad * price) / promoProducto.getValorVenta());
                                int cant = ((int) veces) * promoProducto.getCantidadEntrega();

                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                if (cant > 0) {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), promoProducto.getProdIDEntrega(), cant, 0F, 10, productoAutoventa.getOrden()));
                                }
                            }
                        }
                    } else if (promoCategoria != null) {

                        // Category and brand branches set the price like the product ones but
                        // create no gift line here; gift lines for promotions bound only to a
                        // category or only to a brand come from updatePromotion, which totals all
                        // matching lines of the client.
                        if (promoCategoria.getTipo() == 2) {
                            if (promoCategoria.getPorcentajeDesc() != 0) {
                                if (cantidad >= promoCategoria.getCantidad()) {

                                    precio_final = price - ((promoCategoria.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                int cant = (cantidad / promoCategoria.getCantidad()) * promoCategoria.getCantidadEntrega();

                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                            }

                        } else { // si es menor o igual a 1

                            log.info("promo category tipo 1");
                            if (promoCategoria.getPorcentajeDesc() != 0) {

                                if ((cantidad * price) >= promoCategoria.getValorVenta()) {

                                    precio_final = price - ((promoCategoria.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                float cant = (((price * cantidad) / promoCategoria.getValorVenta()));
                                int multi = (int) cant;
                                int cantidad_delivery = multi * promoCategoria.getCantidadEntrega();
                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));

                            }
                        }

                    } else if (promoMarca != null) {

                        // Brand here is the product's familiaId, the same value hasPromocionMarca
                        // was queried with.
                        if (promoMarca.getTipo() == 2) {

                            if (promoMarca.getPorcentajeDesc() != 0) {

                                if (cantidad >= promoMarca.getCantidad()) {

                                    precio_final = price - ((promoMarca.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                int cant = (cantidad / promoMarca.getCantidad()) * promoMarca.getCantidadEntrega();

                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                            }

                        } else { // si es menor o igual a 1

                            if (promoMarca.getPorcentajeDesc() != 0) {
                                if ((cantidad * price) >= promoMarca.getValorVenta()) {

                                    precio_final = price - ((promoMarca.getPorcentajeDesc() / 100) * price);
                                    precio_final = new BigDecimal(precio_final).setScale(4, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                } else {
                                    getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                                }
                            } else {

                                float cant = (((price * cantidad) / promoMarca.getValorVenta()));
                                int multi = (int) cant;
                                int cantidad_delivery = multi * promoMarca.getCantidadEntrega();
                                getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));

                             }
                        }

                    } else {

                        // No promotion applies: the line keeps the price left after any
                        // FamiliaPrecios discount.
                        getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), id_web, cantidad, precio_final, 3, productoAutoventa.getOrden()));
                    }

                    // true means the sold line was created; gift lines may have been added with
                    // it.
                    result = true;

                } else {
                    showMessage(1,getString(R.string.error_title),
                            getString(R.string.product_auto_not_available));
                }
            }else{
                showMessage(1,getString(R.string.error_title),
                        getString(R.string.product_auto_not_exist));
            }
        } catch (Exception e) {
            log.error("",e);

        } finally {
            // These run after errors and rejected quantities too, so gift lines, totals and menu
            // always reflect the stored details.
            updatePromotion();
            updateTotals();
            hideItem();
        }

        return result;

    }

    /**
     * Recomputes the gift lines of brand and category promotions from the client's non-gift
     * details. For each promotion the quantities of matching lines are summed, divided by
     * getCantidad and multiplied by getCantidadEntrega, and the gift line for getProdIDEntrega is
     * created, updated or deleted to match. Product promotions are not handled here; addProduct
     * and deleteProduct manage those gift lines.
     */
    private void updatePromotion() {

        try{

//          control de las promociones por marca
            List<Promocion> listaPromoMarca = promocionMarca();

//          recorrer listado de promociones marca
            for(Promocion m : listaPromoMarca){
                // Detail lines match a brand promotion when their product's familiaId equals
                // getMarcaID.
                List<Integer> listaProductosMarca = getProductsMarca(m.getMarcaID());

//              recorrer productos por marca
                if(listaProductosMarca.size() > 0) {

                    // Two matching lines of 6 and 8 units against a threshold of 5 with delivery 1
                    // give 14 / 5 = 2 gift units; a threshold of 0 throws, and the catch skips
                    // every promotion still to process.
                    int cantidadTotal = 0;

                    for (Integer i : listaProductosMarca) {

                        Detalle d = getDBHelper().getDetalleDao().queryForId(i);
                        cantidadTotal = cantidadTotal + d.getCantidad();
                    }

//                  obtener cantidad entregar
                    int cantidadEntregar = (cantidadTotal / m.getCantidad()) * m.getCantidadEntrega();

                    // Existing gift line of the delivered product for this client; a brand and a
                    // category promotion that deliver the same product share this one line, and
                    // the category pass, running second, sets its quantity last.
                    Detalle d = getProductPromotion(m.getProdIDEntrega());
                    if (cantidadEntregar > 0) {

                        if (d == null) {

                            // The new gift line takes the delivered product's orden so it sorts
                            // with that product, or 0 when the product is not in ProductAuto.
                            ProductAuto pp = getProduct(m.getProdIDEntrega());
                            int orden = 0;

                            if(pp!=null){
                                orden = pp.getOrden();
                            }

                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(), m.getProdIDEntrega(), cantidadEntregar, 0F, 10, orden));
                        } else {
                            d.setCantidad(cantidadEntregar);
                            getDBHelper().getDetalleDao().update(d);
                        }

                    } else {
                        // Falling below the threshold removes a gift line left from an earlier,
                        // larger quantity.
                        if (d != null) {
                            getDBHelper().getDetalleDao().delete(d);
                        }
                    }
                }
            }

//          control de promociones por categoria
            List<Promocion> listaPromoCategoria = promocionCategoria();

//          recorrer lista de promociones por categoria
            for(Promocion m : listaPromoCategoria){

                // Same procedure as the brand loop, matching lines by the product's categoriaID.
                List<Integer> listaProductosCategoria = getProductsCategoria(m.getCategoriaID());
                int cantidadTotal = 0;

//              recorrer productos por categoria
                if(listaProductosCategoria.size() > 0){

                    for(Integer i : listaProductosCategoria){

                        Detalle d = getDBHelper().getDetalleDao().queryForId(i);
                        cantidadTotal = cantidadTotal + d.getCantidad();
                    }

//                  obtener cantidad a entregar
                    int cantidadEntregar = (cantidadTotal/m.getCantidad()) * m.getCantidadEntrega();
                    Detalle d = getProductPromotion(m.getProdIDEntrega());

                    if(cantidadEntregar > 0){

                        if(d == null){

                            ProductAuto pp = getProduct(m.getProdIDEntrega());

                            int orden = 0;
                            if(pp!=null){
                                orden = pp.getOrden();
                            }

                            getDBHelper().getDetalleDao().create(new Detalle(client.getWebId(),m.getProdIDEntrega(),cantidadEntregar,0F,10,orden));
                        }else{
                            d.setCantidad(cantidadEntregar);
                            getDBHelper().getDetalleDao().update(d);
                        }

                    }else{

                        if(d != null){
                            getDBHelper().getDetalleDao().delete(d);
                        }
                    }
                }
            }



        }catch(Exception e){
            log.error("",e);
        }

    }

    /**
     * Metodo para obtener un producto especifico con una promocion
     * @param productIDPromotion    identificador del producto promocionado
     * @return el objeto de tipo Detalle con el identificador del producto promocionado y desde Internet
     */
    private Detalle getProductPromotion(int productIDPromotion){
        // Returns the client's first gift line (internet 10) for the given product, or null when
        // there is none or the query fails.
        Detalle detalle = null;

        try{

            QueryBuilder<Detalle,Integer> query = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where = query.where();
            where.eq("producto",productIDPromotion).and().eq("cliente_id",client.getWebId()).and().eq("internet",10);
            detalle = query.queryForFirst();

        }catch(Exception e){
            log.error("",e);
        }

        return detalle;
    }

    /**
     * Metodo para obtener todos los productos de una marca especifica
     * @param marcaID   identificador de la marca de los porductos a obtener
     * @return  lista de todos los productos de una marca seleccionada
     */
    private List<Integer> getProductsMarca(int marcaID){

        // Returns Detalle ids, not product ids, of the client's non-gift lines whose product
        // familiaId equals marcaID; updatePromotion reads each back with queryForId. If a line's
        // product is missing from ProductAuto, the exception ends the loop and the ids found so
        // far are returned.
        List<Integer> productos = new LinkedList<>();
        try{
            QueryBuilder<Detalle,Integer> query = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where = query.where();
            where.eq("cliente_id",client.getWebId()).and().ne("internet",10);

            productos = new LinkedList<>();
            List<Detalle> detalles = query.query();

            for(Detalle d : detalles){
                ProductAuto p =  getProduct(d.getProducto());

                if(p.getFamiliaId() == marcaID ){
                    productos.add(d.getId());
                }

            }

        }catch(Exception e){
            log.error("",e);
        }

        return productos;
    }

    /**
     * Metodo para obtener todos los productos de una categoria especifica
     * @param categoriaID identificador de la categoria del producto
     * @return listado de todos los productos dentro de una categoria
     */
    private List<Integer> getProductsCategoria(int categoriaID){

        // Same as getProductsMarca but compares the product's categoriaID.
        List<Integer> productos = new LinkedList<>();

        try{

            QueryBuilder<Detalle,Integer> query = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where = query.where();
            where.eq("cliente_id",client.getWebId()).and().ne("internet",10);

            productos = new LinkedList<>();
            List<Detalle> detalles = query.query();

            for(Detalle d : detalles){

                ProductAuto p = getProduct(d.getProducto());

                if(p.getCategoriaID() == categoriaID ){

                    productos.add(d.getId());
                }
            }

        }catch(Exception e){
            log.error("",e);
        }

        return productos;

    }

    /**
     * Metodo para obtener todas las promociones por categoria
     * @return lsitado de las promociones de categoria
     */
    private List<Promocion> promocionCategoria(){

        // Returns only type 1 or 2 promotions bound purely to a category, with marcaID and
        // productoID at 0, so updatePromotion ignores a promotion naming both a category and a
        // brand.
        List<Promocion> promociones = new LinkedList<>();

        try{
            QueryBuilder<Promocion,Integer> query = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion,Integer> where = query.where();

            List<Integer> tipos = new LinkedList<>(Arrays.asList(1,2));
            where.and(where.in("tipo",tipos),where.ne("categoriaID",0), where.eq("marcaID",0), where.eq("productoID",0));

            promociones = query.query();

        }catch(Exception e){

            log.error("",e);
        }

        return promociones;
    }

    /**
     * Metodo para obtener todas las promociones por marca (familia)
     * @return lsitado de las promociones de marca
     */
    private List<Promocion> promocionMarca(){

        // Counterpart of promocionCategoria for type 1 or 2 promotions bound only to a brand.
        List<Promocion> promociones  = new LinkedList<>();

        try{

            QueryBuilder<Promocion,Integer> query = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion,Integer> where = query.where();
            List<Integer> tipos = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo",tipos),where.ne("marcaID",0), where.eq("categoriaID",0), where.eq("productoID",0));

            promociones = query.query();

        }catch(Exception e){

            log.error("",e);
        }

        return promociones;
    }
    /**
     * Metodo para obtener la promocion de un producto
     * @param productoID    identificador web del producto
     * @return la promocion del producto, o null si no existe
     */
    private Promocion hasPromocionProduct(int productoID){

        // Returns the first type 1 or 2 promotion naming this product, or null; with several
        // matches the database's row order decides which one.
        Promocion p = null;

        try{

            QueryBuilder<Promocion,Integer> query = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion,Integer> where = query.where();
            List<Integer> tipos = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo",tipos),where.eq("productoID",productoID));
            p = query.queryForFirst();

        }catch(Exception e){
            log.error("",e);
        }

        return p;
    }

    /**
     * Metodo para obtener la promocion de una categoria
     * @param categoriaID    identificador de la categoria del producto
     * @return la promocion de la categoria, o null si no existe
     */
    private Promocion hasPromocionCategory(int categoriaID){

        // Unlike promocionCategoria, this matches any type 1 or 2 promotion with this category
        // whatever its brand and product fields; callers pass -1 for products without category.
        Promocion p = null;

        try{

            QueryBuilder<Promocion,Integer> query = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion,Integer> where = query.where();

            List<Integer> tipos = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo",tipos),where.eq("categoriaID",categoriaID));

            p = query.queryForFirst();

        }catch(Exception e){

            log.error("",e);
        }

        return  p;

    }

    /**
     * Metodo para obtener la promocion de un producto por marca (familia)
     * @param marcaID   identificador de la marca del producto
     * @return      objeto de tipo Promocion
     */
    private Promocion hasPromocionMarca(int marcaID){

        // Matches any type 1 or 2 promotion with this brand, whatever its other fields; callers
        // pass -1 when the product's familiaId is 0.
        Promocion p = null;

        try{

            QueryBuilder<Promocion,Integer> query = getDBHelper().getPromocionDao().queryBuilder();
            Where<Promocion,Integer> where = query.where();

            List<Integer> tipos = new LinkedList<>(Arrays.asList(1, 2));
            where.and(where.in("tipo",tipos),where.eq("marcaID",marcaID));

            p = query.queryForFirst();

        }catch(Exception e){

            log.error("",e);

        }

        return p;
    }


    /**
     * Metodo para eliminar un producto de la actividad
     *
     * @param product_id identificador web del producto
     */
    public void deleteProduct(int product_id) {

        // Removes the first Detalle of the client whose producto matches, then the first gift line
        // of the product's own promotion. The finally block refreshes gift lines, totals and menu
        // even when getProduct returns null and the promotion step throws.
        try {

            QueryBuilder<Detalle, Integer> query = getDBHelper().getDetalleDao().queryBuilder();
            query.where().eq("producto", product_id).and().eq("cliente_id", client.getWebId());

            List<Detalle> detalles = query.query();

            if (detalles.size() > 0) {

                Detalle d = detalles.get(0);
                getDBHelper().getDetalleDao().delete(d);

            }

//          controlar promociones de producto
            ProductAuto p = getProduct(product_id);
            Promocion promo = hasPromocionProduct(p.getWebId());
            if(promo != null){

                // A promotion whose getProdIDEntrega is 0 delivers nothing, so there is no gift
                // line to remove.
                if(promo.getProdIDEntrega()!=0){
                    QueryBuilder<Detalle,Integer> query_entrega = getDBHelper().getDetalleDao().queryBuilder();
                    query_entrega.where().eq("producto",promo.getProdIDEntrega()).and().eq("cliente_id",client.getWebId()).and().eq("internet",10);

                    List<Detalle> det =  query_entrega.query();

                    if(det.size() > 0){

                        Detalle d = det.get(0);
                        getDBHelper().getDetalleDao().delete(d);
                    }
                }
            }

        } catch (Exception e) {
            log.error("",e);
        } finally {
            // Brand and category gift lines are recalculated here because the removed quantity may
            // take them below their threshold.
            updatePromotion();
            updateTotals();
            hideItem();
        }

    }

    /**
     * Metodo para actualizar los valors totales del pedido
     */
    private void updateTotals() {

        // Recomputes sub and tot from all details of the client and shows both rounded to two
        // decimals. IVA is the helper's rate, or 12 when it returns 0. A line whose product has
        // IVA adds price × (1 + rate/100) × quantity to the total and the tax part to totalIVA;
        // others add price × quantity. At 12, price 10 and 3 units give 33.6 total and 3.6 tax, so
        // sub 30.00 and tot 33.60.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<Detalle> details = new LinkedList<Detalle>();

        float iva = 12;
        if (getDBHelper().getIva() != 0) {

            iva = getDBHelper().getIva();
        }

        float precio_con_iva = 0;

        float totalIVA = 0;

        try {
            QueryBuilder<Detalle, Integer> query = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle, Integer> where = query.where();
            where.eq("cliente_id", client.getWebId());
            details = query.query();


            for (Detalle d : details) {

                ProductAuto product = getProduct(d.getProducto());
                FamiliaPrecios pr = hasDicount(product.getFamiliaId());

                // hasIva is read from the product, so a detail whose product is missing throws and
                // leaves the sums as far as they had got.
                if(product.hasIva()){
                    precio_con_iva = precio_con_iva + ((((iva / 100) * d.getPrecio()) + d.getPrecio()) * (d.getCantidad()));
                    totalIVA = totalIVA + (((iva / 100) * d.getPrecio()) * (d.getCantidad()));
                }else{
                    precio_con_iva = precio_con_iva + d.getPrecio()* (d.getCantidad());
                }
            }

            } catch(Exception e){

                log.error("",e);
            }

            // These run outside the try, so a failed query still sets sub and tot, to 0 when
            // nothing was summed.
            sub  = new BigDecimal(precio_con_iva - totalIVA);
            tot  = new BigDecimal(precio_con_iva);


            ((TextView) findViewById(R.id.txt_subtotal)).setText("" + sub.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            ((TextView) findViewById(R.id.txt_total)).setText("" + tot.setScale(2, BigDecimal.ROUND_HALF_EVEN));

        }



    /**
     * Metodo para verificar si existe un descuento por el codigo del producto
     *
     * @param product_id el identificador del producto
     * @return si tiene un descuento el objeto FamiliaPrecios con el identificador de producto y tipo de cliente, de lo contario null
     */
    private FamiliaPrecios hasDicountByProduct(int product_id) {

        // Product-level price rule: first FamiliaPrecios for the client's type and this product
        // id, or null, including on error.
        FamiliaPrecios precios = null;

        try {

            QueryBuilder<FamiliaPrecios, Integer> query = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios, Integer> where = query.where();
            where.eq("clienteTipoID", client.getTipoId());
            where.and().eq("productoID", product_id);
            precios = query.queryForFirst();

        } catch (Exception e) {
            log.error("",e);
            precios = null;
        }

        return precios;
    }

    /**
     * Metodo para verificar si un cliente tiene un descuento relacionado con la familia o marca de producto y tipo de cleinte
     *
     * @param family_id identificador de la familia
     * @return retorna el objeto FamiliaPreicios con el identificador de la familia y tipo de cliente, de lo contario retorna null
     */

    private FamiliaPrecios hasDicount(int family_id) {

        // Family-level price rule: first FamiliaPrecios for the client's type and this family id,
        // or null, including on error.
        FamiliaPrecios precios = null;

        try {
            QueryBuilder<FamiliaPrecios, Integer> query = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios, Integer> where_dicount = query.where();
            where_dicount.eq("clienteTipoID", client.getTipoId());
            where_dicount.and().eq("familiaID", family_id);
            precios = query.queryForFirst();

        } catch (Exception e) {
            log.error("",e);
            precios = null;
        }

        return precios;
    }


    /**
     * Metodo para consultar si un cliente tiene cobros relacionados
     *
     * @return cantidad de cobros del cliente
     */
    private int cantidadCobrosPorCliente() {

        // Counts every Cobros row of the client whatever its status; only the visibility of the
        // cobros menu item depends on it.
        int n_cobros = 0;

        try {

            QueryBuilder<Cobros, Integer> query = getDBHelper().getCobrosDao().queryBuilder();
            query.where().eq("cliente_id", client.getWebId());
            n_cobros = query.query().size();

        } catch (Exception e) {
            log.error("",e);
        }

        return n_cobros;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs after onCreate; the menu fields are stored here and hideItem applies the current
        // state, and until this point updateLocation cannot change the GPS icon.
        getMenuInflater().inflate(R.menu.menu_orderlist, menu);

        if (cantidadCobrosPorCliente() > 0) {
            menu.findItem(R.id.menu_cobros).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cobros).setVisible(false);
        }

        myMenu = menu;
        gps_menuitem = menu.findItem(R.id.menu_gps);

        hideItem();

        return true;
    }

    /**
     * Motive item: shown only for a client that is neither saved nor closed and has no Detalle
     * rows. Promotion item: shown only while gift lines exist, since hasNoDetailsPromotion returns
     * true when there are none.
     */
    private void hideItem() {

        if (myMenu != null) {

            if (!client.isSaved() && !client.isClosed()) {

                if (!verifyProducts()) {
                    myMenu.findItem(R.id.menu_motive).setVisible(true);
                } else {
                    myMenu.findItem(R.id.menu_motive).setVisible(false);
                }

            } else {
                myMenu.findItem(R.id.menu_motive).setVisible(false);
            }

//          se esconde las promociones si no hay para entregar

            if(hasNoDetailsPromotion()){
                myMenu.findItem(R.id.menu_promotion).setVisible(false);
            }else{
                myMenu.findItem(R.id.menu_promotion).setVisible(true);
            }

        }
    }

    /**
     * Metodo para verificar la existencia de promociones a entregar
     * @return  verdadero si no existe promociones a entregar, false si si existe
     */
    private boolean hasNoDetailsPromotion(){

        // Returns true when the client has no gift lines (internet 10), and also on a query error
        // because the list then stays empty.
        List<Detalle> details = new LinkedList<>();

        try{

            QueryBuilder<Detalle,Integer> query_promo = getDBHelper().getDetalleDao().queryBuilder();
            Where<Detalle,Integer> where_promo = query_promo.where();
            where_promo.eq("cliente_id",client.getWebId());
            where_promo.and().eq("internet",10);
            details = query_promo.query();

        }catch(Exception e){
            log.error("",e);
        }

        return details.size() == 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes through closeActivity like the back key; the dialogs below receive the
        // client's local id, not its webId.
        switch (item.getItemId()) {

            case android.R.id.home:

                closeActivity();
                return true;


            case R.id.menu_cobros:

                CobrosInfoDialog info_cobros = CobrosInfoDialog.newInstace(client.getId());
                info_cobros.show(getSupportFragmentManager(), "cobros_info_dialog");
                return true;

            // Reachable only while hideItem shows the item; the chosen motive comes back through
            // motiveNotSale.
            case R.id.menu_motive:

//              solicitar motivo

                motive_dialog = MotiveDialog.newInstace(client.getId());
                motive_dialog.show(getSupportFragmentManager(), "motive_dialog");
                return true;

            // Lists the gift lines; reachable only while hideItem shows the item.
            case R.id.menu_promotion:

//              mostrar dialogo con las promociones entregadas
                PromotionDialog promocionDialog =  PromotionDialog.newInstace(client.getId());
                promocionDialog.show(getSupportFragmentManager(),"promotion_dialog");

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {

        // Back does not finish directly; closeActivity decides whether confirmation is needed.
        closeActivity();

    }

    protected void closeActivity() {

        // Asks for confirmation when the client has details or is saved or closed, and
        // ConfirmDialog then calls confirm to save or cancel to discard. Otherwise it finishes
        // with RESULT_FIRST_USER, which the caller can tell apart from saved and cancelled
        // results.
        try {

            if (getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId()).size() > 0
                    || client.isSaved()
                    || client.isClosed()
                    ) {

                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "confirm_dialog");

            } else {
                setResult(RESULT_FIRST_USER);
                finish();
            }

        } catch (Exception e) {
            log.error("",e);
        }

    }

    /**
     * Metodo para verificar que un cliente tenga al menos un producto relacionado
     *
     * @return false si no tiene product relacionados, true en caso contrario
     */
    private boolean verifyProducts() {

        // Returns false only when the client has no Detalle rows; a query error counts as having
        // products.
        try {

            if (getDBHelper().getDetalleDao().queryForEq("cliente_id", client.getWebId()).size() == 0) {
                return false;
            }

        } catch (Exception e) {
            log.error("",e);
        }

        return true;
    }


    /**
     * Metodo para obtener un producto de autoventa por su identificador web
     *
     * @param id identificador web del producto
     * @return el producto, o null si no existe
     */
    private ProductAuto getProduct(int id) {

        // Looks up a ProductAuto by webId, not by local id, and returns the first match, or null
        // when none matches or the query fails.
        List<ProductAuto> details = new LinkedList<ProductAuto>();

        ProductAuto p = null;

        try {

            QueryBuilder<ProductAuto, Integer> query = getDBHelper().getProductAutoDao().queryBuilder();
            query.where().eq("webId", id);
            details = query.query();

            if (details.size() > 0) {
                p = details.get(0);

            }
        } catch (Exception e) {
            log.error("",e);

        }
        return p;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // An offset of 0 leaves both titles blank; any other offset shows the owner's name in the
        // collapsing toolbar.
        if (verticalOffset == 0) {
            setTitle("");
            collapsingToolbar.setTitle("");
        } else {
            collapsingToolbar.setTitle(client.getPropietario());
            setTitle("");
        }

    }

    /**
     * Lists products and edits their quantities in place: each row shows name, code, price, stock,
     * any discount and promotion, and its quantity field writes through the activity's
     * deleteProduct and addProduct. It reads the activity's database helper and state directly.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

        /**
         * Rows currently shown; refreshData replaces the whole list.
         */
        private List<ProductAuto> pds;
        /**
         * Client given at construction; inside the adapter getProductQuantity and hasDicount read
         * webId and type from this field rather than the activity's.
         */
        private Client client;

        public ProductListAdapter(List<ProductAuto> pds, Client client_internal) {
            this.client = client_internal;
            this.pds = pds;
        }

//      método para el control del filtro para la interfaz

        public void refreshData(List<ProductAuto> pds) {
            // Copies into a new list so the adapter does not share the caller's list, then redraws
            // every row.
            this.pds = new LinkedList<>();
            this.pds.addAll(pds);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_orderauto_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

//          product auto view holder

            final ProductAuto p = pds.get(position);

            holder.txtProductName.setText(p.getNombre());
            holder.txtProductCode.setText(p.getCodigo());
            holder.txtProductPrice.setText("" + p.getImporte());
            holder.txt_product_stock.setText("" + p.getStock());

            // Quantity already ordered for this product, taken from the first matching Detalle; an
            // empty field means none.
            int cantidad = getProductQuantity(p.getWebId());

            if (cantidad > 0) {
                holder.ed_txtProductQuantity.setText("" + cantidad);
            } else {
                holder.ed_txtProductQuantity.setText("");
            }

            // The watcher captures this holder and position, and reads the product again from pds
            // at that position when the text changes.
            holder.ed_txtProductQuantity.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Marks a change for afterTextChanged; the flag is a field of the activity
                    // shared by all rows.
                    isOnTextChanged = true;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // The flag is cleared first, so the setText("") made when addProduct fails
                    // runs its own cycle and, with the field still focused, takes the empty-text
                    // deletion path.
                    if (isOnTextChanged) {

                        isOnTextChanged = false;

                        try {

                            // Only edits in the focused field count, so text set while binding
                            // does not add or delete lines.
                            if (getCurrentFocus() == holder.ed_txtProductQuantity) {

                                // Empty text removes the product's line and puts the stored stock
                                // back in the label.
                                if (s.toString().trim().equals("")) {

                                    ProductAuto producto = ProductListAdapter.this.pds.get(position);
                                    deleteProduct(producto.getWebId());
                                    holder.txt_product_stock.setText("" + producto.getStock());

                                } else {
                                    // parseInt throws on text that is not an integer; the catch
                                    // below only logs it and the stored lines stay as they were.
                                    // Zero or negative quantities remove the line like empty text.
                                    if (Integer.parseInt(s.toString()) <= 0) {

                                        ProductAuto producto = ProductListAdapter.this.pds.get(position);
                                        deleteProduct(producto.getWebId());
                                        holder.txt_product_stock.setText("" + producto.getStock());

                                    } else {

                                        ProductAuto producto = ProductListAdapter.this.pds.get(position);
                                        // A new quantity replaces the old line: the existing
                                        // Detalle and its product gift line are removed first,
                                        // then addProduct creates a line for the full new
                                        // quantity.
                                        deleteProduct(producto.getWebId());

                                        boolean result = addProduct(producto.getId(), producto.getWebId(), Integer.parseInt(s.toString()), producto.getImporte());

                                        // A rejected quantity (above stock, unknown product or an
                                        // error) clears the field.
                                        if (!result) {
                                            holder.ed_txtProductQuantity.setText("");
                                        } else {

                                            // The label previews stock after this order, e.g.
                                            // stock 12 with 5 typed shows 7; stored stock only
                                            // drops in saveData.
                                            int final_stock = producto.getStock() - Integer.parseInt(s.toString());
                                            if (final_stock >= 0) {
                                                holder.txt_product_stock.setText("" + final_stock);
                                            } else {
                                                holder.txt_product_stock.setText("" + producto.getStock());
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            log.error("",e);
                        }

                    }

                }
            });

            // The image is kept as bytes on the product and decoded on every bind; without one a
            // placeholder icon is shown.
            if (p.getImagen() != null) {
                holder.imgProduct.setImageBitmap(BitmapFactory.decodeByteArray(p.getImagen(), 0, p.getImagen().length));
                holder.imgProduct.setVisibility(View.VISIBLE);
            } else {
                holder.imgProduct.setImageResource(R.drawable.ic_empty_product);
                holder.imgProduct.setVisibility(View.VISIBLE);
            }

            // Numbers use a comma for decimals and a dot for grouping with two decimals, so 1234.5
            // shows as 1.234,50.
            Locale locale = new Locale("es", "EC");
            DecimalFormatSymbols germanySymbol = new DecimalFormatSymbols(locale);
            germanySymbol.setDecimalSeparator(',');
            germanySymbol.setGroupingSeparator('.');
            DecimalFormat decim = new DecimalFormat("#,###,##0.00", germanySymbol);

            // Same discount order as addProduct: the product rule for the client's type, else the
            // family rule; the family lookup here resolves to the adapter's own hasDicount.
            FamiliaPrecios fp = hasDicountByProduct(p.getWebId());

            if (fp != null) {

                holder.linearDiscount.setVisibility(View.VISIBLE);
                holder.txt_product_discount.setText(decim.format(fp.getDescuento())+" %");

            } else {


                fp = hasDicount(p.getFamiliaId());
                if (fp != null) {

                    holder.linearDiscount.setVisibility(View.VISIBLE);
                    holder.txt_product_discount.setText(decim.format(fp.getDescuento())+" %");
                } else {
                    holder.linearDiscount.setVisibility(View.GONE);
                }

            }

//          mostrar la promocion del producto, de su categoria o de su marca

            Promocion promoProducto = hasPromocionProduct(p.getWebId());
            // Promotion text follows addProduct's order of product, category then brand, with ids
            // of 0 replaced by -1, so the label describes the rule addProduct applies.
            Promocion promoCategoria = hasPromocionCategory(p != null ? p.getCategoriaID() != 0 ? p.getCategoriaID() : -1 : -1);
            Promocion promoMarca = hasPromocionMarca(p != null ? p.getFamiliaId() != 0 ? p.getFamiliaId() : -1 : -1);
            if (promoProducto != null) {

                holder.txtProductPromotion.setVisibility(View.VISIBLE);
                // Type 2 texts state a unit threshold and other types a money value; when the gift
                // is the product itself its name is left out.
                if (promoProducto.getTipo() == 2) {

                    if (promoProducto.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("1. PROMOCION: " + decim.format(promoProducto.getPorcentajeDesc()) +
                                " % A PARTIR DE " + promoProducto.getCantidad() + " UNIDADES");

                    } else {
                        if (p.getWebId() == promoProducto.getProdIDEntrega()) {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoProducto.getCantidad() +
                                    " PRODUCTOS RECIBE " + promoProducto.getCantidadEntrega() + " GRATIS");

                        } else {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoProducto.getCantidad() +
                                    " PRODUCTOS RECIBE (" + promoProducto.getCantidadEntrega() + ") " + promoProducto.getNombreProductoEntrega() + " GRATIS");
                        }

                    }
                } else { // si el tipo no es 2

                    // si se entrega un porcentaje de descuento
                    if (promoProducto.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("1) PROMOCION: " + decim.format(promoProducto.getPorcentajeDesc()) +
                                " % A PARTIR DE " + decim.format(promoProducto.getValorVenta()) + " UNIDADES");

                    } else {

                        if (p.getWebId() == promoProducto.getProdIDEntrega()) {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoProducto.getValorVenta()) +
                                    " EN PRODUCTO RECIBE " + promoProducto.getCantidadEntrega() + " GRATIS");

                        } else {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoProducto.getValorVenta()) +
                                    " EN PRODUCTO RECIBE (" + promoProducto.getCantidadEntrega() + ") "
                                    + promoProducto.getNombreProductoEntrega() + " GRATIS");
                        }
                    }
                }
            } else if (promoCategoria != null) {

                holder.txtProductPromotion.setVisibility(View.VISIBLE);

                if (promoCategoria.getTipo() == 2) {

                    if (promoCategoria.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("2. PROMOCION: " + decim.format(promoCategoria.getPorcentajeDesc()) +
                                " % A PARTIR DE " + promoCategoria.getCantidad() + " UNIDADES");

                    } else {
                        if (p.getWebId() == promoCategoria.getProdIDEntrega()) {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoCategoria.getCantidad() +
                                    " PRODUCTOS RECIBE " + promoCategoria.getCantidadEntrega() + " GRATIS");
                        } else {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoCategoria.getCantidad() +
                                    " PRODUCTOS RECIBE (" + promoCategoria.getCantidadEntrega() + ") "
                                    + promoCategoria.getNombreProductoEntrega() + " GRATIS");
                        }

                    }
                } else {

                    if (promoCategoria.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("2) PROMOCION: " + decim.format(promoCategoria.getPorcentajeDesc()) +
                                " % A PARTIR DE " + decim.format(promoCategoria.getValorVenta()) + " UNIDADES");
                    } else {
                        if (p.getWebId() == promoCategoria.getProdIDEntrega()) {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoCategoria.getValorVenta()) +
                                    " EN PRODUCTO RECIBE " + promoCategoria.getCantidadEntrega() + " GRATIS");
                        } else {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoCategoria.getValorVenta()) +
                                    " EN PRODUCTO RECIBE (" + promoCategoria.getCantidadEntrega() + ") "
                                    + promoCategoria.getNombreProductoEntrega()+ " GRATIS");
                        }
                    }
                }
            } else if (promoMarca != null) {

                holder.txtProductPromotion.setVisibility(View.VISIBLE);
                if (promoMarca.getTipo() == 2) {

                    if (promoMarca.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("3. PROMOCION: " + decim.format(promoMarca.getPorcentajeDesc()) +
                                " % A PARTIR DE " + promoMarca.getCantidad() + " UNIDADES");
                    } else {

                        if (p.getWebId() == promoMarca.getProdIDEntrega()) {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoMarca.getCantidad() +
                                    " PRODUCTOS RECIBE " + promoMarca.getCantidadEntrega() + " GRATIS");

                        } else {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE CADA " + promoMarca.getCantidad() +
                                    " PRODUCTOS RECIBE (" + promoMarca.getCantidadEntrega() + ") "
                                    + promoMarca.getNombreProductoEntrega() + " GRATIS");
                        }
                    }
                } else {

                    if (promoMarca.getPorcentajeDesc() != 0) {

                        holder.txtProductPromotion.setText("3). PROMOCION: " + decim.format(promoMarca.getPorcentajeDesc()) +
                                " % A PARTIR DE " + decim.format(promoMarca.getValorVenta()) + " UNIDADES");

                    } else {

                        if (p.getWebId() == promoMarca.getProdIDEntrega()) {

                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoMarca.getValorVenta()) +
                                    " EN PRODUCTO RECIBE " + promoMarca.getCantidadEntrega() + " GRATIS");

                        } else {
                            holder.txtProductPromotion.setText("POR LA COMPRA DE $" + decim.format(promoMarca.getValorVenta()) +
                                    " EN PRODUCTO RECIBE (" + promoMarca.getCantidadEntrega() + ") "
                                    + promoMarca.getNombreProductoEntrega() + " GRATIS");
                        }
                    }
                }
            } else {
                // Without any promotion the label is hidden.
                holder.txtProductPromotion.setVisibility(View.GONE);
            }

            // bind sets the same name, code, price and stock texts again and keeps the product on
            // the holder.
            holder.bind(p);
            holder.position = position;

        }

        /**
         * Quantity of the first Detalle for this product and the adapter's client, or 0 when none
         * exists or the query fails.
         */
        private int getProductQuantity(int product_id) {

            int result = 0;
            Detalle detalle = null;

            try {

                QueryBuilder<Detalle, Integer> query = getDBHelper().getDetalleDao().queryBuilder();
                query.where().eq("producto", product_id).and().eq("cliente_id", client.getWebId());

                List<Detalle> details = query.query();

                if (details.size() > 0) {
                    detalle = details.get(0);
                }

            } catch (Exception e) {
                log.error("",e);
            }

            return detalle != null ? detalle.getCantidad() : result;
        }

        /**
         * Adds cantidad to the stored stock of the product with this webId, so a negative value
         * subtracts; no lower bound is applied.
         */
        private void updateQuantity(int product_id, int cantidad) {

            try {

                QueryBuilder<ProductAuto, Integer> query = getDBHelper().getProductAutoDao().queryBuilder();
                query.where().eq("webId", product_id);
                List<ProductAuto> pa = query.query();

                ProductAuto producto = null;

                if (pa.size() > 0) {

                    producto = pa.get(0);
                }

                if (producto != null) {

                    int final_quantity = producto.getStock() + cantidad;
                    producto.setStock(final_quantity);
                    getDBHelper().getProductAutoDao().update(producto);
                }

            } catch (Exception e) {
                log.error("",e);
            }

        }

        /**
         * Same query as the activity's hasDicount; calls made inside the adapter resolve to this
         * copy, which reads the adapter's client.
         */
        private FamiliaPrecios hasDicount(int family_id) {

            FamiliaPrecios precios = null;

            try {

                QueryBuilder<FamiliaPrecios, Integer> query = getDBHelper().getFamiliaPreciosDao().queryBuilder();
                Where<FamiliaPrecios, Integer> where_dicount = query.where();
                where_dicount.eq("clienteTipoID", client.getTipoId());
                where_dicount.and().eq("familiaID", family_id);
                precios = query.queryForFirst();

            } catch (Exception e) {
                log.error("",e);
                precios = null;
            }

            return precios;
        }


        @Override
        public int getItemCount() {
            return pds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView hands a recycled holder only to
            // the same position index.
            return position;
        }

        /**
         * Holds the row views; clicks on the container do nothing and long clicks are consumed.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public CardView _view;

            /**
             * Position of the last bind, set by onBindViewHolder.
             */
            public int position;
            public TextView txtProductName;
            public TextView txtProductCode;
            public TextView txtProductPrice;
            public TextView txtProductPromotion;
            public TextView txt_product_stock;
            public TextView txt_product_discount;
            public EditText ed_txtProductQuantity;
            public LinearLayout linearDiscount;
            public ImageView imgProduct;

            public ProductAuto productAuto;


            public ViewHolder(View v) {

                super(v);

                txtProductName = (TextView) v.findViewById(R.id.txtProductName);
                txtProductCode = (TextView) v.findViewById(R.id.txtProductCode);
                txtProductPrice = (TextView) v.findViewById(R.id.txtProductPrice);
                txt_product_stock = (TextView) v.findViewById(R.id.txt_product_stock);
                txt_product_discount = (TextView) v.findViewById(R.id.txt_product_discount);
                txtProductPromotion = (TextView) v.findViewById(R.id.txtProductPromotion);
                ed_txtProductQuantity = (EditText) v.findViewById(R.id.ed_txtProductQuantity);
                linearDiscount = (LinearLayout) v.findViewById(R.id.linearDiscount);
                imgProduct = (ImageView) v.findViewById(R.id.imgProduct);

                // Listeners go on the inner container, while the root view itself is cast to
                // CardView, so the row layout must have a CardView as its root.
                v.findViewById(R.id.layout_orderlist_container).setOnClickListener(this);
                v.findViewById(R.id.layout_orderlist_container).setOnLongClickListener(this);
                _view = (CardView) v;

            }

            public void bind(ProductAuto productAuto) {

                this.txtProductName.setText(productAuto.getNombre());
                this.txtProductCode.setText(productAuto.getCodigo());
                this.txtProductPrice.setText("" + productAuto.getImporte());
                this.txt_product_stock.setText("" + productAuto.getStock());
                this.productAuto = productAuto;

            }

            @Override
            public void onClick(View v) {

            }

            @Override
            public boolean onLongClick(View v) {

                // Returning true consumes the long click so no other handler receives it.
                return true;
            }
        }
    }
}

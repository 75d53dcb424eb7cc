/*
 * Shows and edits one client's return (devolution) lines and then stores a header row for them.
 * onCreate loads the client from the intent's "ID" extra, lists its DevolucionDetalle rows whose
 * movil_status is 0, and shows their count and tax-inclusive total. DevolutionDialog callbacks add
 * or change rows, and a long-press popup deletes or changes a row. Each edit re-queries the list
 * and totals. Saving checks for a location fix (when the database's GPS flag is on) and for at
 * least one row, then writes a DevolucionMaestro row. Leaving with rows, or for a saved or closed
 * client, asks through ConfirmDialog whether to save or to delete everything.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DevolucionDetalle;
import net.lanvivik.tropicalimentos.data.DevolucionMaestro;
import net.lanvivik.tropicalimentos.data.FamiliaPrecios;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.dialogs.ConfirmDialog;
import net.lanvivik.tropicalimentos.dialogs.DevolutionDialog;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

/**
 * The activity is its own listener for the row popup menu, the product dialog and the
 * leave-confirmation dialog, so all three route back into the methods below.
 */
public class DevolutionActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener, DevolutionDialog.DevolutionProductListener, ConfirmDialog.ConfirmListener {

    /**
     * The adapter is kept as the base type and cast to DevolutionListAdapter wherever refreshData
     * is needed after an edit.
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public static final int DEVOLUTION_REQUEST = 561;
    private final Logger log = Logger.getLogger(DevolutionActivity.class.getSimpleName());
    /**
     * Set by loadClient. Every query, insert and delete here filters on its web id, so it must be
     * loaded before the list or totals are built.
     */
    private Client client;

    /**
     * Latest fix passed to updateLocation. It stays null until a provider reports, and
     * checkGPSLocations blocks saving while it is null and GPS is required.
     */
    private Location location;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private static final boolean GPS_REQUIRED = true;


    /**
     * Id of the row last long-pressed, written by showDetailInfo and read by onMenuItemClick when
     * the popup choice arrives.
     */
    private int selected_detail_id;
    /**
     * Captured in onCreateOptionsMenu. It stays null until the menu exists, so location fixes that
     * arrive earlier change no icon.
     */
    private MenuItem gps_menuitem;
    /**
     * The dialog last opened for adding or changing a row; addProductDevolution dismisses it, so
     * it must have been shown first.
     */
    private DevolutionDialog dialog;

    /**
     * Written by updateTotals each time it runs: tot is the tax-inclusive total and sub is that
     * total minus the computed IVA.
     */
    private BigDecimal tot = null;
    private BigDecimal sub = null;

    /**
     * Builds the screen in a fixed order: toolbar, client header, row list, save button, totals,
     * then GPS updates only if the database flag asks for them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devolution);

        //**************** default settings***********
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_devolution);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString(R.string.txt_devolution));

        //*****************************client information**************************


        loadClient();


        //**************************list of devolution detail*******************************
        try {
            // Runs after loadClient because getDetalleDevolucion filters on the client's web id.
            // Any failure here is only logged, leaving the list without an adapter.
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_product_devolution);

            // Tells the RecyclerView its own size does not change with the adapter's contents, so
            // item changes need no relayout of the list itself.
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            List<DevolucionDetalle> data = getDetalleDevolucion();

            mAdapter = new DevolutionListAdapter(data);
            mRecyclerView.setAdapter(mAdapter);


        } catch (Exception e) {
            log.error("", e);
        }
        //**************************button save data*****************************************
        FloatingActionButton btn_save = (FloatingActionButton) findViewById(R.id.btn_save_data_devolution);
        // Saving goes straight to saveData, which stays on screen with a message when the GPS or
        // product checks fail.
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        updateTotals();
        // Location is only requested when the stored GPS flag is on, which matches the condition
        // checkGPSLocations enforces before saving.
        if(getDBHelper().getGps())
            requestGPSLocation();
    }

    /**
     * Returns the client's rows with movil_status 0. On any query error it returns an empty list,
     * so the adapter always gets a non-null list.
     */
    private List<DevolucionDetalle> getDetalleDevolucion() {
        List<DevolucionDetalle> list = new LinkedList<DevolucionDetalle>();
        try {
            QueryBuilder<DevolucionDetalle, Integer> queryBuilder = getDBHelper().getDevolucionDetalleDao().queryBuilder();
            Where<DevolucionDetalle, Integer> where = queryBuilder.where();
            where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            list = queryBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return list;
    }

    /**
     * Recomputes the row-count label and the total label from the database, not from the adapter,
     * so it must be called after each insert, update or delete.
     */
    private void updateTotals() {
        float total_devolucion = 0;
        float total_iva = 0;
        List<DevolucionDetalle> list = new LinkedList<DevolucionDetalle>();
        try {
            QueryBuilder<DevolucionDetalle, Integer> queryBuilder = getDBHelper().getDevolucionDetalleDao().queryBuilder();
            Where<DevolucionDetalle, Integer> where = queryBuilder.where();
            where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            list = queryBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        ((TextView) findViewById(R.id.txt_total_product)).setText(list.size() + "");
        // The count list is discarded; the loop below runs its own fresh query.
        list = new LinkedList<DevolucionDetalle>();
        float iva = 0;
        iva = getDBHelper().getIva();
        // A stored IVA of 0 falls back to 12, used as a percentage below.
        iva = iva != 0 ? getDBHelper().getIva() : 12f;
        try {
            // Like the count above, the total covers only the unsent detail rows of the client.
            QueryBuilder<DevolucionDetalle, Integer> queryBuilder = getDBHelper().getDevolucionDetalleDao().queryBuilder();
            Where<DevolucionDetalle, Integer> where = queryBuilder.where();
            where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            List<DevolucionDetalle> devoluciondetalle_list = queryBuilder.query();

            for (DevolucionDetalle devoluciondetalle : devoluciondetalle_list) {
                // getProduct returns null when no product has this WEBID; such a row is counted
                // without IVA.
                Product product = getProduct(devoluciondetalle.getProducto());
                if (product != null && product.hasIva()) {
                    // Example: price 10, IVA 12, quantity 3 gives value_iva 1.2, rounded unit
                    // price 11.2000, adds 33.6 to the total and 3.6 to the IVA.
                    float value_iva = devoluciondetalle.getPrecio() * (iva / 100);
                    // unit price with tax, rounded to 4 decimals before applying the quantity
                    BigDecimal price = new BigDecimal(devoluciondetalle.getPrecio() + value_iva);
                    price = price.setScale(4, BigDecimal.ROUND_HALF_UP);
                    total_devolucion += price.floatValue() * devoluciondetalle.getCantidad();

                    // IVA is taken from the unrounded price, while the total uses the 4-decimal
                    // rounded one, so the two can differ slightly in the last places.
                    total_iva += (devoluciondetalle.getPrecio() * (iva / 100)) * devoluciondetalle.getCantidad();
                } else {
                    total_devolucion += devoluciondetalle.getPrecio() * devoluciondetalle.getCantidad();
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // With the example above, sub is 33.6 - 3.6 = 30.0. The label shows only tot, rounded
        // half-up to 2 decimals, here "33.60".
        this.sub = new BigDecimal(total_devolucion - total_iva);
        this.tot = new BigDecimal(total_devolucion);

        ((TextView) findViewById(R.id.txt_total_devolution)).setText(this.tot.setScale(2, BigDecimal.ROUND_HALF_UP)+"");
    }

    /**
     * Looks up a product by WEBID and returns the first match, or null when there is none or the
     * query fails.
     */
    private Product getProduct(int product_id) {
        List<Product> list = new LinkedList<Product>();
        Product prod = null;
        try {

            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();
            Where<Product, Integer> where = queryBuilder.where();
            where.eq("WEBID", product_id);
            list = queryBuilder.query();
            if (list.size() > 0) {
                prod = list.get(0);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return prod;
    }

    /**
     * Registers one listener on both the GPS and network providers. Any error, including a
     * security error from the manager, is caught and logged.
     */
    private void requestGPSLocation() {
        try {
            Toast.makeText(this, "buscando GPS", Toast.LENGTH_SHORT).show();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only onLocationChanged acts; provider status and enable/disable events are ignored,
            // so a disabled provider leaves the last fix in place.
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
            // either location permission is granted, and with neither only an error is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    log.error("No hay permiso para acceder al servicio de GPS");
                } else {
                    // The arguments are a minimum of 10 ms and 10 metres between updates. Both
                    // providers feed the same listener, so whichever reports last sets location.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10,10,locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10,10,locationListener);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10,10,locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10,10,locationListener);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Also reachable from outside as a public method. A null location switches the menu icon to
     * "off" rather than clearing any check.
     */
    public void updateLocation(Location location) {
        this.location = location;
        if (gps_menuitem != null)
            if (location == null)
                gps_menuitem.setIcon(R.drawable.ic_action_location_off);
            else
                gps_menuitem.setIcon(R.drawable.ic_action_location_found);
    }

    /**
     * Reads the client by primary key from the intent's "ID" extra, defaulting to 0, and fills the
     * header. If no client is found, the header is left as laid out.
     */
    private void loadClient() {
        try {
            client = getDBHelper().getClientDao().queryForId(getIntent().getIntExtra("ID", 0));
            if (client != null) {
                ((TextView) findViewById(R.id.txt_devolution_name)).setText(client.getPropietario().toUpperCase());
                ((TextView) findViewById(R.id.txt_devolution_local)).setText(client.getLocal().toUpperCase());
                // The RUC line is shown only when TextHelper reports data, so the layout collapses
                // for clients without one.
                if (!TextHelper.isEmptyData(client.getRuc())) {
                    ((TextView) findViewById(R.id.txt_devolution_ruc)).setText(client.getRuc());
                    ((TextView) findViewById(R.id.txt_devolution_ruc)).setVisibility(View.VISIBLE);
                } else
                    ((TextView) findViewById(R.id.txt_devolution_ruc)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Stores a single header row for the client's current rows, then marks the client, returns
     * RESULT_OK, stops location updates and closes.
     */
    private void saveData() {
        try {
            if (checkGPSLocations() && checkHaveProducts()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<DevolucionMaestro> list = new LinkedList<DevolucionMaestro>();
                QueryBuilder<DevolucionMaestro, Integer> queryBuilder = getDBHelper().getDevolucionMaestroDao().queryBuilder();
                Where<DevolucionMaestro, Integer> where = queryBuilder.where();
                where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
                list = queryBuilder.query();
                boolean isGPSRequired = getDBHelper().getGps();
                // Coordinates stay 0 when GPS is not required. When it is required,
                // checkGPSLocations has already ensured location is non-null.
                float latitude = 0, longitude = 0;
                if (isGPSRequired) {
                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();
                }
                // Either branch ends with exactly one header row with movil_status 0 for the
                // client: an existing one is deleted and recreated with the new timestamp and
                // coordinates.
                if (list.size() == 0) {
                    getDBHelper().getDevolucionMaestroDao().create(
                            new DevolucionMaestro(client.getWebId(), sdf.format(new Date()),
                                    latitude, longitude, 0));
                } else {
                    DeleteBuilder<DevolucionMaestro, Integer> delete = getDBHelper().getDevolucionMaestroDao().deleteBuilder();
                    Where<DevolucionMaestro, Integer> w = delete.where();
                    w.eq("cliente_id", client.getWebId());
                    w.and().eq("movil_status", 0);
                    delete.delete();
                    getDBHelper().getDevolucionMaestroDao().create(
                            new DevolucionMaestro(client.getWebId(), sdf.format(new Date()),
                                    latitude, longitude, 0));
                }
                // The client's movil status is changed to 3 and saved before the result is set, so
                // the caller sees the updated client.
                client.setMovilStatus(3);
                getDBHelper().getClientDao().update(client);
                setResult(RESULT_OK);
                removeLocationListener();
                finish();
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Shows an error and returns false when the client has no rows with movil_status 0. A query
     * failure is only logged and counts as true.
     */
    private boolean checkHaveProducts() {
        try {
            List<DevolucionDetalle> list = new LinkedList<DevolucionDetalle>();
            QueryBuilder<DevolucionDetalle, Integer> queryBuilder = getDBHelper().getDevolucionDetalleDao().queryBuilder();
            Where<DevolucionDetalle, Integer> where = queryBuilder.where();
            where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            list = queryBuilder.query();
            if (list.size() == 0) {
                showMessage(1, getString(R.string.error_product_empty_title), getString(R.string.error_product_empty));
                return false;
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return true;

    }

    /**
     * Fails, with a message, only when the GPS flag is on and no fix has arrived yet; with the
     * flag off it always passes.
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
     * Removes the updates of requestGPSLocation whatever the permissions now are.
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
     * Keeps the GPS item so updateLocation can swap its icon as fixes arrive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_devolution, menu);
        gps_menuitem = menu.findItem(R.id.menu_gps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_add_product:
                // Id 0 with change false makes the dialog callback create a new row instead of
                // editing one.
                dialog = DevolutionDialog.newInstace(0, false);
                dialog.show(getSupportFragmentManager(), "devolution_dialog");
                return true;
            // The toolbar's up arrow goes through the same leave logic as the back button.
            case android.R.id.home:
                closeActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never finishes directly; closeActivity decides between the confirmation dialog and a
     * plain exit.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Asks for confirmation when there are rows with movil_status 0 or the client is saved or
     * closed. Otherwise it finishes with RESULT_FIRST_USER and touches nothing.
     */
    protected void closeActivity() {
        try {
            List<DevolucionDetalle> list = new LinkedList<DevolucionDetalle>();
            QueryBuilder<DevolucionDetalle, Integer> queryBuilder = getDBHelper().getDevolucionDetalleDao().queryBuilder();
            Where<DevolucionDetalle, Integer> where = queryBuilder.where();
            where.eq("cliente_id", client.getWebId()).and().eq("movil_status", 0);
            list = queryBuilder.query();
            if (list.size() > 0 || client.isSaved() || client.isClosed()) {
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "confirm_dialog");
            } else {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Runs the same checks saveData repeats, so a failing check keeps the screen open with its
     * message instead of finishing.
     */
    @Override
    public void confirm() {
        if (checkGPSLocations() && checkHaveProducts()) {
            saveData();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Deletes all of the client's detail and header rows with movil_status 0 and resets its movil
     * status to 0. The finally block closes the screen even if a delete fails.
     */
    @Override
    public void cancel() {
        try {

            DeleteBuilder<DevolucionDetalle, Integer> deleted = getDBHelper().getDevolucionDetalleDao().deleteBuilder();
            Where<DevolucionDetalle, Integer> w = deleted.where();
            w.eq("cliente_id", client.getWebId());
            w.and().eq("movil_status", 0);
            deleted.delete();

            DeleteBuilder<DevolucionMaestro, Integer> deleteBuilder = getDBHelper().getDevolucionMaestroDao().deleteBuilder();
            Where<DevolucionMaestro, Integer> w2 = deleteBuilder.where();
            w2.eq("cliente_id", client.getWebId());
            w2.and().eq("movil_status", 0);
            deleteBuilder.delete();

            client.setMovilStatus(0);
            getDBHelper().getClientDao().update(client);
        } catch (Exception e) {
            log.error("", e);
        } finally {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Records which row was pressed before the popup opens, because the popup callback only
     * receives the menu item.
     */
    private void showDetailInfo(DevolucionDetalle detalle, View v) {
        selected_detail_id = detalle.getId();
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.menu_detail_info);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Both actions act on selected_detail_id. "Change" reopens the dialog in edit mode for that
     * row rather than creating a new one.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_delete:
                deleteDevolutionDetail(selected_detail_id);
                return true;
            case R.id.menu_action_change:
                dialog = DevolutionDialog.newInstace(selected_detail_id, true);
                dialog.show(getSupportFragmentManager(), "devolution_dialog");
                return true;
            default:
                return false;
        }
    }

    /**
     * Deletes by primary key, then reloads the list and totals from the database so both reflect
     * the removal.
     */
    private void deleteDevolutionDetail(int detail_id) {
        try {
            DeleteBuilder<DevolucionDetalle, Integer> builder = getDBHelper().getDevolucionDetalleDao().deleteBuilder();
            Where<DevolucionDetalle, Integer> where = builder.where();
            where.eq("id", detail_id);

            builder.delete();
            ((DevolutionListAdapter) mAdapter).refreshData(getDetalleDevolucion());
            updateTotals();


        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * With change true, only the replacement product and quantity of the existing row are updated,
     * and price is not used. Otherwise a new row is created for the client with the current
     * timestamp.
     */
    @Override
    public void addProductDevolution(int product_id, int quantity, float price, int devolutionID, boolean change) {
        try {
            if (change) {
                DevolucionDetalle devolucionDetalle = getDBHelper().getDevolucionDetalleDao().queryForId(devolutionID);
                if (devolucionDetalle != null) {
                    devolucionDetalle.setProductoCambio(product_id);
                    devolucionDetalle.setCantidadCambio(quantity);
                    getDBHelper().getDevolucionDetalleDao().update(devolucionDetalle);
                }
            } else {
                //********************************se verifica si el precio de venta llega con descuento**************************
                Product product = getProduct(product_id);
                // The price is reduced when a price family exists for both the client's type and
                // the product's family.
                FamiliaPrecios familiaPrecios = hasDicount(product.getFamiliaId());
                if (familiaPrecios != null) {
                    // Example: price 10 with a 5 percent discount gives 10 - 0.5 = 9.5, stored as
                    // 9.5000 after rounding half-up to 4 decimals.
                    float descuento = price - (price * (familiaPrecios.getDescuento() / 100));
                    BigDecimal bigDecimal = new BigDecimal(descuento);
                    bigDecimal = bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP);
                    price = bigDecimal.floatValue();
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                getDBHelper().getDevolucionDetalleDao().create(new DevolucionDetalle(client.getWebId(), product_id, quantity, 0, sdf.format(new Date()), price, 0, 0));
            }
        } catch (Exception e) {
            log.error("", e);
        }
        // Runs after the try block even when the insert or update failed, so the dialog always
        // closes and the list is reloaded.
        dialog.dismiss();
        ((DevolutionListAdapter) mAdapter).refreshData(getDetalleDevolucion());
        updateTotals();
    }

    /**
     * Returns the first price family matching the client's type id and the given family id, or
     * null when none matches or the query fails.
     */
    private FamiliaPrecios hasDicount(int family_product) {
        FamiliaPrecios familiaPrecios = null;
        try {
            QueryBuilder<FamiliaPrecios, Integer> queryBuilder = getDBHelper().getFamiliaPreciosDao().queryBuilder();
            Where<FamiliaPrecios, Integer> where = queryBuilder.where();
            where.eq("clienteTipoID", client.getTipoId());
            where.and().eq("familiaID", family_product);
            familiaPrecios = queryBuilder.queryForFirst();
        } catch (Exception e) {
            log.error("", e);
        }
        return familiaPrecios;
    }

    /**
     * Holds a list that refreshData replaces wholesale; each bind also runs its own product and
     * price-family queries against the database.
     */
    public class DevolutionListAdapter extends RecyclerView.Adapter<DevolutionListAdapter.ViewHolder> {

        private List<DevolucionDetalle> dts;

        public DevolutionListAdapter(List<DevolucionDetalle> data_set) {
            dts = data_set;
        }

        /**
         * notifyDataSetChanged rebinds every visible row, which also re-runs their product and
         * discount lookups.
         */
        public void refreshData(List<DevolucionDetalle> data) {
            dts = data;
            notifyDataSetChanged();
        }

        @Override
        public DevolutionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.devolution_item, parent, false);
            DevolutionListAdapter.ViewHolder vh = new DevolutionListAdapter.ViewHolder(v);


            return vh;
        }

        /**
         * Fills one card from its row: the product name, quantity and stored price, an IVA marker,
         * a discount percentage when a price family applies, and a replacement section when a
         * change product is set.
         */
        @Override
        public void onBindViewHolder(DevolutionListAdapter.ViewHolder holder, int position) {
            // - get element from your data set at this position
            // - replace the contents of the view with that element

            DecimalFormat df = null;
            // The pattern groups thousands with '.' and uses ',' for decimals, so 1234.5 shows as
            // "1.234,50".
            Locale loc = new Locale("es", "EC");
            DecimalFormatSymbols simbolo = new DecimalFormatSymbols(loc);
            simbolo.setDecimalSeparator(',');
            simbolo.setGroupingSeparator('.');
            String nro_formato = "#,###,##0.00";
            df = new DecimalFormat(nro_formato, simbolo);
            DevolucionDetalle data = dts.get(position);
            Product product = getProduct(data.getProducto());
            holder.txt_devolution_product.setText(product != null ? product.getNombre() : "");
            holder.txt_devolution_quantity.setText(data.getCantidad() + "");
            // The stored price is shown as is, after any family discount but without IVA, unlike
            // the total label.
            holder.txt_devolution_price.setText(df.format(data.getPrecio()) + "");
            // product is null when the WEBID is not found; the row then shows no IVA or discount.
            if (product != null && product.hasIva()) {
                holder.txt_product_iva.setVisibility(View.VISIBLE);
            } else
                holder.txt_product_iva.setVisibility(View.GONE);

            // The discount lookup is skipped when the product is missing, which also hides the
            // discount area.
            FamiliaPrecios familiaPrecios = (product != null) ? hasDicount(product.getFamiliaId()) : null;
            if (familiaPrecios != null) {
                holder.relative_discount.setVisibility(View.VISIBLE);
                holder.txt_order_descuento.setText(df.format(familiaPrecios.getDescuento()) + " %");
            } else
                holder.relative_discount.setVisibility(View.GONE);
            //***************************verify if product has change*********************************
            Product prod = getProduct(data.getProductoCambio());
            // A change product id of 0 means no replacement, and the section is hidden.
            if (data.getProductoCambio() != 0) {
                holder.linear_change.setVisibility(View.VISIBLE);
                holder.txt_order_change_product.setText(prod != null ? prod.getNombre() : "");
                holder.txt_order_change_quantity.setText(data.getCantidadCambio() + "");
                // The replacement's price comes from the product's importe, not from the row, and
                // is blank when that product is not found.
                holder.txt_order_change_price.setText(prod != null ? df.format(prod.getImporte()) + "" : "");
            } else
                holder.linear_change.setVisibility(View.GONE);

            // Saved so onLongClick can find this holder's row; it holds the position from the last
            // bind.
            holder.position = position;
        }


        /**
         * Same lookup as the activity's method of this name: the first price family for the
         * client's type and the product family, or null.
         */
        private FamiliaPrecios hasDicount(int family_product) {
            FamiliaPrecios familiaPrecios = null;
            try {
                QueryBuilder<FamiliaPrecios, Integer> queryBuilder = getDBHelper().getFamiliaPreciosDao().queryBuilder();
                Where<FamiliaPrecios, Integer> where = queryBuilder.where();
                where.eq("clienteTipoID", client.getTipoId());
                where.and().eq("familiaID", family_product);
                familiaPrecios = queryBuilder.queryForFirst();
            } catch (Exception e) {
                log.error("", e);
            }
            return familiaPrecios;
        }

        @Override
        public int getItemCount() {
            return dts.size();
        }

        /**
         * Returns the name of the first product with this WEBID, or an empty string when none
         * matches.
         */
        private String getProductName(int product_id) {
            Product prod = null;
            List<Product> list = null;
            try {

                list = getDBHelper().getProductDao().queryForEq("WEBID", product_id);
            } catch (Exception e) {
            }
            if (list.size() > 0) {
                prod = list.get(0);
            }
            return prod != null ? prod.getNombre() : "";
        }

        /**
         * queryForEq returns every product with this WEBID; the first one is used, or null when
         * there is none.
         */
        private Product getProduct(int product_id) {
            Product prod = null;
            List<Product> list = null;
            try {
                list = getDBHelper().getProductDao().queryForEq("WEBID", product_id);
            } catch (Exception e) {
            }
            if (list.size() > 0) {
                prod = list.get(0);
            }
            return prod;
        }

        /**
         * Caches the card's views once per created holder so binding only sets text and
         * visibility.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


            public TextView txt_devolution_product;
            public TextView txt_devolution_quantity;
            public TextView txt_devolution_price;

            public TextView txt_order_descuento;
            public TextView txt_product_iva;

            public TextView txt_order_change_product;
            public TextView txt_order_change_quantity;
            public TextView txt_order_change_price;

            public RelativeLayout relative_discount;
            public LinearLayout linear_change;
            public CardView _view;
            /**
             * Written by onBindViewHolder rather than read from the adapter at press time.
             */
            public int position;

            public ViewHolder(View v) {
                super(v);
                txt_devolution_product = (TextView) v.findViewById(R.id.txt_devolution_product);
                txt_devolution_quantity = (TextView) v.findViewById(R.id.txt_devolution_quantity);
                txt_devolution_price = (TextView) v.findViewById(R.id.txt_devolution_price);
                txt_order_descuento = (TextView) v.findViewById(R.id.txt_order_descuento);
                txt_product_iva = (TextView) v.findViewById(R.id.txt_product_iva);

                txt_order_change_product = (TextView) v.findViewById(R.id.txt_order_change_product);
                txt_order_change_quantity = (TextView) v.findViewById(R.id.txt_order_change_quantity);
                txt_order_change_price = (TextView) v.findViewById(R.id.txt_order_change_price);

                relative_discount = (RelativeLayout) v.findViewById(R.id.relative_discount);
                linear_change = (LinearLayout) v.findViewById(R.id.linear_change);

                // Both listeners sit on the inner container view, so presses elsewhere on the card
                // are not handled here.
                v.findViewById(R.id.layout_order_container).setOnClickListener(this);
                v.findViewById(R.id.layout_order_container).setOnLongClickListener(this);

                // The inflated item's root must be a CardView, or this cast fails when the holder
                // is created.
                _view = (CardView) v;
            }

            @Override
            public void onClick(View view) {

            }

            /**
             * Returning true consumes the long press, so no plain click follows it; the popup then
             * drives delete or change for this row.
             */
            @Override
            public boolean onLongClick(View v) {
                showDetailInfo(dts.get(position), v);
                return true;
            }
        }
    }
}

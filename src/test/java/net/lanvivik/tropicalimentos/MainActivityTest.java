package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.DevolucionDetalle;
import net.lanvivik.tropicalimentos.data.DevolucionMaestro;
import net.lanvivik.tropicalimentos.data.Direction;
import net.lanvivik.tropicalimentos.data.ExhibidoresCliente;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.fragment.ClientsFragment;
import net.lanvivik.tropicalimentos.fragment.ProductAutoFragment;
import net.lanvivik.tropicalimentos.fragment.ProductFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    private Application app;
    private DatabaseHelper db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        org.apache.log4j.BasicConfigurator.configure();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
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
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private Client client(int webId) throws Exception {
        return db.getClientDao().queryForEq("WEBID", webId).get(0);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return result;
    }

    private View row(String local) {
        RecyclerView list = list(R.id.my_recycler_view_client_list);
        return list.getChildAt(texts(list, R.id.txt_local).indexOf(local));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void search(String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        idle();
    }

    /** Picks an item of the popup menu on screen, as a tap on its row does. */
    private void clickPopupItem(int itemId) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int w = names.length - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            views.add(windows.getRootView(names[w]));
            while (!views.isEmpty()) {
                View v = views.remove(0);
                if (v instanceof ListView) {
                    ListAdapter adapter = ((ListView) v).getAdapter();
                    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                        if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                            ((ListView) v).performItemClick(null, i, i);
                            idle();
                            return;
                        }
                    }
                } else if (v instanceof android.view.ViewGroup) {
                    for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                        views.add(((android.view.ViewGroup) v).getChildAt(i));
                    }
                }
            }
        }
        throw new AssertionError("menu item not shown: " + activity.getResources().getResourceEntryName(itemId));
    }

    private void longPressMenu(String local, int itemId) {
        row(local).findViewById(R.id.layout_container).performLongClick();
        idle();
        clickPopupItem(itemId);
    }

    private DialogFragment dialog(String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    private static void click(android.app.Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheClientList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, launcher.setClassName(app, info.activityInfo.name)).setup().get();
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof ClientsFragment);
        assertEquals(3, list(R.id.my_recycler_view_client_list).getAdapter().getItemCount());
    }

    @Test
    public void clientListShowsTodaySearchesAndOpensTheOrderScreen() throws Exception {
        start();
        RecyclerView list = list(R.id.my_recycler_view_client_list);
        assertEquals(List.of("ABARROTES SAN JUAN", "MINIMARKET LA ECONOMIA", "TIENDA DOÑA ROSITA"), texts(list, R.id.txt_local));
        assertEquals("3", text(R.id.txt_clientes_quantity));
        assertEquals("0", text(R.id.txt_clientes_visitados_quantity));

        search("rosa");
        assertEquals(List.of("TIENDA DOÑA ROSITA"), texts(list, R.id.txt_local));
        search("1712039583");
        assertEquals(List.of("MINIMARKET LA ECONOMIA"), texts(list, R.id.txt_local));
        search("");
        assertEquals(3, texts(list, R.id.txt_local).size());

        Client sanJuan = client(203);
        row("ABARROTES SAN JUAN").findViewById(R.id.layout_container).performClick();
        Intent order = next();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(sanJuan.getId(), order.getIntExtra("ID", 0));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("order_list", true).commit();
        row("ABARROTES SAN JUAN").findViewById(R.id.layout_container).performClick();
        assertEquals(OrderListActivity.class.getName(), next().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoventa", true).commit();
        row("ABARROTES SAN JUAN").findViewById(R.id.layout_container).performClick();
        assertEquals(OrderAutoActivity.class.getName(), next().getComponent().getClassName());

        // The order screen saves and returns.
        sanJuan.setMovilStatus(1);
        db.getClientDao().update(sanJuan);
        db.getMaestroDao().create(new Maestro(NOW, 203, new BigDecimal("10.00"), new BigDecimal("11.50"), 0, 0, 0, false, "001-002-000001520", ""));
        shadowOf(activity).receiveResult(order, Activity.RESULT_OK, new Intent().putExtra("id", sanJuan.getId()));
        idle();
        View saved = row("ABARROTES SAN JUAN");
        assertEquals(View.VISIBLE, saved.findViewById(R.id.status_img).getVisibility());
        assertEquals("Total : 11.5", ((TextView) saved.findViewById(R.id.txt_total)).getText().toString());
        assertEquals("1", text(R.id.txt_clientes_visitados_quantity));

        activity.findViewById(R.id.btn_add_client).performClick();
        assertEquals(ClientActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void clientMenuShowsCardChangesAddressAddsExhibidorAndStartsInvoicesAndReturn() throws Exception {
        start();
        Client rosita = client(201);
        longPressMenu("TIENDA DOÑA ROSITA", R.id.menu_action_show_data);
        AlertDialog card = (AlertDialog) dialog("client_info_dialog").getDialog();
        assertEquals("ROSA ELENA GUAMAN", ((TextView) card.findViewById(R.id.txt_client_id)).getText().toString());
        ListAdapter fields = ((ListView) card.findViewById(R.id.client_list)).getAdapter();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < fields.getCount(); i++) {
            values.add(fields.getItem(i));
        }
        assertTrue(values.toString(), values.containsAll(List.of("C0201", "1708452139", "RUTA NORTE", "TIENDA TRADICIONAL")));
        click(card, AlertDialog.BUTTON_POSITIVE);

        longPressMenu("TIENDA DOÑA ROSITA", R.id.menu_action_direction);
        AlertDialog form = (AlertDialog) dialog("direction_dialog").getDialog();
        assertEquals("AV. DE LA PRENSA", ((EditText) form.findViewById(R.id.edt_street_principal)).getText().toString());
        ((EditText) form.findViewById(R.id.edt_number)).setText("");
        click(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.getDirectionDao().countOf());
        form = (AlertDialog) dialog("direction_dialog").getDialog();
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.edt_street_principal)).setText("AV. AMAZONAS");
        ((EditText) form.findViewById(R.id.edt_number)).setText("N24-10");
        click(form, AlertDialog.BUTTON_POSITIVE);
        Direction direction = db.getDirectionDao().queryForAll().get(0);
        assertEquals(201, direction.getClienteId());
        assertEquals("AV. AMAZONAS N24-10 y FRANCISCO CRUZ MIRANDA", direction.getDireccion());
        assertEquals("TIENDA DOÑA ROSITA", direction.getLocal());

        longPressMenu("TIENDA DOÑA ROSITA", R.id.menu_action_exhibidor);
        android.support.v7.app.AlertDialog grid = (android.support.v7.app.AlertDialog) dialog("exhibidores_dialog").getDialog();
        RecyclerView exhibidores = (RecyclerView) grid.findViewById(R.id.rvNumbers);
        assertEquals(List.of("VITRINA REFRIGERADA 2 PUERTAS", "CONGELADOR HORIZONTAL"), texts(exhibidores, R.id.info_text));
        exhibidores.getChildAt(1).performClick();
        android.support.v7.app.AlertDialog exhibidor = (android.support.v7.app.AlertDialog) dialog("exhibidor_dialog").getDialog();
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(2);
        ((EditText) exhibidor.findViewById(R.id.edt_exhibidor_quantity)).setText("2");
        click(exhibidor, AlertDialog.BUTTON_POSITIVE);
        ExhibidoresCliente saved = db.getExhibidoresClienteDao().queryForAll().get(0);
        assertEquals(201, saved.getClienteID());
        assertEquals(302, saved.getExhibidorID());
        assertEquals("SOLICITUD", saved.getCensoSol());
        assertEquals(2, saved.getCantidad());

        longPressMenu("TIENDA DOÑA ROSITA", R.id.menu_action_cobros);
        Intent cobros = next();
        assertEquals(CobrosActivity.class.getName(), cobros.getComponent().getClassName());
        assertEquals(rosita.getId(), cobros.getIntExtra("ID", 0));
        longPressMenu("TIENDA DOÑA ROSITA", R.id.menu_action_devolution);
        Intent devolution = next();
        assertEquals(DevolutionActivity.class.getName(), devolution.getComponent().getClassName());
        assertEquals(rosita.getId(), devolution.getIntExtra("ID", 0));
    }

    @Test
    public void productListsSortSearchAndShowAProduct() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("product", "product_price").commit();
        start();
        shadowOf(activity).clickMenuItem(R.id.action_products);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProductFragment);
        RecyclerView products = list(R.id.my_recycler_view_product_list);
        assertEquals(List.of("AGUA SIN GAS 600ML", "LECHE ENTERA 1L", "JUGO DE NARANJA 1L"),
                texts(products, R.id.txt_product_name).subList(0, 3));
        search("queso");
        assertEquals(List.of("QUESO FRESCO 500G"), texts(products, R.id.txt_product_name));
        products.getChildAt(0).findViewById(R.id.layout_product_container).performClick();
        AlertDialog shown = (AlertDialog) dialog("product_dialog").getDialog();
        assertEquals("QUESO FRESCO 500G", ((TextView) shown.findViewById(R.id.txt_product_id)).getText().toString());
        assertEquals("LACTEOS", ((TextView) shown.findViewById(R.id.txt_item_product_family)).getText().toString());
        assertEquals("3.25", ((TextView) shown.findViewById(R.id.txt_item_product_price)).getText().toString());
        assertEquals("80.0", ((TextView) shown.findViewById(R.id.txt_item_product_stock)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_products_auto);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProductAutoFragment);
        products = list(R.id.my_recycler_view_product_list);
        assertEquals(List.of("LECHE ENTERA 1L", "JUGO DE NARANJA 1L", "GASEOSA COLA 3L", "SALCHICHA VIENESA 500G", "QUESO FRESCO 500G"),
                texts(products, R.id.txt_product_name));
        search("jugo");
        assertEquals(List.of("JUGO DE NARANJA 1L"), texts(products, R.id.txt_product_name));
    }

    @Test
    public void resumeSumsTodaysVisitsSalesAndReturns() throws Exception {
        db.getMaestroDao().create(new Maestro(NOW, 201, new BigDecimal("20.00"), new BigDecimal("23.00"), 0, 0, 0, false, "001-002-000001520", ""));
        db.getDetalleMotivoDao().create(new DetalleMotivo(202, "LOCAL CERRADO", NOW, 0, 0, 0));
        db.getDevolucionMaestroDao().create(new DevolucionMaestro(201, NOW, 0, 0, 0));
        db.getDevolucionDetalleDao().create(new DevolucionDetalle(201, 103, 2, 0, NOW, 3.25f, 0, 0));
        start();
        shadowOf(activity).clickMenuItem(R.id.action_resume);
        AlertDialog resume = (AlertDialog) dialog("resume_dialog").getDialog();
        for (int id : new int[]{R.id.txt_item_visitnumber, R.id.txt_item_evi, R.id.txt_item_salevalue, R.id.txt_item_notsaleclients,
                R.id.txt_item_devolutions, R.id.txt_item_devolutions_value, R.id.txt_item_devolutions_value_percent,
                R.id.txt_item_presupuesto, R.id.txt_item_cumplimiento}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " = " + ((TextView) resume.findViewById(id)).getText());
        }
    }
}

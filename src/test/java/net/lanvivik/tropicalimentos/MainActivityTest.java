/*
 * Exercises the main screen the way a seller uses it, on a database that the shared test setup
 * fills before each test and closes after it. Each test starts MainActivity, drains the main
 * looper after every action so that posted work and fragment transactions finish, and then reads
 * rows, dialogs and the popup menu straight from the view tree. Screens the activity would open
 * are never shown: their intents are taken from the shadow queue and reduced to the class name and
 * the ID extra. Some tests change stored clients or add orders, reasons and returns before
 * starting, so the activity loads that state on creation.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen: the start, today's client list and its long-press menu, the product lists and
 * the day summary, used as a seller does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {
    /**
     * Formatted once when the class loads, so each record built with it carries the current day
     * and counts as today's.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    private static final String ROSITA = "TIENDA DOÑA ROSITA";
    private static final String SAN_JUAN = "ABARROTES SAN JUAN";
    private Application app;
    private DatabaseHelper db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets the shared database with the main-screen data prepared; tearDown closes
        // it, so a test must not keep it for later tests.
        db = TestSupport.db();
        TestSupport.prepareMain(db);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    /**
     * Runs every task queued on the main looper; the helpers call it after each action so
     * assertions see the finished result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup drives the activity through create, start and resume before the looper is drained.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Reads only rows that exist as child views, so it counts on the whole list fitting on the
     * tall screen set by the class qualifier; the text is taken from the view with the given id in
     * each row.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return result;
    }

    private static String text(Object screen, int id) {
        // Accepts an Activity or a Dialog; anything else fails the cast to Dialog.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private View row(String local) {
        RecyclerView list = list(R.id.my_recycler_view_client_list);
        // indexOf gives -1 for a name not on screen, getChildAt then gives null and the lookup
        // throws, so the client must be among the laid-out rows.
        return list.getChildAt(texts(list, R.id.txt_local).indexOf(local)).findViewById(R.id.layout_container);
    }

    private void search(String query) {
        // The search item must be visible on the toolbar; setQuery with submit true runs the same
        // filtering a typed and submitted query would.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        idle();
    }

    /** The newest popup menu on screen: its list of items. */
    private ListView popup() {
        // Takes the last registered window root and searches it breadth first, since children are
        // appended at the end and taken from the front; the first ListView found is the menu's
        // list.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        List<View> views = new ArrayList<>();
        views.add(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof ListView) {
                return (ListView) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no popup menu shown");
    }

    private List<Integer> longPress(String local) {
        // Counting window roots before and after the long press checks that exactly one new window
        // appeared.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        row(local).performLongClick();
        idle();
        // one popup, not two stacked
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        List<Integer> shown = new ArrayList<>();
        ListAdapter items = popup().getAdapter();
        // The popup's adapter items are MenuItems, so the returned ids come in the order shown on
        // screen.
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return shown;
    }

    /** Long-presses the client's row and taps the item of its menu. */
    private void menu(String local, int itemId) {
        int position = longPress(local).indexOf(itemId);
        assertTrue(position >= 0);
        // The item is tapped by its position in the popup; the same position serves as the id
        // argument, and no row view is passed.
        popup().performItemClick(null, position, position);
        idle();
    }

    private Dialog dialog(String tag) {
        // Idles first so a pending fragment transaction has committed before the tag lookup; a tag
        // that is not found makes the cast result null and the getDialog call throws.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void ok(Dialog dialog) {
        // Supports both the framework and the support-library AlertDialog, since the app's dialogs
        // use both kinds; any other dialog class fails the cast.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.performClick();
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String next() {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // read only once; null means nothing was started. The short class name begins with a dot
        // for classes in the app's package, and a missing ID extra reads as 0.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getIntExtra("ID", 0);
    }

    @Test
    public void launcherIntentOpensTheClientList() {
        // Resolves the launcher entry through the package manager, so the test fails if the
        // manifest sends the launcher anywhere but MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, launcher.setClassName(app, info.activityInfo.name)).setup().get();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ClientsFragment);
        // Expects exactly today's three clients, in this order, on the first screen.
        assertEquals(List.of(SAN_JUAN, "MINIMARKET LA ECONOMIA", ROSITA), texts(list(R.id.my_recycler_view_client_list), R.id.txt_local));
    }

    @Test
    public void clientListShowsTodaySearchesOpensTheOrderScreenAndRefreshesOnReturn() throws Exception {
        start();
        RecyclerView list = list(R.id.my_recycler_view_client_list);
        // Three clients for today and none visited before any order exists.
        assertEquals("3", text(activity, R.id.txt_clientes_quantity));
        assertEquals("0", text(activity, R.id.txt_clientes_visitados_quantity));
        search("rosa");
        assertEquals(List.of(ROSITA), texts(list, R.id.txt_local));
        search("1712039583");
        assertEquals(List.of("MINIMARKET LA ECONOMIA"), texts(list, R.id.txt_local));
        // A quote in the query must give an empty list and not an error from the filter.
        search("rosa'");
        assertEquals(List.of(), texts(list, R.id.txt_local));
        // An empty query brings back all three rows.
        search("");
        assertEquals(3, list.getChildCount());

        Client sanJuan = TestSupport.client(db, 203);
        row(SAN_JUAN).performClick();
        // peek leaves the intent in the queue for next() below, and keeps it to hand back as the
        // request in receiveResult.
        Intent order = shadowOf(activity).peekNextStartedActivity();
        assertEquals(".OrderActivity " + sanJuan.getId(), next());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("order_list", true).commit();
        row(SAN_JUAN).performClick();
        assertEquals(".OrderListActivity " + sanJuan.getId(), next());
        // order_list is still true here, so this checks that autoventa takes precedence over it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoventa", true).commit();
        row(SAN_JUAN).performClick();
        assertEquals(".OrderAutoActivity " + sanJuan.getId(), next());

        // The order screen saves the order and returns.
        sanJuan.setMovilStatus(1);
        db.getClientDao().update(sanJuan);
        // The second amount, 11.50, is the one shown on the row as "Total : 11.5".
        db.getMaestroDao().create(new Maestro(NOW, 203, new BigDecimal("10.00"), new BigDecimal("11.50"), 0, 0, 0, false, "001-002-000001520", ""));
        // The returned intent carries the client id under "id", which the list uses to refresh
        // that row and the visited count.
        shadowOf(activity).receiveResult(order, Activity.RESULT_OK, new Intent().putExtra("id", sanJuan.getId()));
        idle();
        // row gives the inner container, so its parent is the whole row holding the status image
        // and total.
        View saved = (View) row(SAN_JUAN).getParent();
        assertEquals(View.VISIBLE, saved.findViewById(R.id.status_img).getVisibility());
        assertEquals("Total : 11.5", ((TextView) saved.findViewById(R.id.txt_total)).getText().toString());
        assertEquals("1", text(activity, R.id.txt_clientes_visitados_quantity));

        activity.findViewById(R.id.btn_add_client).performClick();
        // The add button starts the client screen with no ID extra, which next() reports as 0.
        assertEquals(".ClientActivity 0", next());
    }

    @Test
    public void clientMenuShowsTheCardChangesTheAddressAddsAnExhibidorAndOpensInvoicesAndReturns() throws Exception {
        start();
        Client rosita = TestSupport.client(db, 201);
        menu(ROSITA, R.id.menu_action_show_data);
        Dialog card = dialog("client_info_dialog");
        assertEquals("ROSA ELENA GUAMAN", text(card, R.id.txt_client_id));
        ListAdapter fields = ((ListView) card.findViewById(R.id.client_list)).getAdapter();
        // The card's list alternates label and value, so items 0 to 3 are two label and value
        // pairs.
        assertEquals(List.of("Código", "C0201", "Local", ROSITA), List.of(fields.getItem(0), fields.getItem(1), fields.getItem(2), fields.getItem(3)));
        ok(card);

        menu(ROSITA, R.id.menu_action_direction);
        Dialog form = dialog("direction_dialog");
        assertEquals("AV. DE LA PRENSA", text(form, R.id.edt_street_principal));
        // With the number field empty the save must store nothing and leave the dialog open, which
        // the next lines check.
        type(form, R.id.edt_number, "");
        ok(form);
        assertEquals(0, db.getDirectionDao().countOf());
        form = dialog("direction_dialog");
        assertTrue(form.isShowing());
        type(form, R.id.edt_street_principal, "AV. AMAZONAS");
        type(form, R.id.edt_number, "N24-10");
        ok(form);
        Direction direction = db.getDirectionDao().queryForAll().get(0);
        assertEquals(201, direction.getClienteId());
        // The saved address joins the typed main street, the number and the cross street already
        // in the form with " y ", and the new record starts with movil status 0.
        assertEquals("AV. AMAZONAS N24-10 y FRANCISCO CRUZ MIRANDA", direction.getDireccion());
        assertEquals(0, direction.getMovilStatus());

        menu(ROSITA, R.id.menu_action_exhibidor);
        RecyclerView grid = (RecyclerView) dialog("exhibidores_dialog").findViewById(R.id.rvNumbers);
        assertEquals(List.of("VITRINA REFRIGERADA 2 PUERTAS", "CONGELADOR HORIZONTAL"), texts(grid, R.id.info_text));
        // Child 1 is the second exhibidor on the grid, saved below as exhibidor 302.
        grid.getChildAt(1).performClick();
        Dialog exhibidor = dialog("exhibidor_dialog");
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(2);
        type(exhibidor, R.id.edt_exhibidor_quantity, "2");
        ok(exhibidor);
        ExhibidoresCliente saved = db.getExhibidoresClienteDao().queryForAll().get(0);
        assertEquals(List.of(201, 302, "SOLICITUD", 2), List.of(saved.getClienteID(), saved.getExhibidorID(), saved.getCensoSol(), saved.getCantidad()));

        menu(ROSITA, R.id.menu_action_cobros);
        assertEquals(".CobrosActivity " + rosita.getId(), next());
        menu(ROSITA, R.id.menu_action_devolution);
        assertEquals(".DevolutionActivity " + rosita.getId(), next());
    }

    @Test
    public void productListsFollowTheSortSettingSearchAndShowAProduct() {
        // With the "product" preference set to product_price, the list is expected in price order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("product", "product_price").commit();
        start();
        shadowOf(activity).clickMenuItem(R.id.action_products);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProductFragment);
        RecyclerView products = list(R.id.my_recycler_view_product_list);
        assertEquals(List.of("AGUA SIN GAS 600ML", "LECHE ENTERA 1L", "JUGO DE NARANJA 1L"), texts(products, R.id.txt_product_name).subList(0, 3));
        // 0.45 with the downloaded IVA of 15 %.
        assertEquals("0.52", texts(products, R.id.txt_product_importe).get(0));
        search("queso");
        assertEquals(List.of("QUESO FRESCO 500G"), texts(products, R.id.txt_product_name));
        // The tap must land on the row's container view, which is the one that opens the product
        // dialog.
        products.getChildAt(0).findViewById(R.id.layout_product_container).performClick();
        Dialog shown = dialog("product_dialog");
        assertEquals(List.of("QUESO FRESCO 500G", "LACTEOS", "3.25", "LAC-003"), List.of(text(shown, R.id.txt_product_id),
                text(shown, R.id.txt_item_product_family), text(shown, R.id.txt_item_product_price), text(shown, R.id.txt_item_product_code)));
        shown.dismiss();
        // clearing the search brings every product back, still in price order
        search("");
        assertEquals(List.of("AGUA SIN GAS 600ML", "LECHE ENTERA 1L", "JUGO DE NARANJA 1L"), texts(products, R.id.txt_product_name).subList(0, 3));

        shadowOf(activity).clickMenuItem(R.id.action_products_auto);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProductAutoFragment);
        products = list(R.id.my_recycler_view_product_list);
        // The second product list shows five products in an order of its own, not the price order
        // set above.
        assertEquals(List.of("LECHE ENTERA 1L", "JUGO DE NARANJA 1L", "GASEOSA COLA 3L", "SALCHICHA VIENESA 500G", "QUESO FRESCO 500G"),
                texts(products, R.id.txt_product_name));
        search("jugo");
        assertEquals(List.of("JUGO DE NARANJA 1L"), texts(products, R.id.txt_product_name));
        assertEquals(List.of("36"), texts(products, R.id.txt_product_stock));
        // As on the client list, a quote in the query yields no rows rather than an error.
        search("jugo'");
        assertEquals(List.of(), texts(products, R.id.txt_product_name));
    }

    @Test
    public void daySummaryCountsTodaysVisitsSalesAndFinalizedReturns() throws Exception {
        // One order for client 201 and one no-sale reason for client 202 make the two visits; the
        // sale value uses the order's first amount, 20.00, not 23.00.
        db.getMaestroDao().create(new Maestro(NOW, 201, new BigDecimal("20.00"), new BigDecimal("23.00"), 0, 0, 0, false, "001-002-000001520", ""));
        db.getDetalleMotivoDao().create(new DetalleMotivo(202, "LOCAL CERRADO", NOW, 0, 0, 0));
        // The summary counts finalized returns (movil_status 1): 2 x QUESO FRESCO (3.25).
        db.getDevolucionMaestroDao().create(new DevolucionMaestro(201, NOW, 0, 0, 1));
        // Two units at 3.25 give the 6.50 return value; against sales of 20.00 that is 6.50 /
        // 20.00 = 32.50 %.
        db.getDevolucionDetalleDao().create(new DevolucionDetalle(201, 103, 2, 1, NOW, 3.25f, 0, 0));
        start();
        shadowOf(activity).clickMenuItem(R.id.action_resume);
        Dialog resume = dialog("resume_dialog");
        assertEquals("2", text(resume, R.id.txt_item_visitnumber));
        assertEquals("1", text(resume, R.id.txt_item_evi));
        assertEquals("20.00", text(resume, R.id.txt_item_salevalue));
        assertEquals("1", text(resume, R.id.txt_item_notsaleclients));
        assertEquals("1", text(resume, R.id.txt_item_devolutions));
        assertEquals("6.50", text(resume, R.id.txt_item_devolutions_value));
        assertEquals("32.50%", text(resume, R.id.txt_item_devolutions_value_percent));
    }

    @Test
    public void addressAndExhibidorFormsRefuseBadInput() throws Exception {
        start();
        Client rosita = TestSupport.client(db, 201);
        // Calls the activity's entry points directly instead of going through the long-press menu.
        activity.processChangeDirection(rosita.getId());
        Dialog form = dialog("direction_dialog");
        // An address form with an email lacking a domain, and then a nine-digit RUC, must each be
        // refused with the dialog kept open.
        type(form, R.id.edt_change_email, "rosita@");
        ok(form);
        form = dialog("direction_dialog");
        type(form, R.id.edt_change_ruc, "170845213");
        ok(form);
        assertEquals(0, db.getDirectionDao().countOf());
        assertTrue(dialog("direction_dialog").isShowing());

        activity.processClientExhibidor(rosita.getId());
        // Selecting an exhibidor here opens its form for the client given just before.
        activity.selectedExhibidor(db.getExhibidoresDao().queryForAll().get(0));
        Dialog exhibidor = dialog("exhibidor_dialog");
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(1);
        // Position 1 is the census choice; a quantity of 0, a number too large for an int and a
        // census without a state are each refused, so nothing is stored.
        type(exhibidor, R.id.edt_exhibidor_quantity, "0");
        ok(exhibidor);
        exhibidor = dialog("exhibidor_dialog");
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(1);
        type(exhibidor, R.id.edt_exhibidor_quantity, "99999999999");
        ok(exhibidor);
        exhibidor = dialog("exhibidor_dialog");
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(1);
        type(exhibidor, R.id.edt_exhibidor_quantity, "3");
        ok(exhibidor);
        assertEquals(0, db.getExhibidoresClienteDao().countOf());
        // A census needs the exhibidor's state; its web id is stored with it.
        exhibidor = dialog("exhibidor_dialog");
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_censo)).setSelection(1);
        // Choosing census shows the state row only after the looper has run the selection
        // listener.
        idle();
        assertEquals(View.VISIBLE, exhibidor.findViewById(R.id.linear_status).getVisibility());
        ((Spinner) exhibidor.findViewById(R.id.spn_exhibidor_status)).setSelection(2);
        idle();
        type(exhibidor, R.id.edt_exhibidor_quantity, "3");
        ok(exhibidor);
        ExhibidoresCliente saved = db.getExhibidoresClienteDao().queryForAll().get(0);
        // State position 2 is saved with its text and with the id 2 next to it.
        assertEquals(List.of(301, "CENSO", 3, "REQUIERE MANTENIMIENTO", 2),
                List.of(saved.getExhibidorID(), saved.getCensoSol(), saved.getCantidad(), saved.getEstado(), saved.getEstadoID()));
    }

    @Test
    public void closedClientsOnlyShowAMessageAndNewClientsHideServerActions() throws Exception {
        Client economia = TestSupport.client(db, 202);
        // Movil status 2 marks client 202 as closed, so tapping its row shows a message instead of
        // opening a screen.
        economia.setMovilStatus(2);
        db.getClientDao().update(economia);
        Client sanJuan = TestSupport.client(db, 203);
        // A web id of -1 marks client 203 as not yet on the server, so its menu offers only the
        // client card.
        sanJuan.setWebId(-1);
        db.getClientDao().update(sanJuan);
        start();
        row("MINIMARKET LA ECONOMIA").performClick();
        assertNull(next());
        assertEquals(app.getString(R.string.txt_subtitle_closed_client), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of(R.id.menu_action_show_data), longPress(SAN_JUAN));
        // A normal client gets all five actions in this order.
        assertEquals(List.of(R.id.menu_action_show_data, R.id.menu_action_cobros, R.id.menu_action_devolution,
                R.id.menu_action_direction, R.id.menu_action_exhibidor), longPress(ROSITA));
    }
}

/*
 * Robolectric tests that drive OrderActivity through its menu items, dialogs, row popup and
 * buttons against a freshly seeded database, then check the stored Detalle, Maestro and
 * DetalleMotivo rows, the client's mobile status and the activity result. Each test gets its
 * database from TestSupport in setUp and closes it in tearDown. The helpers open the screen for a
 * client's web id, fill the add-product dialog, drain the main looper so dialogs and posted work
 * run before assertions, and force RecyclerView layout so rows can be read. The stock tests start
 * a local SalesServer and poll with TestSupport.waitFor, because reservation results land after
 * the click returns.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.Promocion;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.util.AppStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import salesserver.SalesServer;

/** Issues 3 and 5: the order screen (OrderActivity) and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    /**
     * Reassigned in every setUp, so no test sees rows written by another.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        // The seed supplies the clients, products, promotions and reasons that the tests refer to
        // by web id (201 to 205, products 101 to 110).
        TestSupport.seed(db);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    /**
     * Builds the screen for the client with this web id, passing its local id (getId) as the "ID"
     * extra; setup() takes the activity through create, start and resume, so its menu and list
     * exist on return.
     */
    private OrderActivity open(int webId) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("ID", TestSupport.client(db, webId).getId());
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper; dialogs and click handlers post work there,
        // and assertions made before this would miss it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // Idling first makes the dialog opened by the preceding click the latest one; the cast
        // fails if that dialog is not an AlertDialog.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Menu "add product", types part of the name, picks the first suggestion, types the quantity, OK. */
    private void addProduct(OrderActivity activity, String typed, int quantity) {
        // Typing the partial name filters the suggestions, so adapter item 0 is the first match;
        // setting its full text selects that product. If nothing matches, getItem(0) throws and
        // the test fails here.
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        AlertDialog dialog = latest();
        AutoCompleteTextView product = dialog.findViewById(R.id.et_product);
        product.setText(typed);
        product.setText((String) product.getAdapter().getItem(0));
        ((EditText) dialog.findViewById(R.id.et_product_quantity)).setText("" + quantity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<Detalle> lines(int webId) throws Exception {
        // Detalle lines are keyed by the client's web id, not by the local id that open puts in
        // the intent.
        return db.getDetalleDao().queryForEq(Detalle.CLIENTE_ID, webId);
    }

    private View row(OrderActivity activity, int position) {
        // Lays the order list out first, so the row at that adapter position can be read.
        return rowOf(activity.findViewById(R.id.recycler_view_product_order), position);
    }

    @Test
    public void orderWithDiscountGiftAndDeletedLineIsSaved() throws Exception {
        // JUGO costs 1.60 and gets 6 %, giving 1.504; LECHE costs 1.05 and gets 3 %, giving
        // 1.0185; buying 12 LECHE adds a third line with 1 unit of 101 marked internet 10, which
        // is how gift lines are stored.
        OrderActivity activity = open(202); // client type 2: 6 % on product 108, 3 % on family 1
        addProduct(activity, "JUGO", 2);
        addProduct(activity, "LECHE", 12); // promotion 1: 12 of 101 give 1 of 101
        List<Detalle> lines = lines(202);
        assertEquals(3, lines.size());
        assertEquals(1.504f, lines.get(0).getPrecio(), 0.0001f);
        assertEquals(1.0185f, lines.get(1).getPrecio(), 0.0001f);
        assertEquals(101, lines.get(2).getProducto());
        assertEquals(1, lines.get(2).getCantidad());
        assertEquals(10, lines.get(2).getInternet());
        // The row shows the price with 15 % IVA: 1.504 × 1.15 = 1.7296.
        assertEquals("1.7296", text(row(activity, 0), R.id.txt_order_price)); // with IVA 15
        assertEquals("6,00 %", text(row(activity, 0), R.id.txt_order_descuento));
        assertEquals("3,00 %", text(row(activity, 1), R.id.txt_order_descuento));
        assertEquals("POR LA COMPRA DE CADA 12 PRODUCTOS RECIBE 1 GRATIS", text(row(activity, 1), R.id.txtProductPromotion));
        assertEquals("PROMOCIÓN", text(row(activity, 2), R.id.txtProductPromotion));
        // Subtotal 2 × 1.504 + 12 × 1.0185 = 3.008 + 12.222 = 15.23; only JUGO carries IVA, so the
        // total is 15.23 + 0.4512 ≈ 15.68.
        assertEquals("15.23", ((TextView) activity.findViewById(R.id.txt_subtotal)).getText().toString());
        assertEquals("15.68", ((TextView) activity.findViewById(R.id.txt_total)).getText().toString());

        // A long click on the LECHE row opens its popup; the test calls the popup's listener
        // directly with the delete item instead of clicking a rendered menu.
        row(activity, 1).findViewById(R.id.layout_order_container).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_delete));
        assertEquals(1, lines(202).size()); // the gift line goes with it

        // Saving asks for an observation in a dialog whose view is a single EditText; it is stored
        // in upper case.
        activity.findViewById(R.id.btn_save_data).performClick();
        AlertDialog observation = latest();
        ((EditText) shadowOf(observation).getView()).setText("entregar en la tarde");
        observation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Maestro> saved = db.getMaestroDao().queryForAll();
        assertEquals(1, saved.size());
        // The invoice number is the next counter value, 1521, zero-padded to nine digits after the
        // 001-002 prefix, and the counter itself moves to 1521.
        assertEquals("001-002-000001521", saved.get(0).getNumeroFactura());
        assertEquals("ENTREGAR EN LA TARDE", saved.get(0).getObservacion());
        // Only the JUGO line remains: subtotal 3.008 ≈ 3.01, and with IVA 3.008 × 1.15 ≈ 3.46.
        assertEquals(3.01, saved.get(0).getSubtotal().doubleValue(), 0.005);
        assertEquals(3.46, saved.get(0).getTotal().doubleValue(), 0.005);
        assertEquals(1521, db.getFacturaNum().getNumfac());
        // In these tests movil status 1 follows a saved order, 2 a recorded no-sale reason, and 0
        // a discarded or untouched visit.
        assertEquals(1, TestSupport.client(db, 202).getMovilStatus());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the client's local id under "id".
        assertEquals(TestSupport.client(db, 202).getId(), shadowOf(activity).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void brandGiftBySaleValueIsAddedForAProductNotHeldHere() throws Exception {
        // type 1: each $10 of brand 2 gives one unit of product 999, which is not in the local table
        db.getPromocionDao().create(new Promocion(new JSONObject("{\"id\": 3, \"emp_id\": 1, \"nombre\": \"EMBUTIDOS: 1 GRATIS CADA $10\","
                + " \"tipo\": 1, \"porcentaje_desc_total\": 0, \"promo_id\": 3, \"producto_id\": 0, \"categoria_id\": 0, \"marca_id\": 2,"
                + " \"cantidad\": 0, \"valor_venta\": 10, \"porcentaje_desc\": 0, \"prod_id_entrega\": 999, \"cantidad_entrega\": 1,"
                + " \"nombre_producto_entrega\": \"\"}")));
        OrderActivity activity = open(201);
        addProduct(activity, "SALCHICHA", 4); // 11.40
        List<Detalle> lines = lines(201);
        assertEquals(2, lines.size());
        // The gift line is written even though product 999 has no local product row.
        assertEquals(999, lines.get(1).getProducto());
        assertEquals(1, lines.get(1).getCantidad());
        assertEquals(10, lines.get(1).getInternet());
        assertEquals("PROMOCIÓN", text(row(activity, 1), R.id.txtProductPromotion));
    }

    @Test
    public void noSaleReasonClosesTheVisit() throws Exception {
        OrderActivity activity = open(204);
        assertTrue(menu(activity).findItem(R.id.menu_motive).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_motive);
        AlertDialog dialog = latest();
        Spinner motives = dialog.findViewById(R.id.spn_motives);
        // Index 1 in the sorted list is NO TIENE DINERO.
        motives.setSelection(1); // sorted: LOCAL CERRADO, NO TIENE DINERO, TIENE STOCK SUFICIENTE
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<DetalleMotivo> reasons = db.getDetalleMotivoDao().queryForAll();
        assertEquals(1, reasons.size());
        assertEquals("NO TIENE DINERO", reasons.get(0).getMotivo());
        assertEquals(204, reasons.get(0).getClienteId());
        // A recorded reason sets status 2 and closes the screen with RESULT_OK.
        assertEquals(2, TestSupport.client(db, 204).getMovilStatus());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void noSaleReasonWithNoReasonsDownloadedRecordsNothing() throws Exception {
        // With no reasons downloaded, OK on the empty dialog stores nothing, leaves the status at
        // 0 and keeps the screen open.
        db.getMotivoDao().deleteBuilder().delete();
        OrderActivity activity = open(204);
        shadowOf(activity).clickMenuItem(R.id.menu_motive);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getDetalleMotivoDao().countOf());
        assertEquals(0, TestSupport.client(db, 204).getMovilStatus());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void visitScreensStopTheirLocationUpdatesWhenClosed() throws Exception {
        // Removing the GPS settings rows makes each screen ask for location updates once
        // permission is granted.
        db.getGPSDao().deleteBuilder().delete(); // no setting: a location is required
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent().putExtra("ID", TestSupport.client(db, 201).getId());
        // For each of the four visit screens, exactly one request must be registered after setup,
        // and none after finish and destroy; the screen name labels the failure.
        for (Class<? extends Activity> screen : List.of(OrderActivity.class, OrderListActivity.class, OrderAutoActivity.class, DevolutionActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            assertEquals(screen.getSimpleName(), 1, TestSupport.gpsRequests());
            controller.get().finish();
            controller.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, TestSupport.gpsRequests());
        }
    }

    @Test
    public void leavingWithLinesAsksToSaveOrDiscard() throws Exception {
        OrderActivity activity = open(204);
        addProduct(activity, "QUESO", 2);
        // Home with lines asks first; its positive button saves, which opens the observation
        // dialog, and an empty observation is stored as "".
        shadowOf(activity).clickMenuItem(android.R.id.home);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog observation = latest();
        observation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, db.getMaestroDao().queryForAll().size());
        assertEquals("", db.getMaestroDao().queryForAll().get(0).getObservacion());
        assertEquals(1, TestSupport.client(db, 204).getMovilStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Reopening the saved client loads its lines again; back, then the negative button,
        // deletes the lines and the Maestro, resets the status to 0 and finishes with
        // RESULT_CANCELED.
        activity = open(204); // saved client: its lines are still there
        assertEquals(1, lines(204).size());
        activity.onBackPressed();
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, lines(204).size());
        assertEquals(0, db.getMaestroDao().queryForAll().size());
        assertEquals(0, TestSupport.client(db, 204).getMovilStatus());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void invoicesDialogListsTheClientsOpenInvoices() throws Exception {
        // The invoices item shows only for a client with open invoices: 201 has two, and 204 has
        // none.
        assertFalse(menu(open(204)).findItem(R.id.menu_cobros).isVisible());
        OrderActivity activity = open(201);
        assertTrue(menu(activity).findItem(R.id.menu_cobros).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_cobros);
        idle();
        // The invoices dialog is a DialogFragment found by its tag, so its views are read through
        // getDialog().
        android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cobros_info_dialog")).getDialog();
        assertEquals("ROSA ELENA GUAMAN", ((TextView) dialog.findViewById(R.id.txt_name)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.my_recycler_view_cobros_info);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = rowOf(list, 0);
        assertEquals("001-002-000001401", text(first, R.id.txt_cobros_info_number));
        assertEquals("2026-11-23", text(first, R.id.txt_cobros_info_date));
        assertEquals("45.80", text(first, R.id.txt_cobros_info_value));
        assertEquals("12.35", text(rowOf(list, 1), R.id.txt_cobros_info_value));
    }

    @Test
    public void giftLinesDialogShowsTheClientsGifts() throws Exception {
        // 25 LECHE under the 12-for-1 promotion give 25 / 12 = 2 free units, rounded down, in one
        // gift line.
        addProduct(open(205), "LECHE", 25); // 2 gifts of 101
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OrderListActivity.class)
                .putExtra("ID", TestSupport.client(db, 205).getId());
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
        // The gift list lives in OrderListActivity's promotion menu, which reads the same client
        // lines.
        shadowOf(activity).clickMenuItem(R.id.menu_promotion);
        AlertDialog dialog = latest();
        RecyclerView list = dialog.findViewById(R.id.my_recycler_promotion);
        assertEquals(1, list.getAdapter().getItemCount());
        View gift = rowOf(list, 0);
        assertEquals("LECHE ENTERA 1L", text(gift, R.id.txt_product_name));
        assertEquals("2", text(gift, R.id.txt_product_quantity));
    }

    /** The options menu, which AppCompat puts in the screen's toolbar. */
    private static android.view.Menu menu(OrderActivity activity) {
        // Idling lets the options menu be inflated into the toolbar before items are looked up.
        idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar_order)).getMenu();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View rowOf(RecyclerView list, int position) {
        // An exact 480 × 800 measure and layout create the view holders;
        // findViewHolderForAdapterPosition returns null for a position not laid out, and then
        // itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the message of the newest dialog still showing, or null; it skips hidden dialogs,
     * ProgressDialog (an AlertDialog subclass) and dialogs without a message.
     */
    private String shownMessage() {
        idle();
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) { // the latest message first
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                if (message != null) {
                    return message.toString();
                }
            }
        }
        return null;
    }

    @Test
    public void stockIsReservedOnTheServerAndReleased() throws Exception {
        SalesServer server = new SalesServer(TestSupport.DATA);
        // Port 0 lets the server pick a free port, and start returns it for the login.
        int port = server.start(0);
        try {
            User seller = TestSupport.login(db, port);
            // The "stock" setting makes adding a product reserve units on the server; isOnline is
            // checked so the online path is the one tested.
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("stock", true).commit();
            assertTrue(AppStatus.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).isOnline());
            OrderActivity activity = open(204);

            // Six are asked for while the server holds 5: the refusal message appears and no line
            // is stored.
            addProduct(activity, "GASEOSA", 6);
            TestSupport.waitFor(() -> shownMessage() != null);
            assertEquals("NO HAY SUFICIENTE STOCK \n ACTUALMENTE DISPONE DE 5 PRODUCTOS", shownMessage());
            assertEquals(0, lines(204).size());

            // Three are reserved: the line has internet 0, and server stock drops from 5 to 2.
            addProduct(activity, "GASEOSA", 3);
            TestSupport.waitFor(() -> count(204) == 1);
            assertEquals(0, lines(204).get(0).getInternet());
            assertEquals(2, TestSupport.serverStock(seller, 110));

            // Deleting the line releases its 3 units, so stock returns to 5.
            row(activity, 0).findViewById(R.id.layout_order_container).performLongClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_delete));
            TestSupport.waitFor(() -> count(204) == 0);
            assertEquals(5, TestSupport.serverStock(seller, 110));

            // Only the 12 bought units are reserved (240 to 228); discarding the order later
            // releases them back to 240.
            addProduct(activity, "LECHE", 12); // reserves 12; its gift line is not reserved
            TestSupport.waitFor(() -> count(204) == 2);
            assertEquals(228, TestSupport.serverStock(seller, 101));
            activity.onBackPressed();
            latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            TestSupport.waitFor(() -> count(204) == 0);
            assertEquals(240, TestSupport.serverStock(seller, 101));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

            // The user is replaced by one whose token is "caducado"; the server's error text is
            // shown and no line is stored for client 205.
            User user = db.getUser(); // a token the server refuses: its error is shown, nothing stored
            db.getUserDao().delete(user);
            db.getUserDao().create(new User("cmendoza", "tropical123", "caducado", user.getNombre(), user.getEmail(), user.getLink()));
            addProduct(open(205), "QUESO", 2);
            TestSupport.waitFor(() -> "Token no válido, inicie sesión de nuevo".equals(shownMessage()));
            assertEquals(0, lines(205).size());
        } finally {
            // Stopped in finally so a failing assertion does not leave the port in use.
            server.stop();
        }
    }

    @Test
    public void stockOnButOfflineStoresTheLineUnreserved() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("stock", true).commit();
        // With no active network, the line is stored with internet 1 and not reserved, unlike the
        // 0 of a reserved line.
        shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        addProduct(open(204), "QUESO", 3);
        assertEquals(1, lines(204).size());
        assertEquals(1, lines(204).get(0).getInternet());
    }

    @Test
    public void badEntriesAndEmptyOrdersAreRefused() throws Exception {
        OrderActivity activity = open(204);
        // Text typed without choosing a suggestion, and a quantity of 0, are each refused with the
        // same toast, giving two toasts and no lines.
        shadowOf(activity).clickMenuItem(R.id.menu_add_product); // typed, no suggestion picked
        AlertDialog dialog = latest();
        ((AutoCompleteTextView) dialog.findViewById(R.id.et_product)).setText("LECHE");
        ((EditText) dialog.findViewById(R.id.et_product_quantity)).setText("5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        addProduct(activity, "LECHE", 0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No se pudo guardar", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lines(204).size());

        // Saving an empty order shows a message and writes no Maestro.
        activity.findViewById(R.id.btn_save_data).performClick();
        assertEquals("Agregue al menos un producto", shownMessage());
        assertEquals(0, db.getMaestroDao().countOf());

        // Leaving with no lines finishes at once with RESULT_FIRST_USER, without a dialog.
        activity.onBackPressed(); // nothing to keep: leaves without asking
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }

    /**
     * Wraps lines so it can be used inside waitFor conditions; a failed query returns -1, which
     * matches no expected count.
     */
    private long count(int webId) {
        try {
            return lines(webId).size();
        } catch (Exception e) {
            return -1;
        }
    }
}

/*
 * Tests for the product-list order screen, where every product row has a quantity field. Typing a
 * quantity creates, changes or removes that product's Detalle line, and the subtotal and total are
 * recomputed. The tests also cover saving an invoice, recording a no-sale reason, discarding a
 * visit, and reserving stock on a local SalesServer. The server field is set only by stockOn and
 * stopped in tearDown. The static type and text helpers are shared with OrderAutoActivityTest.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.Promocion;
import net.lanvivik.tropicalimentos.data.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import salesserver.SalesServer;

/** Issue 3: the product-list order screen (tall screen so every product row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OrderListActivityTest {
    private DatabaseHelper db;
    /**
     * Null unless the test called stockOn; tearDown stops it only when set.
     */
    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.seed(db);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        TestSupport.closeDb();
    }

    /** A running server, the seller logged in, and the "stock" setting on. */
    private User stockOn() throws Exception {
        // Port 0 gives a free port; login stores the seller for the screen and returns it, so the
        // test can query server stock.
        server = new SalesServer(TestSupport.DATA);
        User user = TestSupport.login(db, server.start(0));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("stock", true).commit();
        return user;
    }

    private OrderListActivity open(Client c) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class).putExtra("ID", c.getId());
        OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The quantity field of the row showing that product. */
    private static EditText row(Activity a, String product) {
        // Only rows attached to the RecyclerView are searched, which is why the class uses a tall
        // screen; a product with no row fails the test.
        RecyclerView rv = a.findViewById(R.id.recycler_view_product_order);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.txtProductName)).getText().toString().equals(product)) {
                return rv.getChildAt(i).findViewById(R.id.ed_txtProductQuantity);
            }
        }
        throw new AssertionError("no row for " + product);
    }

    static void type(Activity a, String product, String quantity) {
        EditText e = row(a, product);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e); // Robolectric keeps getCurrentFocus apart from the view focus
        // Setting the text on the focused field drives the line update; idling lets the work it
        // posts finish before the caller asserts.
        e.setText(quantity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<Detalle> lines(Client c) throws Exception {
        // Lines are keyed by the client's web id.
        return db.getDetalleDao().queryForEq(Detalle.CLIENTE_ID, c.getWebId());
    }

    @Test
    public void typedQuantitiesBecomeLinesAndSaveMakesTheInvoice() throws Exception {
        Client c = TestSupport.client(db, 201);
        OrderListActivity a = open(c);
        // The list shows all 10 products.
        assertEquals(10, ((RecyclerView) a.findViewById(R.id.recycler_view_product_order)).getAdapter().getItemCount());
        // YOGURT 2 × 2.10 = 4.20 and QUESO 3 × 3.25 = 9.75 give subtotal 13.95; only YOGURT
        // carries 15 % IVA (0.63), giving total 14.58.
        type(a, "YOGURT FRUTILLA 1L", "2");
        type(a, "QUESO FRESCO 500G", "3");
        assertEquals(2, count(c));
        assertEquals("13.95", text(a, R.id.txt_subtotal));
        assertEquals("14.58", text(a, R.id.txt_total));
        // An empty quantity removes QUESO's line, leaving 4.20 and 4.83.
        type(a, "QUESO FRESCO 500G", "");
        assertEquals(1, count(c));
        assertEquals("4.20", text(a, R.id.txt_subtotal));
        assertEquals("4.83", text(a, R.id.txt_total));

        a.findViewById(R.id.btn_save_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog observation = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(observation).getView()).setText("entregar temprano");
        observation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Maestro> saved = db.getMaestroDao().queryForEq(Maestro.CLIENTE_ID, 201);
        assertEquals(1, saved.size());
        assertEquals("001-002-000001521", saved.get(0).getNumeroFactura());
        assertEquals("ENTREGAR TEMPRANO", saved.get(0).getObservacion());
        // Rounded half up to two places before comparison, because the stored total can carry more
        // digits.
        assertEquals("4.83", saved.get(0).getTotal().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        assertEquals(1521, db.getFacturaNum().getNumfac());
        assertEquals(1, TestSupport.client(db, 201).getMovilStatus());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(c.getId(), shadowOf(a).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void editedQuantityRecountsAGiftBySaleValue() throws Exception {
        // type 1: each $5 of JUGO DE NARANJA 1L (1.60) gives one AGUA SIN GAS 600ML
        db.getPromocionDao().create(new Promocion(new JSONObject("{\"id\": 3, \"emp_id\": 1, \"nombre\": \"JUGO: 1 AGUA CADA $5\","
                + " \"tipo\": 1, \"porcentaje_desc_total\": 0, \"promo_id\": 3, \"producto_id\": 108, \"categoria_id\": 0, \"marca_id\": 0,"
                + " \"cantidad\": 0, \"valor_venta\": 5, \"porcentaje_desc\": 0, \"prod_id_entrega\": 109, \"cantidad_entrega\": 1,"
                + " \"nombre_producto_entrega\": \"AGUA SIN GAS 600ML\"}")));
        Client c = TestSupport.client(db, 201);
        OrderListActivity a = open(c);
        // 4 × 1.60 = 6.40 earns 1 gift; changing to 7 gives 11.20, which earns 2, and the same
        // gift line is updated rather than a second one added.
        type(a, "JUGO DE NARANJA 1L", "4");
        type(a, "JUGO DE NARANJA 1L", "7");
        List<Detalle> gifts = db.getDetalleDao().queryBuilder().where().eq("producto", 109).and().eq("internet", 10).query();
        assertEquals(1, gifts.size());
        assertEquals(2, gifts.get(0).getCantidad());
    }

    @Test
    public void noSaleReasonClosesTheClient() throws Exception {
        Client c = TestSupport.client(db, 202);
        OrderListActivity a = open(c);
        Toolbar toolbar = a.findViewById(R.id.toolbar_orderList);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_motive).isVisible());
        // The action is run through the toolbar's menu, where the screen's options menu lives.
        toolbar.getMenu().performIdentifierAction(R.id.menu_motive, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog motive = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.Spinner) motive.findViewById(R.id.spn_motives)).setSelection(0);
        motive.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<DetalleMotivo> reasons = db.getDetalleMotivoDao().queryForEq(DetalleMotivo.CLIENTE_ID, 202);
        assertEquals(1, reasons.size());
        assertEquals("LOCAL CERRADO", reasons.get(0).getMotivo());
        assertEquals(2, TestSupport.client(db, 202).getMovilStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingWithoutSavingDiscardsTheLines() throws Exception {
        Client c = TestSupport.client(db, 203);
        // Status 1 is set beforehand so the discard can be seen resetting it to 0.
        c.setMovilStatus(1);
        db.getClientDao().update(c);
        OrderListActivity a = open(c);
        type(a, "MORTADELA 500G", "4");
        assertEquals(1, count(c));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(c));
        assertEquals(0, TestSupport.client(db, 203).getMovilStatus());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withStockOnTheServerReservesOrRefuses() throws Exception {
        User user = stockOn();
        Client c = TestSupport.client(db, 201);
        OrderListActivity a = open(c);
        // Reserving 3 YOGURT takes server stock from 120 to 117, and the line is stored with
        // internet 0.
        type(a, "YOGURT FRUTILLA 1L", "3");
        TestSupport.waitFor(() -> count(c) == 1);
        assertEquals(0, lines(c).get(0).getInternet());
        assertEquals(117, TestSupport.serverStock(user, 102));

        // Six GASEOSA exceed the 5 held, so no line is added and server stock stays at 5.
        type(a, "GASEOSA COLA 3L", "6");
        TestSupport.waitFor(() -> message().startsWith("NO HAY")); // the progress dialog is an AlertDialog too
        assertEquals("NO HAY SUFICIENTE STOCK \n ACTUALMENTE DISPONE DE 5 PRODUCTOS", message());
        assertEquals(1, count(c));
        assertEquals(5, TestSupport.serverStock(user, 110));
    }

    @Test
    public void discardingWithStockOnReleasesOnlyTheReservedUnits() throws Exception {
        User user = stockOn();
        Client c = TestSupport.client(db, 201);
        OrderListActivity a = open(c);
        // Only the 12 bought units are reserved, taking 240 to 228; the free unit is not, and
        // discarding returns exactly those 12.
        type(a, "LECHE ENTERA 1L", "12");
        TestSupport.waitFor(() -> count(c) == 2); // the line and its free unit (12 + 1)
        assertEquals(228, TestSupport.serverStock(user, 101));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> count(c) == 0);
        assertEquals(240, TestSupport.serverStock(user, 101));
    }

    private static String message() {
        // Returns "" when there is no dialog or no message, so startsWith in waitFor never meets
        // null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /**
     * Wraps lines so waitFor conditions can call it; a failed query returns -1, which never
     * matches an expected count.
     */
    private long count(Client c) {
        try {
            return lines(c).size();
        } catch (Exception e) {
            return -1;
        }
    }
}

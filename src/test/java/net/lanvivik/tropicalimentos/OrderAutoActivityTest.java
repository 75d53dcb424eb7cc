/*
 * Tests for the van sale screen, which sells from a local ProductAuto stock. They check that a
 * quantity above the van's stock is refused, and that saving writes one Maestro plus a single
 * Cobros row numbered "TEMPORAL", tied to the order by uuid, and takes the units out of stock.
 * Saving again must not take the units twice, and discarding a saved sale returns them. Rows are
 * filled with OrderListActivityTest's static type and text helpers, and the tall screen qualifier
 * lays out every product row.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.ProductAuto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5: the van sale (autoventa) screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OrderAutoActivityTest {
    /**
     * Reseeded in every setUp.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.seed(db);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private OrderAutoActivity open(Client c) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderAutoActivity.class).putExtra("ID", c.getId());
        OrderAutoActivity a = Robolectric.buildActivity(OrderAutoActivity.class, intent).setup().get();
        // Idles after setup, so the product rows and any start-up work are in place before typing.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private int stock(int webId) throws Exception {
        // Reads the first ProductAuto row for the product's web id.
        return db.getProductAutoDao().queryForEq(ProductAuto.WEBID, webId).get(0).getStock();
    }

    /**
     * Save, fill the observation dialog's EditText, then OK, idling after each click so the next
     * dialog and the database writes happen.
     */
    private void save(Activity a, String observation) {
        a.findViewById(R.id.btn_save_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(observation);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vanSaleRefusesAboveStockAndSavesWithTemporaryInvoice() throws Exception {
        Client c = TestSupport.client(db, 201);
        OrderAutoActivity a = open(c);
        // The van list holds 5 products, unlike the 10 of the ordinary list screen.
        assertEquals(5, ((RecyclerView) a.findViewById(R.id.recycler_view_product_order)).getAdapter().getItemCount());
        OrderListActivityTest.type(a, "QUESO FRESCO 500G", "3");
        // QUESO (103) at 3.25 is accepted; 3 GASEOSA exceed the van's 2, so the refusal dialog
        // shows and no line is written.
        OrderListActivityTest.type(a, "GASEOSA COLA 3L", "3");
        assertEquals(a.getString(R.string.product_auto_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<Detalle> lines = db.getDetalleDao().queryForEq(Detalle.CLIENTE_ID, 201);
        assertEquals(1, lines.size());
        assertEquals(103, lines.get(0).getProducto());
        // 3 × 3.25 = 9.75, with no IVA on QUESO.
        assertEquals("9.75", OrderListActivityTest.text(a, R.id.txt_total));

        save(a, "");
        Maestro m = db.getMaestroDao().queryForEq(Maestro.CLIENTE_ID, 201).get(0);
        assertEquals("001-002-000001521", m.getNumeroFactura());
        List<Cobros> temporal = db.getCobrosDao().queryForEq(Cobros.NUMERO, "TEMPORAL");
        assertEquals(1, temporal.size());
        assertEquals(m.getUuid(), temporal.get(0).getUuidOrden());
        assertEquals(9.75f, temporal.get(0).getValor(), 0.001f);
        // The 3 sold units leave 17 of QUESO; GASEOSA stays at 2 because its sale was refused.
        assertEquals(17, stock(103));
        assertEquals(2, stock(110));
        assertEquals(1, TestSupport.client(db, 201).getMovilStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(c.getId(), shadowOf(a).getResultIntent().getIntExtra("id", 0));
        // The result marks this as no devolution; true is the default, so the extra must be
        // present and false.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("devolution", true));
    }

    @Test
    public void savingAgainKeepsOneTemporaryInvoiceTiedToTheOrder() throws Exception {
        OrderAutoActivity first = open(TestSupport.client(db, 201));
        OrderListActivityTest.type(first, "JUGO DE NARANJA 1L", "2");
        // a gift of a product the van does not carry
        db.getDetalleDao().create(new Detalle(201, 999, 1, 0, 10, 0));
        save(first, "");
        assertEquals(1, TestSupport.client(db, 201).getMovilStatus());
        // The 2 JUGO leave 34 of 36; saving the reopened sale keeps 34, so the units are not taken
        // again.
        assertEquals(34, stock(108));
        save(open(TestSupport.client(db, 201)), "");
        assertEquals(34, stock(108));
        List<Maestro> orders = db.getMaestroDao().queryForEq(Maestro.CLIENTE_ID, 201);
        assertEquals(1, orders.size());
        // One Maestro remains, under the next number 1522, and one TEMPORAL row points at its
        // uuid.
        assertEquals("001-002-000001522", orders.get(0).getNumeroFactura());
        List<Cobros> temporal = db.getCobrosDao().queryForEq(Cobros.NUMERO, "TEMPORAL");
        assertEquals(1, temporal.size());
        assertEquals(orders.get(0).getUuid(), temporal.get(0).getUuidOrden());
    }

    @Test
    public void discardingASavedSaleGivesItsStockBackAndDropsItsTemporaryInvoice() throws Exception {
        OrderAutoActivity first = open(TestSupport.client(db, 201));
        OrderListActivityTest.type(first, "JUGO DE NARANJA 1L", "2");
        save(first, "");
        OrderAutoActivity again = open(TestSupport.client(db, 201));
        // Discarding the reopened sale returns the 2 units (34 to 36), deletes the Maestro and its
        // TEMPORAL row, and finishes with RESULT_CANCELED.
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36, stock(108));
        assertEquals(0, db.getMaestroDao().countOf());
        assertEquals(0, db.getCobrosDao().queryForEq(Cobros.NUMERO, "TEMPORAL").size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}

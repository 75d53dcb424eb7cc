/*
 * Robolectric tests of DevolutionActivity, where returned products for seeded client 202 are
 * added, exchanged, deleted and saved. Each answered dialog writes a DevolucionDetalle row at
 * once. Saving adds a DevolucionMaestro, while leaving through the negative answer removes the
 * rows. Helpers: open starts the activity with the client's local id, answerDialog fills the
 * latest DevolutionDialog through its autocomplete, card lays out the list to reach a row's view,
 * lineMenu long-clicks a row and picks a popup action, and lines reads client 202's rows, oldest
 * first.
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
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DevolucionDetalle;
import net.lanvivik.tropicalimentos.data.DevolucionMaestro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevolutionActivityTest {
    private DatabaseHelper db;
    private Client client;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.seed(db);
        // Client 202's discounts and taxes are built into the expected totals below.
        client = db.getClientDao().queryForEq(Client.WEBID, 202).get(0);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private DevolutionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevolutionActivity.class).putExtra("ID", client.getId());
        return Robolectric.buildActivity(DevolutionActivity.class, intent).setup().get();
    }

    /** Types the search into the open DevolutionDialog, picks the only suggestion and answers it. */
    private void answerDialog(String search, String quantity) {
        // Idles first so the dialog opened by the menu click is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        AutoCompleteTextView product = (AutoCompleteTextView) dialog.findViewById(R.id.et_product_devolution);
        product.setText(search);
        // A search that matches nothing leaves the adapter null or empty, and the typed text is
        // sent as it is. Otherwise exactly one suggestion must match, and its full text replaces
        // the search.
        if (product.getAdapter() != null && product.getAdapter().getCount() > 0) {
            assertEquals(1, product.getAdapter().getCount());
            product.setText(product.getAdapter().getItem(0).toString());
        }
        ((EditText) dialog.findViewById(R.id.et_product_quantity_devolution)).setText(quantity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the rows, totals and any toast from the positive button are up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View card(DevolutionActivity activity, int line) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_product_devolution);
        // Measures and lays out the list so findViewHolderForAdapterPosition can reach the rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(line).itemView;
    }

    /** Long-clicks the line and chooses the popup's action. */
    private void lineMenu(DevolutionActivity activity, int line, int action) {
        // The row's container opens a PopupMenu on long click; the test then calls the popup's
        // listener directly with the chosen item.
        card(activity, line).findViewById(R.id.layout_order_container).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private List<DevolucionDetalle> lines() throws Exception {
        // Only client 202's rows, sorted by ascending id, so index 0 is the first line added.
        return db.getDevolucionDetalleDao().queryBuilder().orderBy("id", true).where().eq("cliente_id", 202).query();
    }

    @Test
    public void returnWithExchangeIsSaved() throws Exception {
        DevolutionActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("leche", "3");
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("salchicha", "2");
        assertEquals(2, lines().size());
        // Two lines are counted after two additions.
        assertEquals("2", ((TextView) activity.findViewById(R.id.txt_total_product)).getText().toString());
        // client type 2 has 3 % off family 1 (101); 105 carries IVA 15: 3 * 1.0185 + 2 * 3.2775
        assertEquals("9.61", ((TextView) activity.findViewById(R.id.txt_total_devolution)).getText().toString());

        // The total was 3.0555 + 6.555 = 9.6105, shown as 9.61. Next, row 0 gets an exchange of
        // one queso and row 1 is deleted.
        lineMenu(activity, 0, R.id.menu_action_change);
        answerDialog("queso", "1");
        lineMenu(activity, 1, R.id.menu_action_delete);

        // Only the leche row remains, keeping product 101, quantity 3 and the discounted price,
        // with exchange product 103 and quantity 1.
        List<DevolucionDetalle> rows = lines();
        assertEquals(1, rows.size());
        assertEquals(101, rows.get(0).getProducto());
        assertEquals(3, rows.get(0).getCantidad());
        assertEquals(1.0185f, rows.get(0).getPrecio(), 0.0001f);
        assertEquals(103, rows.get(0).getProductoCambio());
        assertEquals(1, rows.get(0).getCantidadCambio());

        // The total is now 3 × 1.0185 = 3.0555, shown as 3.06; the exchange adds nothing to it.
        assertEquals("3.06", ((TextView) activity.findViewById(R.id.txt_total_devolution)).getText().toString());
        TextView change = card(activity, 0).findViewById(R.id.txt_order_change_product);
        assertEquals("QUESO FRESCO 500G", change.getText().toString());

        // Saving writes one master for client 202, sets the client's movil status to 3 and
        // finishes with RESULT_OK.
        activity.findViewById(R.id.btn_save_data_devolution).performClick();
        List<DevolucionMaestro> masters = db.getDevolucionMaestroDao().queryForAll();
        assertEquals(1, masters.size());
        assertEquals(202, masters.get(0).getClienteId());
        assertEquals(3, db.getClientDao().queryForId(client.getId()).getMovilStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void totalsCountOnlyUnsentRowsAndARowWhoseProductIsGoneStillShows() throws Exception {
        db.getDevolucionDetalleDao().create(new DevolucionDetalle(202, 101, 5, 1, "2026-12-01 10:00:00", 1.0185f, 0, 0)); // sent
        db.getDevolucionDetalleDao().create(new DevolucionDetalle(202, 999, 2, 0, "2026-12-18 10:00:00", 1.5f, 0, 0)); // not listed
        DevolutionActivity activity = open();
        // Only the unsent row is counted: one line, worth 2 × 1.5 = 3.00. The row for product 999
        // still shows, with an empty product name.
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_total_product)).getText().toString());
        assertEquals("3.00", ((TextView) activity.findViewById(R.id.txt_total_devolution)).getText().toString());
        assertEquals("", ((TextView) card(activity, 0).findViewById(R.id.txt_devolution_product)).getText().toString());
    }

    @Test
    public void emptyOrBadEntriesAreRefusedAndLeavingWithoutSavingDiscards() throws Exception {
        DevolutionActivity activity = open();
        // Saving with no lines shows error_product_empty in an AlertDialog.
        activity.findViewById(R.id.btn_save_data_devolution).performClick();
        assertEquals(activity.getString(R.string.error_product_empty),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // an unknown product, then no quantity
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        // No product matches this text, so the dialog refuses it with a toast.
        answerDialog("999 /// NADA", "2");
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("queso", "");
        // Both refusals showed a toast, the last being error_save.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_save), ShadowToast.getTextOfLatestToast());
        // a quantity too long for a number
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("queso", "99999999999");
        // A third toast; after all three refusals no row exists and the form is still open.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(0, lines().size());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("queso", "4");
        assertEquals(1, lines().size());
        // Pressing Back with a line present asks before leaving. The negative answer deletes the
        // unsaved rows, writes no master and finishes with RESULT_CANCELED.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lines().size());
        assertEquals(0, db.getDevolucionMaestroDao().countOf());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

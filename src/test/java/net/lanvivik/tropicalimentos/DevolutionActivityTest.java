package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class DevolutionActivityTest {
    static { org.apache.log4j.BasicConfigurator.configure(); } // TEMPDEBUG
    private DatabaseHelper db;
    private Client client;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.seed(db);
        client = db.getClientDao().queryForEq(Client.WEBID, 201).get(0);
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private DevolutionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevolutionActivity.class).putExtra("ID", client.getId());
        return Robolectric.buildActivity(DevolutionActivity.class, intent).setup().get();
    }

    /** Answers the open DevolutionDialog with "webId /// ..." as the autocomplete gives it. */
    private void answerDialog(String product, String quantity) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_product_devolution)).setText(product);
        ((EditText) dialog.findViewById(R.id.et_product_quantity_devolution)).setText(quantity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lineMenu(DevolutionActivity activity, int line, int action) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_product_devolution);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(line).itemView.findViewById(R.id.layout_order_container).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private List<DevolucionDetalle> lines() throws Exception {
        return db.getDevolucionDetalleDao().queryBuilder().orderBy("id", true).where().eq("cliente_id", 202).query();
    }

    @Test
    public void returnWithExchangeIsSaved() throws Exception {
        DevolutionActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("101 /// LECHE ENTERA 1L /// LAC-001", "3");
        shadowOf(activity).clickMenuItem(R.id.menu_add_product);
        answerDialog("105 /// SALCHICHA VIENESA 500G /// EMB-001", "2");
        assertEquals(2, lines().size());
        assertEquals("2", ((TextView) activity.findViewById(R.id.txt_total_product)).getText().toString());
        // client type 2 has 3 % off family 1 (101); 105 carries IVA 15: 3 * 1.0185 + 2 * 3.2775
        assertEquals("9.61", ((TextView) activity.findViewById(R.id.txt_total_devolution)).getText().toString());

        lineMenu(activity, 0, R.id.menu_action_change);
        answerDialog("103 /// QUESO FRESCO 500G /// LAC-003", "1");
        lineMenu(activity, 1, R.id.menu_action_delete);

        List<DevolucionDetalle> rows = lines();
        assertEquals(1, rows.size());
        assertEquals(101, rows.get(0).getProducto());
        assertEquals(3, rows.get(0).getCantidad());
        assertEquals(1.0185f, rows.get(0).getPrecio(), 0.0001f);
        assertEquals(103, rows.get(0).getProductoCambio());
        assertEquals(1, rows.get(0).getCantidadCambio());

        assertEquals("3.06", ((TextView) activity.findViewById(R.id.txt_total_devolution)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view_product_devolution);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("QUESO FRESCO 500G", ((TextView) card.findViewById(R.id.txt_order_change_product)).getText().toString());

        activity.findViewById(R.id.btn_save_data_devolution).performClick();
        List<DevolucionMaestro> masters = db.getDevolucionMaestroDao().queryForAll();
        assertEquals(1, masters.size());
        assertEquals(202, masters.get(0).getClienteId());
        assertEquals(3, db.getClientDao().queryForId(client.getId()).getMovilStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of CobrosActivity, which lists the open invoices of seeded client 201 and
 * records payments through a CobrosDialog. The helpers drive the UI: open starts the activity,
 * list lays out the RecyclerView so its rows exist, fill taps a row and fills in the dialog, and
 * ok presses the positive button and drains the main looper. The tests check Pagos rows, invoice
 * balances and movil status, toasts and dialogs. With a local SalesServer and the stock preference
 * on, they also check the upload. tearDown stops any server that was started and closes the
 * database.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Pagos;
import net.lanvivik.tropicalimentos.data.User;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import salesserver.SalesServer;

@RunWith(RobolectricTestRunner.class)
public class CobrosActivityTest {
    private DatabaseHelper db;
    private Client client;
    /**
     * Set only by serverAndLogin; it stays null in tests that need no server, which is why
     * tearDown checks it.
     */
    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.seed(db);
        // Client 201 is the seeded client whose invoices these tests pay.
        client = db.getClientDao().queryForEq(Client.WEBID, 201).get(0);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        TestSupport.closeDb();
    }

    private CobrosActivity open() {
        // The activity receives the client's local database id in the ID extra, not its web id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CobrosActivity.class).putExtra("ID", client.getId());
        return Robolectric.buildActivity(CobrosActivity.class, intent).setup().get();
    }

    private RecyclerView list(CobrosActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_cobros);
        // A RecyclerView gets no child views until it is measured and laid out; 480x800 fits the
        // rows used here, so findViewHolderForAdapterPosition can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the invoice line and fills CobrosDialog (type: 0 cash, 2 cheque); returns it unanswered. */
    private AlertDialog fill(CobrosActivity activity, int line, int type, String value, String number) {
        list(activity).findViewHolderForAdapterPosition(line).itemView.findViewById(R.id.layout_container_cobros_info).performClick();
        // Idles the main looper so the work posted by the click has shown the dialog before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spn_type_payment)).setSelection(type);
        // Idles again so the spinner's selection listener has shown or hidden the number and date
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.edt_value_payment)).setText(value);
        ((EditText) dialog.findViewById(R.id.edt_number_payment)).setText(number);
        return dialog;
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the work started by the positive button, such as the list refresh,
        // has run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cobros invoice(int webId) throws Exception {
        return db.getCobrosDao().queryForEq(Cobros.WEBID, webId).get(0);
    }

    private String shownMessage() {
        return shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void cashAndChequePaymentsLowerTheBalance() throws Exception {
        CobrosActivity activity = open();
        RecyclerView list = list(activity);
        // The seed gives client 201 two open invoices.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView number = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_cobros_info_number);
        assertEquals("001-002-000001401", number.getText().toString());

        AlertDialog dialog = fill(activity, 0, 0, "10", "");
        // The dialog shows the balance 45.80 and the invoice date; for cash the cheque date row
        // stays hidden.
        assertEquals("45.80", ((TextView) dialog.findViewById(R.id.txt_cobros_value)).getText().toString());
        assertEquals("2026-11-23", ((TextView) dialog.findViewById(R.id.txt_cobros_date)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.linear_date).getVisibility());
        ok(dialog);
        // Paying 10 on 45.80 leaves 35.80 and sets the invoice's movil status to 1.
        assertEquals(35.8f, invoice(501).getValor(), 0.001f);
        assertEquals(1, invoice(501).getMovilStatus());

        // Type 2 (cheque) on the second row shows both the number and date rows; paying 12.35
        // brings invoice 502 to 0.
        dialog = fill(activity, 1, 2, "12.35", "1234");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_number).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_date).getVisibility());
        dialog.findViewById(R.id.txt_date_payment).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 11 is December and the stored date is
        // 2026-12-05.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ok(dialog);

        // Ordering by id puts the cash payment first and the cheque second.
        List<Pagos> pagos = db.getPagosDao().queryBuilder().orderBy("id", true).query();
        assertEquals(2, pagos.size());
        assertEquals(501, pagos.get(0).getFacturaWebId());
        assertEquals("EFE", pagos.get(0).getTipo());
        assertEquals(10f, pagos.get(0).getValor(), 0.001f);
        assertEquals(502, pagos.get(1).getFacturaWebId());
        assertEquals("CHE", pagos.get(1).getTipo());
        assertEquals(1234, pagos.get(1).getNumero());
        assertEquals("2026-12-05", pagos.get(1).getFechaCheque());
        assertEquals(0f, invoice(502).getValor(), 0.001f);
        // the paid invoice leaves the list
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // more than the balance left (35.80) is refused
        ok(fill(activity, 0, 0, "35.81", ""));
        // An overpayment shows the txt_not_value toast instead of saving.
        assertEquals(activity.getString(R.string.txt_not_value), ShadowToast.getTextOfLatestToast());
        // a cheque needs its number
        ok(fill(activity, 0, 2, "5", ""));
        assertEquals(activity.getString(R.string.txt_message_data), ShadowToast.getTextOfLatestToast());
        // Neither refused payment added a Pagos row or changed the 35.80 balance.
        assertEquals(2, db.getPagosDao().countOf());
        assertEquals(35.8f, invoice(501).getValor(), 0.001f);
    }

    private User serverAndLogin() throws Exception {
        // Port 0 lets the server pick a free port. With the stock preference set to true, a saved
        // payment is uploaded at once, and the tests below rely on this.
        server = new SalesServer(TestSupport.DATA);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("stock", true).commit();
        return TestSupport.login(db, port);
    }

    @Test
    public void paymentIsSentToTheServer() throws Exception {
        User user = serverAndLogin();
        CobrosActivity activity = open();
        ok(fill(activity, 0, 0, "10", ""));
        // The upload finishes away from the test thread, so this polls until the payment reaches
        // movil status 1, counting query errors as not yet.
        TestSupport.waitFor(() -> {
            try {
                return db.getPagosDao().queryForAll().get(0).getMovilStatus() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // After the upload the invoice moves from status 1 to 2, and the data_sended message is
        // shown.
        assertEquals(2, invoice(501).getMovilStatus());
        assertEquals(activity.getString(R.string.data_sended), shownMessage());
        // The server's stored cobro points to invoice 501 and holds 35.8, which is the balance
        // left, not the 10 paid.
        JSONArray cobros = TestSupport.get(user, "Datos/Obtener/" + user.getToken()).getJSONArray("cobros");
        assertEquals(501, cobros.getJSONObject(0).getInt("id_factura"));
        assertEquals(35.8, cobros.getJSONObject(0).getDouble("valor"), 0.001);
    }

    @Test
    public void invoiceGoneBeforeThePaymentRecordsNothing() throws Exception {
        CobrosActivity activity = open();
        db.getCobrosDao().delete(invoice(501)); // replaced by a download while listed
        ok(fill(activity, 0, 0, "10", ""));
        // Saving against an invoice that was deleted writes no payment.
        assertEquals(0, db.getPagosDao().countOf());
    }

    @Test
    public void uploadWithoutAServerLinkSaysSoAndLeavesNoSpinner() throws Exception {
        // Upload is on but no login was made, so there is no server link to send to.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("stock", true).commit();
        CobrosActivity activity = open();
        ok(fill(activity, 0, 0, "10", ""));
        assertEquals(activity.getString(R.string.validate_link), shownMessage());
        // The validate_link message is shown and no ProgressDialog is left on screen.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void invoiceUnknownToTheServerShowsItsError() throws Exception {
        serverAndLogin();
        // Invoice 599 exists only in the local database and is unknown to the server.
        db.getCobrosDao().create(new Cobros(599, 201, "2026-12-10", "001-002-000001599", 20f));
        CobrosActivity activity = open();
        // It appears as a third row, at position 2.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        ok(fill(activity, 2, 0, "5", ""));
        // Waits until the server's error text for invoice 599 is shown.
        TestSupport.waitFor(() -> shownMessage().contains("Factura no existe: 599"));
        // After the refusal the payment stays at movil status 0 while the invoice is at 1.
        assertEquals(0, db.getPagosDao().queryForAll().get(0).getMovilStatus());
        assertEquals(1, invoice(599).getMovilStatus());
    }
}

/*
 * Checks that MainActivity prints a client's saved order over Bluetooth, keeps the printed text
 * for reprinting, prints a day summary, and refuses to print without a printer address. setUp
 * seeds the database through TestSupport, sets client 201's movil status to 1, and adds one
 * Maestro header and one Detalle line for that client before it builds the activity, so the order
 * exists when the activity starts. printer() replaces the socket's output with a pipe, and read()
 * drains that pipe, so each test compares the exact bytes the app sent.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.RePrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The receipt printer is Robolectric's Bluetooth socket: what the app writes is read back here.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final String PRINTER = "00:11:22:33:AA:BB";
    private DatabaseHelper db;
    private MainActivity activity;
    private Client client;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        TestSupport.prepareMain(db);
        client = db.getClientDao().queryForEq(Client.WEBID, 201).get(0);
        client.setMovilStatus(1);
        db.getClientDao().update(client);
        // The header's two amounts, 10.00 and 11.50, and its bill number are the values the first
        // test looks for in the receipt.
        db.getMaestroDao().create(new Maestro("2026-12-18 10:00:00", 201, new BigDecimal("10.00"), new BigDecimal("11.50"),
                0, 0, 0, false, "001-002-000001521", ""));
        // This line holds 4 units at 2.5, which the receipt must show as 4 x 2.50 = 10.00.
        db.getDetalleDao().create(new Detalle(201, 101, 4, 2.5f, 2, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private PipedInputStream printer() throws Exception {
        // commit() writes the preference synchronously, so the address is stored before the app
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("printer", PRINTER).commit();
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The pipe holds 64 KiB, and nothing reads it until the app has finished writing, so a
        // whole receipt must fit in that buffer.
        PipedInputStream received = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(received));
        return received;
    }

    private static String read(PipedInputStream received) throws Exception {
        // The method takes only what is buffered now. The tests call it right after the print call
        // returns, so they rely on every write being done by then.
        byte[] bytes = new byte[received.available()];
        received.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void printsTheSavedOrderThenReprintsIt() throws Exception {
        PipedInputStream received = printer();
        activity.print(client.getId());
        String receipt = read(received);
        assertTrue(receipt, receipt.contains(client.getLocal()) && receipt.contains("001-002-000001521"));
        assertTrue(receipt, receipt.contains("4 x 2.50 = 10.00") && receipt.contains("11.50"));
        // Printing marks the order as printed and stores a RePrint row whose text equals exactly
        // what was sent.
        assertTrue(db.getMaestroDao().queryForAll().get(0).isImpresion());
        RePrint rePrint = db.getRePrintDao().queryForAll().get(0);
        assertEquals(receipt, rePrint.getPrint());

        // The client's menu offers the reprint; tapping today's row writes the same text again.
        received = printer();
        activity.rePrint(client.getId());
        // Runs pending main-looper work so the reprint dialog fragment is added and can be found
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reprint_dialog");
        RecyclerView list = dialog.getDialog().findViewById(R.id.my_recycler_view_bills);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.layout_container_reprint).performClick();
        assertEquals(receipt, read(received));
    }

    @Test
    public void printsTheDaySummary() throws Exception {
        PipedInputStream received = printer();
        activity.printResume("RESUMEN");
        assertTrue(read(received).startsWith("RESUMEN"));
    }

    @Test
    public void withoutPrinterAddressShowsAnErrorAndStoresNothing() throws Exception {
        // printer() is not called here, so no printer preference is set.
        activity.print(client.getId());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.printer_no_address), shadowOf(error).getMessage());
        // The failed print leaves the order unprinted and creates no RePrint row.
        assertFalse(db.getMaestroDao().queryForAll().get(0).isImpresion());
        assertEquals(0, db.getRePrintDao().countOf());
    }
}

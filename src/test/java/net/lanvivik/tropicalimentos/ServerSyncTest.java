/*
 * Drives MainActivity's login dialog and its download against a SalesServer that serves the
 * TestSupport data file on a free local port. fillLogin types the server URL, user and password
 * into the dialog's fields by position and presses OK. The answers arrive asynchronously, so each
 * check waits with TestSupport.waitFor. The tests check four things: a login stores the user and
 * downloads the data; a second download updates rows instead of adding them; storeData refreshes a
 * product whose orden is empty; and a wrong password stores no user.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Product;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import salesserver.SalesServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private SalesServer server;
    private int port;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        server = new SalesServer(TestSupport.DATA);
        // Port 0 lets the system pick a free port, and the returned one goes into the login URL.
        port = server.start(0);
        db = TestSupport.db();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.closeDb();
    }

    private void fillLogin(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The form's first three children must be the URL, login and password fields, in that
        // order.
        LinearLayout form = (LinearLayout) org.robolectric.Shadows.shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("http://127.0.0.1:" + port);
        ((EditText) form.getChildAt(1)).setText("cmendoza");
        ((EditText) form.getChildAt(2)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginStoresTheUserAndDownloadsTheData() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        fillLogin("tropical123");
        // Waits until all 12 clients of the data file are stored; a query that throws counts as
        // not done yet.
        TestSupport.waitFor(() -> {
            try {
                return db.getClientDao().countOf() == 12;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("cmendoza", db.getUser().getLogin());
        assertEquals(10, db.getProductDao().countOf());

        // A second download updates the rows instead of doubling them.
        org.robolectric.Shadows.shadowOf(controller.get()).clickMenuItem(R.id.action_download);
        // The second download counts as finished when the toast count reaches two, so a change in
        // how many toasts login or download show would break this wait.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(12, db.getClientDao().countOf());
        assertEquals(10, db.getProductDao().countOf());
        // There is still exactly one FacturaNum row after two downloads.
        assertEquals(1, db.getFacturaNumDao().countOf());

        // A product sent again with an empty orden is still refreshed.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(TestSupport.DATA.toPath()), StandardCharsets.UTF_8));
        // The first product in the file must have webId 101, or the check below would read a
        // product that was not changed.
        data.getJSONArray("productos").getJSONObject(0).put("orden", "").put("importe", 1.15);
        MainActivity.storeData(db, data);
        assertEquals(1.15f, db.getProductDao().queryForEq(Product.WEBID, 101).get(0).getImporte(), 0.001f);
        controller.destroy();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        fillLogin("wrong");
        // The refusal is detected as the latest dialog carrying a message.
        TestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage() != null);
        assertNull(db.getUser());
    }
}

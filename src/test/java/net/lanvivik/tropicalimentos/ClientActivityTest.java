/*
 * Robolectric tests of ClientActivity's new-client form against a seeded database. Each test
 * builds the activity, fills in some fields or leaves them empty, and clicks save. It then checks
 * the dialog shown, whether the activity finishes, and which NewClient and Client rows were
 * written. setUp seeds the database before every test and tearDown closes it, so each test starts
 * from the same data. fillAndSave fixes every field except owner and RUC, and shownMessage reads
 * the latest platform AlertDialog.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.NewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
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

    /** Fills the form (spinners: day MARTES, route RUTA NORTE, first nivel 4, credit type A) and saves. */
    private ClientActivity fillAndSave(String owner, String ruc) {
        // setup() runs the activity through create, start and resume, so the form's views exist
        // before they are filled.
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_client_propietario)).setText(owner);
        ((EditText) activity.findViewById(R.id.et_client_local)).setText("tienda nueva");
        ((EditText) activity.findViewById(R.id.et_client_phone1)).setText("022334455");
        ((EditText) activity.findViewById(R.id.et_client_ruc)).setText(ruc);
        ((EditText) activity.findViewById(R.id.et_client_principal_street)).setText("amazonas");
        ((EditText) activity.findViewById(R.id.et_client_secundary_street)).setText("colon");
        ((EditText) activity.findViewById(R.id.et_client_number)).setText("n12-3");
        ((Spinner) activity.findViewById(R.id.spn_client_day)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spn_route)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spn_client_nivel4)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spn_client_credit_type)).setSelection(2);
        // The click runs the save handler at once, so the caller can check the result, dialogs or
        // rows right after it returns.
        activity.findViewById(R.id.btn_save_data_client).performClick();
        return activity;
    }

    private String shownMessage() {
        // Reads the message of the most recently shown android.app.AlertDialog, which is how the
        // form reports refused input.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void newClientIsStoredWithNegativeWebId() throws Exception {
        ClientActivity activity = fillAndSave("juan perez", "1712345678");
        // A good save sets RESULT_OK and finishes the form.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Exactly one NewClient row exists. Its text is upper-cased, the day is stored as spinner
        // position 3, and the route and credit type are stored as the chosen labels.
        List<NewClient> added = db.getNewClientDao().queryForAll();
        assertEquals(1, added.size());
        assertEquals("JUAN PEREZ", added.get(0).getPropietario());
        assertEquals(3, added.get(0).getDia());
        assertEquals("RUTA NORTE", added.get(0).getRuta());
        assertEquals("A", added.get(0).getTipoCredito());
        // The first locally created client gets web id -1. Its full address joins the main street,
        // the number, "Y" and the cross street.
        Client client = db.getClientDao().queryForEq(Client.WEBID, -1).get(0);
        assertEquals("AMAZONAS N12-3 Y COLON", client.getDireccionCompleta());
        assertEquals("1712345678", client.getRuc());

        // the next one takes one less than the lowest local web id
        fillAndSave("maria lopez", "1712345678001");
        // With -1 already taken, the second client gets -2; this save also shows that a
        // 13-character RUC is accepted.
        assertEquals(1, db.getClientDao().queryForEq(Client.WEBID, -2).size());
    }

    @Test
    public void emptyFieldsAndBadRucAreRefused() throws Exception {
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_client_local)).setText("tienda");
        // Only the local name is filled in before saving.
        activity.findViewById(R.id.btn_save_data_client).performClick();
        String message = shownMessage();
        // The message names every empty required field and leaves out the one that was given.
        assertTrue(message, message.contains("PROPIETARIO") && message.contains("RUC") && message.contains("DÍA"));
        assertFalse(message, message.contains("LOCAL"));
        assertFalse(activity.isFinishing());

        // A nine-digit RUC is refused with the ruc_invalidate_digit text.
        activity = fillAndSave("juan perez", "171234567");
        assertEquals(activity.getString(R.string.ruc_invalidate_digit), shownMessage());
        assertFalse(activity.isFinishing());
        // Neither refusal wrote anything: there is no NewClient row and no Client with a web id of
        // zero or below.
        assertEquals(0, db.getNewClientDao().countOf());
        assertEquals(0, db.getClientDao().queryBuilder().where().le(Client.WEBID, 0).countOf());
    }

    @Test
    public void registeredRucIsRefusedButAllNinesSaves() throws Exception {
        // A RUC that the seeded data already holds is refused with the ruc_invalidate text.
        ClientActivity activity = fillAndSave("juan perez", "1708452139");
        assertEquals(activity.getString(R.string.ruc_invalidate), shownMessage());
        assertFalse(activity.isFinishing());
        assertEquals(0, db.getNewClientDao().countOf());

        // The all-nines RUC is not checked against existing clients: two saves with it both finish
        // and leave two NewClient rows.
        fillAndSave("juan perez", "9999999999");
        assertTrue(fillAndSave("maria lopez", "9999999999").isFinishing());
        assertEquals(2, db.getNewClientDao().countOf());
    }

    @Test
    public void locationIsAskedWithCoarseAloneAndStopsWhenTheFormIsLeft() throws Exception {
        db.getGPSDao().deleteBuilder().delete(); // no setting: a location is required
        // Only the coarse permission is granted, showing that the location request starts without
        // the fine one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ClientActivity> form = Robolectric.buildActivity(ClientActivity.class).setup();
        // Opening the form starts exactly one location request.
        assertEquals(1, TestSupport.gpsRequests());
        shadowOf(form.get()).clickMenuItem(android.R.id.home);
        assertTrue(form.get().isFinishing());
        // After pressing Up and going through pause, stop and destroy, no location request is left
        // running.
        form.pause().stop().destroy();
        assertEquals(0, TestSupport.gpsRequests());
    }
}

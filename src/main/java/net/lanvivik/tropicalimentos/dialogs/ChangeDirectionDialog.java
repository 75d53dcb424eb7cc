/*
 * Lets the user edit a stored client's owner name, local, ruc, street address, email and phone in
 * an alert dialog, and hands the result to the host. The client id travels in the fragment
 * arguments; loadClient reads the row through a lazily acquired ORMLite helper and pre-fills the
 * fields. On OK the input is checked in order: six required fields, then the email if one was
 * typed, then the ruc length. The first failure shows a toast and passes the client to the
 * listener's showDialog, while success passes every field value to direction.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.NewClient;

import org.apache.log4j.Logger;

public class ChangeDirectionDialog extends DialogFragment {

    /**
     * Bundle key under which newInstace stores the client id and loadClient reads it back.
     */
    protected static final String CLIENTID = "CLIENTID";

    private final Logger log = Logger.getLogger(ChangeDirectionDialog.class
            .getSimpleName());

    /**
     * Bound in onCreateDialog and read by the OK handler; loadClient fills the same views through
     * its own findViewById lookups.
     */
    protected EditText edt_change_email;
    protected EditText edt_change_phone;

    protected EditText edt_street_principal;
    protected EditText edt_street_secundary;
    protected EditText edt_number;

    protected EditText edt_change_name;
    protected EditText edt_change_local;
    protected EditText edt_change_ruc;

    /**
     * Set by loadClient and passed to every listener call; the dialog never changes it. It stays
     * null if the load fails.
     */
    private Client client;

    private Context parent;
    /**
     * Filled on first use by getDBHelper; null means this fragment holds no helper reference,
     * which onDestroy relies on.
     */
    private DatabaseHelper db;

    /**
     * Host callback, assigned in onAttach only when the attached context implements
     * DirectionListener.
     */
    protected DirectionListener listener;

    /**
     * The id goes into the arguments bundle, not a field, so loadClient can read it when the
     * dialog is built. A missing key reads back as 0.
     */
    public static ChangeDirectionDialog newInstace(int clientId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CLIENTID, clientId);
        ChangeDirectionDialog fragment = new ChangeDirectionDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_change_direction, null);
        // The views must be bound before loadClient and the OK handler use them. Any exception
        // here is logged, and the dialog is still created, possibly without its view or buttons.
        try {
            edt_street_principal = (EditText) view
                    .findViewById(R.id.edt_street_principal);
            edt_street_secundary = (EditText) view
                    .findViewById(R.id.edt_street_secundary);
            edt_number = (EditText) view.findViewById(R.id.edt_number);

            edt_change_name = (EditText) view
                    .findViewById(R.id.edt_change_name);
            edt_change_local = (EditText) view
                    .findViewById(R.id.edt_change_local);
            edt_change_ruc = (EditText) view.findViewById(R.id.edt_change_ruc);
            edt_change_email = (EditText) view
                    .findViewById(R.id.edt_change_email);
            edt_change_phone = (EditText) view
                    .findViewById(R.id.edt_change_phone);

            // Also sets the client field that both button paths pass to the listener.
            loadClient(view);

            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Name, local, ruc, both streets and number are required; email and
                            // phone may be empty. With a gap, the user sees a toast and showDialog
                            // gets the current client instead of direction being called.
                            if (TextUtils.isEmpty(edt_change_name.getText()
                                    .toString())
                                    || TextUtils.isEmpty(edt_change_local
                                    .getText().toString())
                                    || TextUtils.isEmpty(edt_change_ruc
                                    .getText().toString())
                                    || TextUtils.isEmpty(edt_street_principal
                                    .getText().toString())
                                    || TextUtils.isEmpty(edt_street_secundary
                                    .getText().toString())
                                    || TextUtils.isEmpty(edt_number.getText()
                                    .toString())) {
                                Toast.makeText(
                                        getActivity(),
                                        getResources().getString(
                                                R.string.txt_message_data_empty),
                                        Toast.LENGTH_SHORT).show();
                                listener.showDialog(client);
                            } else {
                                // Validacion para el email
                                if (!TextUtils.isEmpty(edt_change_email
                                        .getText().toString())) {
                                    // Only checked when something was typed. The email pattern
                                    // must match the whole string, not just part of it.
                                    if (!validarEmail(edt_change_email
                                            .getText().toString())) {
                                        Toast.makeText(
                                                getActivity(),
                                                getResources()
                                                        .getString(
                                                                R.string.correo_invalidate),
                                                Toast.LENGTH_SHORT).show();
                                        listener.showDialog(client);
                                        // Returning here skips the ruc check, so a click produces
                                        // at most one error toast and one showDialog call.
                                        return;
                                    }
                                }

                                // Reached only when the required fields and email pass. On success
                                // direction gets the values in its parameter order, with an empty
                                // string in the menID slot, and an empty email or phone passed on
                                // as an empty string.
                                if (!checkDigitRuc(edt_change_ruc.getText()
                                        .toString())) {
                                    Toast.makeText(
                                            getActivity(),
                                            getResources()
                                                    .getString(
                                                            R.string.ruc_invalidate_digit),
                                            Toast.LENGTH_SHORT).show();
                                    listener.showDialog(client);
                                } else
                                    listener.direction(client, "",
                                            edt_change_name.getText()
                                                    .toString(),
                                            edt_change_local.getText()
                                                    .toString(),
                                            edt_change_ruc.getText().toString(),
                                            edt_change_email.getText()
                                                    .toString(),
                                            edt_street_principal.getText()
                                                    .toString(),
                                            edt_street_secundary.getText()
                                                    .toString(),
                                            edt_number.getText().toString(),
                                            edt_change_phone.getText()
                                                    .toString());
                            }
                        }
                    });
            // Cancel closes the dialog without calling either listener method.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
        } catch (Exception e) {
            log.error("", e);
        }
        return builder.create();
    }

    /**
     * Tests the length alone: a 10 or 13 character string returns true and any other length false.
     * For example, a 12-character entry is rejected, while any 10 characters, digits or not, are
     * accepted.
     */
    private boolean checkDigitRuc(String ruc) {
        if (ruc.length() == 10 || ruc.length() == 13)
            return true;
        return false;
    }

    /**
     * Full-match test against Android's built-in email pattern, so text after a valid address
     * makes it return false.
     */
    private boolean validarEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Reads the id from the arguments, loads the client row and copies owner, local, ruc, streets,
     * number, email and first phone into their views. For an unknown id, queryForId returns null
     * and the first getter throws. That error is logged and the fields keep their layout contents.
     */
    private void loadClient(View v) {
        try {
            int clientId = getArguments().getInt(CLIENTID);
            Dao<Client, Integer> clientDao = getDBHelper().getClientDao();
            client = clientDao.queryForId(clientId);
            EditText edt_change_name = (EditText) v
                    .findViewById(R.id.edt_change_name);
            edt_change_name.setText(client.getPropietario());

            EditText edt_change_local = (EditText) v
                    .findViewById(R.id.edt_change_local);
            edt_change_local.setText(client.getLocal());

            EditText edt_change_ruc = (EditText) v
                    .findViewById(R.id.edt_change_ruc);
            edt_change_ruc.setText(client.getRuc());

            EditText edt_change_direction = (EditText) v
                    .findViewById(R.id.edt_street_principal);
            edt_change_direction.setText(client.getCallePrincipal());
            EditText edt_change_direction_sec = (EditText) v
                    .findViewById(R.id.edt_street_secundary);
            edt_change_direction_sec.setText(client.getCalleSecundaria());
            EditText edt_change_direction_number = (EditText) v
                    .findViewById(R.id.edt_number);
            edt_change_direction_number.setText(client.getNumero());
            EditText edt_change_direction_email = (EditText) v
                    .findViewById(R.id.edt_change_email);
            edt_change_direction_email.setText(client.getCorreo());

            EditText edt_change_phone = (EditText) v
                    .findViewById(R.id.edt_change_phone);
            edt_change_phone.setText(client.getTelefono1());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private boolean checkRuc(String ruc, Client current) {
        try {
            if (ruc.equalsIgnoreCase("9999999999")
                    || ruc.equalsIgnoreCase("9999999999999"))
                return false;
            List<Client> lista = new ArrayList<>();
            QueryBuilder<Client, Integer> queryBuilder = getDBHelper()
                    .getClientDao().queryBuilder();
            queryBuilder.where().eq("ruc", ruc).and()
                    .notIn("WEBID", current.getWebId());
            lista = queryBuilder.query();
            List<NewClient> newClients = new ArrayList<>();
            QueryBuilder<NewClient, Integer> queryBuilderNew = getDBHelper()
                    .getNewClientDao().queryBuilder();
            queryBuilderNew.where().eq("ruc", ruc).and()
                    .notIn("id", current.getId());
            newClients = queryBuilderNew.query();
            return (lista.size() + newClients.size()) > 0;
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }

    /**
     * Takes a reference to the shared ORMLite helper on first call and caches it, so each fragment
     * instance takes at most one reference until onDestroy gives it back.
     */
    protected DatabaseHelper getDBHelper() {
        if (this.db == null) {
            this.db = OpenHelperManager.getHelper(getActivity(),
                    DatabaseHelper.class);
        }
        return this.db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing only when a helper was obtained keeps getHelper and releaseHelper calls
        // paired. Clearing the field lets a later getDBHelper call acquire it again.
        if (this.db != null) {
            OpenHelperManager.releaseHelper();
            this.db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked on every attach, so a recreated fragment takes its listener from the new host
        // context.
        if (context instanceof DirectionListener) {
            listener = (DirectionListener) context;
        }
        this.parent = context;
    }

    @Override
    public void onDetach() {
        // Drops the context reference taken in onAttach once the fragment is detached.
        this.parent = null;
        super.onDetach();
    }

    /**
     * direction receives the validated form values after a successful OK; showDialog receives the
     * client after any validation failure.
     */
    public interface DirectionListener {
        public void direction(Client client, String menID, String name,
                              String local, String ruc, String email,
                              String streetPrincipal, String streetSecondary,
                              String number, String phone);

        public void showDialog(Client client);
    }
}

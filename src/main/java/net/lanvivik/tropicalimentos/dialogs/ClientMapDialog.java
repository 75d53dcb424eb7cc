/*
 * Shows a client's summary with the owner name as title and label and value rows for ruc, full
 * address, route and code. A process button appears only for a client that is not saved, closed or
 * a devolution, and it reports the client id to a ClientListener. The id travels as a String in
 * the arguments and is parsed to an int here and again in the adapter. The listener arrives
 * through setListener rather than from the host. The ORMLite helper is acquired lazily and
 * released in onDestroy.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

public class ClientMapDialog extends DialogFragment {

    private final Logger log = Logger.getLogger(ClientMapDialog.class
            .getSimpleName());

    /**
     * A plain field set only by setListener and not stored in the arguments, so it must be set on
     * each instance before the process button is pressed.
     */
    protected ClientListener listener;

    /**
     * Filled on first use by getDBHelper and cleared in onDestroy after release.
     */
    private DatabaseHelper db;

    /**
     * Bundle key. The id is stored as a String and parsed with Integer.parseInt wherever a row is
     * looked up.
     */
    protected static final String CLIENT_ID = "CLIENT_ID";

    /**
     * Crear una nueva instancia de esta clase.
     *
     * @return instancia de la clase
     */
    public static ClientMapDialog newInstace(String client_id) {
        // A non-numeric id is accepted here. It only fails later, in parseInt inside
        // onCreateDialog's try block.
        Bundle bundle = new Bundle();
        bundle.putString(CLIENT_ID, client_id);
        ClientMapDialog fragment = new ClientMapDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_client_map, null);

        try {
            // A parse failure or a missing client is caught below and logged. The dialog then
            // opens without title text, rows or process button.
            Client client = getDBHelper().getClientDao().queryForId(
                    Integer.parseInt(getArguments().getString(CLIENT_ID)));
            TextView txt_client_map_id = (TextView) view
                    .findViewById(R.id.txt_client_map_id);
            txt_client_map_id.setText(client.getPropietario());

            ClientDataAdapter clientDataAdapter = new ClientDataAdapter(
                    getDBHelper().getClientDao(), this.getActivity()
                    .getLayoutInflater(), getArguments()
                    .getString(CLIENT_ID));
            ListView mainListView = (ListView) view
                    .findViewById(R.id.client_map_list);
            mainListView.setAdapter(clientDataAdapter);

            // configurar dialog
            if (!client.isSaved() && !client.isClosed()
                    && !client.isDevolution()) {
                // Added only for a client that is neither saved, closed nor a devolution.
                // Otherwise the dialog is built with no buttons at all.
                builder.setPositiveButton(
                        getResources().getString(
                                R.string.dialog_map_button_process),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                processClient();
                            }
                        });
            }
        } catch (Exception e) {
            log.error("", e);
        }
        builder.setView(view);
        return builder.create();
    }

    private void processClient() {
        // Passes the original String id from the arguments, not the parsed int, together with this
        // dialog instance.
        listener.onDialogPositiveClick(this,
                getArguments().getString(CLIENT_ID));
    }

    /**
     * Establece el listener.
     *
     * @param pListener listener
     */
    public void setListener(ClientListener pListener) {
        this.listener = pListener;
    }

    /**
     * Takes one reference to the shared ORMLite helper on first call and reuses it, so onDestroy
     * has a single reference to give back.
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
        // Releases only when a helper was obtained, keeping getHelper and releaseHelper calls
        // paired.
        if (this.db != null) {
            OpenHelperManager.releaseHelper();
            this.db = null;
        }
    }

    /**
     * Interfaz para constructores de llamados al dialogo.
     */
    public interface ClientListener {

        /**
         * Marcar cliente como procesado.
         *
         * @param dialog
         * @param client_id
         */
        public void onDialogPositiveClick(DialogFragment dialog,
                                          String client_id);
    }

    /**
     * Turns one client into label and value strings, built once in the constructor from the String
     * id. It reads no Maestro total.
     */
    public class ClientDataAdapter extends BaseAdapter {

        private final Logger log = Logger.getLogger(ClientDataAdapter.class
                .getSimpleName());
        private static final int TYPE_ITEM = 0;
        protected Dao<Client, Integer> clientDao;
        protected LayoutInflater mLayoutInflater;
        protected List<String> items;
        /**
         * Only the ruc label's index is recorded, which is 0 when a ruc exists.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

        public ClientDataAdapter(Dao<Client, Integer> clientDao,
                                 LayoutInflater mLayoutInflater, String client_id) {
            this.clientDao = clientDao;
            this.mLayoutInflater = mLayoutInflater;
            items = new LinkedList<String>();
            initData(client_id);
        }

        /**
         * Adds a label and then its value for ruc, full address, route and code, each only when
         * TextHelper.isEmptyData says it is not empty. Any exception is logged, and the rows added
         * so far stay in the list.
         */
        private void initData(String client_id) {
            try {
                Client client = clientDao.queryForId(Integer
                        .parseInt(client_id));

                if (!TextHelper.isEmptyData(client.getRuc())) {
                    items.add(getResources()
                            .getString(R.string.txt_item_ruc));
                    // items.size() - 1 is the index the ruc label just took, 0 since it is the
                    // first add.
                    sectionHeader.add(items.size() - 1);
                    items.add(client.getRuc());
                }
                if (!TextHelper.isEmptyData(client.getDireccionCompleta())) {
                    items.add(getResources().getString(
                            R.string.txt_item_direction));
                    items.add(client.getDireccionCompleta());
                }
                if (!TextHelper.isEmptyData(client.getRuta())) {
                    items.add(getResources()
                            .getString(R.string.txt_item_route));
                    items.add(client.getRuta());
                }
                if (!TextHelper.isEmptyData(client.getCodigo())) {
                    items.add(getResources().getString(
                            R.string.txt_item_code));
                    items.add(client.getCodigo());
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            int layoutId = type == TYPE_ITEM ? R.layout.client_row
                    : R.layout.client_title;
            View rowView = mLayoutInflater.inflate(layoutId, null);
            TextView textView = (TextView) rowView
                    .findViewById(type == TYPE_ITEM ? R.id.account_title
                            : R.id.account_row);
            textView.setText(items.get(position));
            if (type != TYPE_ITEM) {
                rowView.setBackgroundColor(Color.parseColor("#c8c6c6"));
                textView.setGravity(Gravity.CENTER);
            } else {
                // With no ruc, no header is recorded, but getLastHeader still returns 0. The
                // address label then sits at 0 and the route label at 2, distance 2, so the route
                // label is drawn bold at 16sp on white.
                int distance = position - getLastHeader(position);
                if (distance % 2 == 0) {
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                } else {
                    rowView.setBackgroundColor(Color.parseColor("#f2f2f2"));
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }
            }
            return rowView;
        }

        /**
         * Returns the closest index at or below position that is in sectionHeader, or 0 if there
         * is none.
         */
        protected int getLastHeader(int position) {
            while (position > 0 && !sectionHeader.contains(position)) {
                --position;
            }
            return position;
        }
    }
}

/*
 * Shows a read-only summary of one client: the owner name in upper case as the title, and a list
 * of alternating label and value rows. The rows come from the client's stored fields and the total
 * of its first Maestro row. The fragment reads the id from its arguments, loads the client through
 * a lazily acquired ORMLite helper and gives the same id to ClientListDataAdapter. The adapter
 * queries the client again and builds its whole row list once, in its constructor. Being an inner
 * class, the adapter uses the fragment's resources and helper, and the helper is released in
 * onDestroy.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

public class ClientListItemDialog extends DialogFragment {

    /**
     * Bundle key for the client id, read twice in onCreateDialog: once for the title query, once
     * for the adapter.
     */
    protected static final String CLIENT_ID = "CLIENT_ID";

    private final Logger log = Logger.getLogger(ClientListItemDialog.class
            .getSimpleName());
    /**
     * Filled on first use by getDBHelper and cleared in onDestroy after release.
     */
    private DatabaseHelper db;

    /**
     * Crear una nueva instancia de esta clase.
     *
     * @return instancia de la clase
     */
    public static ClientListItemDialog newInstace(int client_id) {
        // The id is kept in the arguments bundle so onCreateDialog can read it; an absent key
        // reads as 0.
        Bundle bundle = new Bundle();
        bundle.putInt(CLIENT_ID, client_id);
        ClientListItemDialog fragment = new ClientListItemDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_client_list, null);

        try {
            // For an unknown id, queryForId returns null and the owner lookup throws. The catch
            // logs it, no adapter is attached, and the dialog still opens with its OK button.
            Client client = getDBHelper().getClientDao().queryForId(
                    getArguments().getInt(CLIENT_ID));
            TextView txt_client_id = (TextView) view
                    .findViewById(R.id.txt_client_id);
            txt_client_id.setText(client.getPropietario().toUpperCase());

            // Gets the id rather than the loaded client, and runs its own query for it.
            ClientListDataAdapter clientListDataAdapter = new ClientListDataAdapter(
                    this.getActivity(), getDBHelper(),
                    getDBHelper().getClientDao(), this.getActivity()
                    .getLayoutInflater(), getArguments().getInt(CLIENT_ID));
            ListView mainListView = (ListView) view
                    .findViewById(R.id.client_list);
            mainListView.setAdapter(clientListDataAdapter);
        } catch (Exception e) {
            log.error("", e);
        }

        // configurar dialog
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // Left empty: pressing OK only closes the dialog through AlertDialog's default
                    // click handling.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Takes one reference to the shared ORMLite helper on first call and reuses it, so onDestroy
     * has a single reference to give back.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(getActivity(),
                    DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only when a helper was obtained, keeping getHelper and releaseHelper calls
        // paired.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }


    /**
     * Flattens one client into strings, each label followed by its value. Each row is styled by
     * its offset from the nearest recorded header index.
     */
    public class ClientListDataAdapter extends BaseAdapter {


        private final Logger log = Logger.getLogger(ClientListDataAdapter.class
                .getSimpleName());
        /**
         * getItemViewType is not overridden, so BaseAdapter's default of 0 is compared with this
         * and rows use the client_row layout.
         */
        private static final int TYPE_ITEM = 0;
        protected Context context;
        protected Dao<Client, Integer> clientDao;
        protected LayoutInflater mLayoutInflater;
        protected List<String> items;
        /**
         * Indices in items used as section starts. Only the code label's index is added, which is
         * 0 when a code exists.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
        private DatabaseHelper db;

        public ClientListDataAdapter(Context context, DatabaseHelper db,
                                     Dao<Client, Integer> clientDao, LayoutInflater mLayoutInflater, int client_id) {
            this.clientDao = clientDao;
            this.mLayoutInflater = mLayoutInflater;
            // The list must exist before initData adds to it at the end of the constructor.
            items = new LinkedList<String>();
            this.context = context;
            this.db = db;
            initData(client_id);
        }

        /**
         * For each non-empty value, per TextHelper.isEmptyData, adds a localized label and then
         * the value. The fixed order is code, local, ruc, full address, first phone, total, route,
         * getNivel4 and credit type. Since entries come in pairs, labels sit at even indices and
         * values at odd ones. An exception stops the list where it is and is logged.
         */
        private void initData(int client_id) {
            try {
                Client client = clientDao.queryForId(client_id);
                if (!TextHelper.isEmptyData(client.getCodigo())) {
                    items.add(getResources().getString(R.string.txt_item_code));
                    // items.size() - 1 is the index the label just took, which is 0 here because
                    // this is the first add.
                    sectionHeader.add(items.size() - 1);
                    items.add(client.getCodigo());
                }

                if (!TextHelper.isEmptyData(client.getLocal())) {
                    items.add(getResources().getString(R.string.txt_item_local));
                    items.add(client.getLocal());
                }
                if (!TextHelper.isEmptyData(client.getRuc())) {
                    items.add(getResources().getString(R.string.txt_item_ruc));
                    items.add(client.getRuc());
                }
                if (!TextHelper.isEmptyData(client.getDireccionCompleta())) {
                    items.add(getResources().getString(
                            R.string.txt_item_direction));
                    items.add(client.getDireccionCompleta());
                }
                if (!TextHelper.isEmptyData(client.getTelefono1())) {
                    items.add(getResources().getString(R.string.txt_item_phone));
                    items.add(client.getTelefono1());
                }
                // The Maestro total is queried once for this emptiness test, and again for the
                // value added below.
                if (!TextHelper.isEmptyData(getTotal(client.getWebId()))) {
                    items.add(getResources().getString(R.string.txt_item_total));
                    items.add(getTotal(client.getWebId()));
                }
                if (!TextHelper.isEmptyData(client.getRuta())) {
                    items.add(getResources().getString(R.string.txt_item_route));
                    items.add(client.getRuta());
                }
                if (!TextHelper.isEmptyData(client.getNivel4())) {
                    items.add(getResources().getString(R.string.txt_item_level));
                    items.add(client.getNivel4());
                }
                if (!TextHelper.isEmptyData(client.getTipoCredito())) {
                    items.add(getResources().getString(
                            R.string.txt_item_credittype));
                    items.add(client.getTipoCredito());
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }

        /**
         * Looks up Maestro rows whose cliente_id column equals the given value, which initData
         * passes as the client's web id. It returns the first row's total turned into text by
         * string concatenation, or an empty string when no row matches, so the total pair is left
         * out.
         */
        private String getTotal(int cliente_id) {
            String total = "";
            Maestro maestro = null;
            List<Maestro> maestros = null;
            try {
                maestros = getDBHelper().getMaestroDao().queryForEq(
                        "cliente_id", cliente_id);
            } catch (Exception e) {
                log.error("", e);
            }
            if (maestros.size() > 0)
                maestro = maestros.get(0);

            if (maestro != null)
                total += maestro.getTotal();
            return total;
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
                // The offset from the last header sets the stripe. With the header at 0, position
                // 4 has distance 4 (even) and gets a bold 16sp row on white, a label. Position 5
                // has distance 5 (odd) and gets a normal 14sp row on light grey, a value.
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
         * Walks back until it reaches an index in sectionHeader or reaches 0, so 0 is returned
         * even when no header was recorded. For example, position 3 with an empty set returns 0.
         */
        protected int getLastHeader(int position) {
            while (position > 0 && !sectionHeader.contains(position)) {
                --position;
            }
            return position;
        }
    }
}

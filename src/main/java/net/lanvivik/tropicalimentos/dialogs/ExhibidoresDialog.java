/*
 * Shows every exhibidor row in the local database as a two-column grid and reports the tapped one
 * to the hosting activity. onCreateDialog loads the client named by the argument id and all
 * exhibidor rows, hands the rows to ExhibidorGridAdapter, and registers this fragment as the
 * adapter's click listener. onItemClick then passes adapter.getItem(position) on to
 * ExhibidoresListener.selectedExhibidor. The database helper is acquired lazily and released in
 * onDestroy, and the host context comes from onAttach.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.adapter.ExhibidorGridAdapter;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Exhibidores;

import org.apache.log4j.Logger;

public class ExhibidoresDialog extends DialogFragment implements ExhibidorGridAdapter.ItemClickListener{
    protected static final String CLIENT_ID = "CLIENT_ID";
    private final Logger log = Logger.getLogger(ExhibidoresDialog.class.getSimpleName());
    private DatabaseHelper db;
    private Context parent;
    private ExhibidorGridAdapter adapter;
    private Client client;

    /**
     * Stores the local client id in the argument bundle, read back in onCreateDialog.
     */
    public static ExhibidoresDialog newInstace(int client_id) {
        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, client_id);
        ExhibidoresDialog fragment = new ExhibidoresDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity to receive the tapped exhibidor.
     */
    public interface ExhibidoresListener{
        public void selectedExhibidor(Exhibidores exhibidor);
    }

    private ExhibidoresListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_exhibidores, null);
        try {
            // A lookup failure here, or later in this block, is logged and the dialog is still
            // built with the inflated view.
            client = getDBHelper().getClientDao().queryForId(getArguments().getInt(CLIENT_ID));

            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rvNumbers);
            int numberOfColumns = 2;
            // parent is the context saved in onAttach, which runs before onCreateDialog.
            recyclerView.setLayoutManager(new GridLayoutManager(parent, numberOfColumns));

            // No filter is applied, so the grid lists all exhibidores whatever client was passed.
            List<Exhibidores> exhibidores = getDBHelper().getExhibidoresDao().queryForAll();

            adapter = new ExhibidorGridAdapter(parent, exhibidores);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);

        } catch(Exception ex) {
            log.error("",ex);
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onItemClick(View view, int position) {
        // listener is assigned only when the host implements ExhibidoresListener.
        listener.selectedExhibidor(adapter.getItem(position));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Gets the helper once on first use; onDestroy releases it.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing only when acquired keeps getHelper and releaseHelper calls paired.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The context is kept for the grid layout manager and the adapter, whether or not it
        // implements the listener.
        if (context instanceof ExhibidoresListener){
            listener = (ExhibidoresListener) context;
        }
        parent = context;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }
}

/*
 * Lists one client's reprint records dated today and lets the user pick one. Tapping a row passes
 * that record's id to the host activity through ReprintListener and closes the dialog. newInstace
 * stores the client id in the arguments, and onCreateDialog loads the client, shows its owner name
 * and fills DataListAdapter with getData's results. onAttach captures the listener only when the
 * host implements ReprintListener. The database helper is obtained lazily and released in
 * onDestroy, and query errors are logged, leaving the list empty.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.RePrint;

import org.apache.log4j.Logger;

/**
 * Dialogo que permite seleccionar una reimpresión
 */

public class RePrintDialog extends DialogFragment {
    private final Logger log = Logger.getLogger(CobrosInfoDialog.class
            .getSimpleName());

    /**
     * Key shared by newInstace, which writes the client id, and onCreateDialog, which reads it.
     */
    protected static final String CLIENT_ID = "CLIENT_ID";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set in onAttach only when the host context implements ReprintListener; processReprint calls
     * it when a row is tapped.
     */
    protected ReprintListener listener;
    private Context parent;
    private DatabaseHelper db;
    private Client client;

    public static RePrintDialog newInstace(int client_id) {
        final Bundle args = new Bundle();
        args.putInt(CLIENT_ID, client_id);
        RePrintDialog fragment = new RePrintDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_reprint, null);
        try {
            // The client is loaded first because getData filters by its web id. If queryForId
            // finds no row, it returns null, the next line throws, and the catch skips attaching
            // the list.
            client = getDBHelper().getClientDao().queryForId(getArguments().getInt(CLIENT_ID));
            TextView tv_name = (TextView) view.findViewById(R.id.txt_name);
            tv_name.setText(client.getPropietario());
            mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view_bills);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new DataListAdapter(getData());
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception ex) {
            log.error("", ex);
        }

        // Add action buttons
        builder.setNeutralButton(getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        RePrintDialog.this.dismiss();
                    }
                }
        );
        // The view is set outside the try, so the layout and the OK button appear even when
        // loading failed.
        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private List<RePrint> getData() {
        List<RePrint> data = new LinkedList<RePrint>();
        ;
        try {
            Calendar cal = Calendar.getInstance();
            // Today's date in the device's default time zone, formatted as year-month-day to build
            // the day's bounds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            String current = format.format(cal.getTime());
            QueryBuilder<RePrint, Integer> qb = getDBHelper().getRePrintDao().queryBuilder();
            Where w = qb.where();
            // Keeps records whose webID equals the client's web id and whose fecha lies between
            // today's text at 00:00:00 and at 23:59:59. BETWEEN includes both bounds, so records
            // at exactly midnight or 23:59:59 are kept.
            w.eq("webID", client.getWebId()).and()
                    .between("fecha", current + " " + "00:00:00", current + " " + "23:59:59");
            data = qb.query();
        } catch (Exception ex) {
            log.error("", ex);
        }
        return data;
    }

    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ReprintListener) {
            listener = (ReprintListener) context;
        }
        parent = context;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.ViewHolder> {

        private List<RePrint> rps;

        public DataListAdapter(List<RePrint> rps) {
            this.rps = rps;
        }

        /**
         * Swaps in a new list and rebinds every row.
         */
        public void refreshData(List<RePrint> rps) {
            this.rps = rps;
            notifyDataSetChanged();
        }

        @Override
        public DataListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reprint_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            RePrint rp = rps.get(position);
            holder.txt_reprint_date.setText(rp.getFecha());
            holder.txt_reprint_number.setText(rp.getNumFac());
            // The position is stored on each bind because holders are reused; the click handler
            // uses it to pick the record.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return rps.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView txt_reprint_date;
            public TextView txt_reprint_number;
            public CardView _view;
            public int position;

            public ViewHolder(View v) {
                super(v);
                txt_reprint_date = (TextView) v.findViewById(R.id.txt_reprint_date);
                txt_reprint_number = (TextView) v.findViewById(R.id.txt_reprint_number);
                View content = v.findViewById(R.id.layout_container_reprint);
                // Clicks are taken from the inner container rather than the card root.
                content.setOnClickListener(this);
                _view = (CardView) v;
            }

            @Override
            public void onClick(View v) {
                // Reads the adapter's current list at the stored position, so after refreshData
                // the tap maps to the new list's record.
                processReprint(rps.get(position));
            }
        }
    }

    /**
     * Sends the chosen record's id to the host before dismissing, while the fragment is still
     * attached.
     */
    private void processReprint(RePrint rePrint) {
        listener.rePrintDialog(rePrint.getId());
        this.dismiss();
    }

    /**
     * Interface que deberán implementar las activitades que requieran acceder
     * a funcionalidades dle dialog «RePrintDialog»
     */
    public interface ReprintListener {
        /**
         * Receives the id of the RePrint record the user tapped.
         */
        void rePrintDialog(int rePrint);
    }
}

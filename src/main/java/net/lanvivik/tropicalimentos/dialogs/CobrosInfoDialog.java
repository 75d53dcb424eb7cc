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
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;

import org.apache.log4j.Logger;

public class CobrosInfoDialog extends DialogFragment {

    private final Logger log = Logger.getLogger(CobrosInfoDialog.class.getSimpleName());
    protected static final String CLIENT_ID = "CLIENT_ID";

    private DatabaseHelper db;
    private Context parent;

    //RECYCLER
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private Client client;


    /**
     * Crea una nueva instancia del dialogo para ver la información de los cobros
     * @param id
     * @return
     */
    public static CobrosInfoDialog newInstace(int id) {

        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, id);

        CobrosInfoDialog fr = new CobrosInfoDialog();
        fr.setArguments(args);

        return fr;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Usa el constructor para crear el dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cobros_info, null);

        //CARGAR INFORMACION DEL CLIENTE Y SUS COBROS
        try {
            // The client is found by its local id, but its payments are matched on the web id (see
            // getCobros). If the client is missing, the error is logged and the list is not set
            // up.
            client = getDBHelper()
                    .getClientDao()
                    .queryForId(getArguments().getInt(CLIENT_ID));
            ((TextView)view.findViewById(R.id.txt_name)).setText(client.getPropietario());

            mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view_cobros_info);
            // setHasFixedSize only tells RecyclerView that changes in content do not resize it; it
            // does not limit how many rows it holds.
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new CobrosInfoListAdapter(getCobros());
            mRecyclerView.setAdapter(mAdapter);

        } catch (Exception e) {
            log.error("", e);
        }


        builder.setNeutralButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CobrosInfoDialog.this.dismiss();
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * Never returns null: on a query error it returns an empty list. It relies on client having
     * been loaded first.
     */
    private List<Cobros> getCobros() {
        List<Cobros> cbrs = new LinkedList<>();
        try {
            QueryBuilder<Cobros, Integer> queryBuilder = getDBHelper().getCobrosDao().queryBuilder();
            // The cliente_id column is compared against the client's web id, not its local primary
            // key.
            queryBuilder.where().eq("cliente_id", client.getWebId());
            cbrs = queryBuilder.query();
        } catch (Exception ex) {
            log.error("", ex);
        }

        return cbrs;
    }

    /**
     * Obtiene una instancia del helper a la base de datos
     *
     * @return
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
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parent = context;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    /**
     * Adapter over a list of payments that are shown but not edited. refreshData replaces the list
     * and redraws every row.
     */
    public class CobrosInfoListAdapter extends RecyclerView.Adapter<CobrosInfoListAdapter.ViewHolder> {
        // Provide a suitable constructor (depends on the kind of dataset)

        private List<Cobros> cbs;

        public CobrosInfoListAdapter(List<Cobros> cbs) {
            this.cbs = cbs;
        }

        public void refreshData(List<Cobros> list) {
            cbs = list;
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cobros_info_list_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            Cobros cobros = cbs.get(position);

            // - replace the contents of the view with that element
            if (cobros.isSaved()) {
                holder.img_cobros.setImageResource(R.drawable.ic_action_save);
                holder.img_cobros.setVisibility(View.VISIBLE);
            } else if (cobros.isSend()) {
                holder.img_cobros.setImageResource(R.drawable.ic_action_send);
                holder.img_cobros.setVisibility(View.VISIBLE);
            } else {
                holder.img_cobros.setVisibility(View.GONE);
            }

            holder.txt_cobros_info_date.setText(cobros.getFecha());
            holder.txt_cobros_info_number.setText(cobros.getNumero());
            BigDecimal value = new BigDecimal(cobros.getValor());
            value = value.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            holder.txt_cobros_info_value.setText(value + "");

            // Keeps the bound position for clicks; it is overwritten whenever the holder is
            // reused.
            holder.position = position;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return cbs.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView txt_cobros_info_date;
            public TextView txt_cobros_info_number;
            public TextView txt_cobros_info_value;
            public ImageView img_cobros;

            public CardView _view;
            public int position;

            public ViewHolder(View v) {
                super(v);

                txt_cobros_info_date = (TextView) v.findViewById(R.id.txt_cobros_info_date);
                txt_cobros_info_number = (TextView) v.findViewById(R.id.txt_cobros_info_number);
                txt_cobros_info_value = (TextView) v.findViewById(R.id.txt_cobros_info_value);
                img_cobros = (ImageView) v.findViewById(R.id.img_cobros);

                v.findViewById(R.id.layout_container_cobros_info).setOnClickListener(this);
                // The root of the row layout has to be a CardView, or this cast throws.
                _view = (CardView) v;
            }

            @Override
            public void onClick(View v) {
            }
        }
    }
}

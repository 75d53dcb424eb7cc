/*
 * Asks the user to pick one Motivo for a client with no sale and passes its text, together with
 * the client row, to the host through MotiveNotSaleRequestListener. onCreateDialog queries motivos
 * with id above zero, sorted by the motivo column ascending, and loads the client named by the
 * argument id. It then fills the spinner with labels built from motivos in that same order, so a
 * spinner position is also an index into motivos. A failed query leaves an empty list and an empty
 * spinner.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Motivo;

import org.apache.log4j.Logger;

public class MotiveDialog extends DialogFragment {

    private DatabaseHelper db;
    private Spinner spn_motives;
    /**
     * Kept after building the spinner so the OK handler can map a position back to a row.
     */
    private List<Motivo> motivos;
    protected static final String CLIENT_ID = "CLIENT_ID";
    private final Logger log = Logger.getLogger(MotiveDialog.class.getSimpleName());
    private Client client;

    /**
     * Stores the local client id in the argument bundle, read back in onCreateDialog.
     */
    public static MotiveDialog newInstace(int client_id) {
        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, client_id);
        MotiveDialog fragment = new MotiveDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity; receives the chosen motive text and the client row.
     */
    public interface MotiveNotSaleRequestListener{
        public void motiveNotSale(String motive, Client client);
    }

    private MotiveNotSaleRequestListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_motive, null);
        try {

            spn_motives = (Spinner)view.findViewById(R.id.spn_motives);

            // On failure the list becomes empty so the label loop still runs; because the client
            // lookup is in the same block, it is skipped when the motive query throws.
            try {
                QueryBuilder<Motivo, Integer> motiveQueryBuilder = getDBHelper().getMotivoDao().queryBuilder();
                // Rows with id 0 or lower are left out of the choices.
                motiveQueryBuilder.where().gt("id", 0);
                motiveQueryBuilder.orderBy("motivo", true);
                motivos = motiveQueryBuilder.query();

                client = getDBHelper().getClientDao().queryForId(getArguments().getInt(CLIENT_ID));
            } catch (Exception ex) {
                log.error("", ex);
                motivos = new LinkedList<Motivo>();
            }

            // The spinner is only filled if the layout contains it.
            if(spn_motives!=null){
                List<String> labels = new ArrayList<String>();
                for (Motivo item : motivos) {
                    labels.add(item.getMotivo());
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spn_motives.setAdapter(dataAdapter);
            }

        } catch(Exception ex) {
            log.error("",ex);
        }

        // The OK button is added outside the try, so it exists even when the setup above failed.
        builder.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With an empty list the position is -1 and there is no motive to record.
                int position = spn_motives.getSelectedItemPosition();//posicion del elemento seleccionado en el spinner
                if (position >= 0) {
                    listener.motiveNotSale(motivos.get(position).getMotivo(), client);
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // listener is assigned only when the activity implements the interface.
        if (activity instanceof MotiveNotSaleRequestListener){
            listener = (MotiveNotSaleRequestListener) activity;
        }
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
}

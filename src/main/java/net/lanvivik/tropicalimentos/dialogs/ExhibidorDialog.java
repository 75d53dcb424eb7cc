/*
 * Builds a dialog that records one exhibidor for one client. It reads both rows from the local
 * database using the ids in the fragment arguments, shows the exhibidor's name and photo, and asks
 * for a type (CENSO or SOLICITUD), a quantity and, for CENSO only, a status. The OK handler checks
 * those inputs and reports to the hosting activity through ExhibidorListener: saveExhibidor when
 * they are valid, showDialog with the same client and exhibidor when they are not. The status
 * spinner and codes_status are filled together, so a spinner position indexes a status web id
 * directly. onAttach must run before onCreateDialog, because the censo spinner uses the stored
 * context and the buttons use the listener.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Exhibidores;
import net.lanvivik.tropicalimentos.data.ExhibidoresEstado;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

public class ExhibidorDialog extends DialogFragment {
    private EditText edt_exhibidor_quantity;
    private ImageView img_exhibidor;
    /**
     * Bundle keys written by newInstace and read back in onCreateDialog.
     */
    protected static final String CLIENT_ID = "CLIENT_ID";
    protected static final String EXHIBIDOR_ID = "EXHIBIDOR_ID";
    private final Logger log = Logger.getLogger(ExhibidoresDialog.class.getSimpleName());
    private DatabaseHelper db;
    private Context parent;
    /**
     * Position in the status spinner, kept up to date by its item listener; 0 is the blank first
     * entry, meaning no status chosen.
     */
    protected int selected_status = 0;
    protected List<String> values_status;
    /**
     * Holds "" followed by one web id per status row, in query order, so index N matches spinner
     * position N.
     */
    protected List<String> codes_status;
    private LinearLayout linear_status;
    private Exhibidores exhibidor;
    private Client client;

    /**
     * Puts the local ids into the argument bundle rather than fields, so they are still there when
     * the fragment is recreated.
     */
    public static ExhibidorDialog newInstace(int client_id, int exhibidor_id) {
        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, client_id);
        args.putInt(EXHIBIDOR_ID, exhibidor_id);
        ExhibidorDialog fragment = new ExhibidorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity; onAttach keeps it only when the attached context
     * implements it.
     */
    public interface ExhibidorListener{
        /**
         * clientId and exhibidorId carry web ids, not the local ids used for lookup; a SOLICITUD
         * is reported with status "" and statusId 0.
         */
        public void saveExhibidor(int clientId, int exhibidorId, String censo, int quantity, String status, int statusId, String nombre);
        public void showDialog(Client client, Exhibidores exhibidor);
    }

    private ExhibidorListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_exhibidor, null);
        try {
            spn_exhibidor_censo = (Spinner)view.findViewById(R.id.spn_exhibidor_censo);
            spn_exhibidor_status = (Spinner)view.findViewById(R.id.spn_exhibidor_status);
            linear_status = (LinearLayout)view.findViewById(R.id.linear_status);
            img_exhibidor = (ImageView)view.findViewById(R.id.img_exhibidor);

            edt_exhibidor_quantity = (EditText)view.findViewById(R.id.edt_exhibidor_quantity);
            // The status section starts hidden; the censo spinner's listener shows it only while
            // CENSO is selected.
            linear_status.setVisibility(View.GONE);

            // Both loaders use the spinners found above, so they must run after the findViewById
            // calls.
            loadSpinnerCenso();
            loadSpinnerStatus();

            // Any exception in this try block is logged by the catch below and the dialog is still
            // created, but the buttons set further down are then missing.
            client = getDBHelper().getClientDao().queryForId(getArguments().getInt(CLIENT_ID));
            exhibidor = getDBHelper().getExhibidoresDao().queryForId(getArguments().getInt(EXHIBIDOR_ID));

            TextView txt_exhibidor_name = (TextView) view.findViewById(R.id.txt_exhibidor_name);
            txt_exhibidor_name.setText(exhibidor.getNombre().toUpperCase());

            // The photo is stored as encoded image bytes and decoded here; without bytes a
            // placeholder drawable is shown.
            if(exhibidor.getFoto() != null){
                img_exhibidor.setImageBitmap(BitmapFactory.decodeByteArray(exhibidor.getFoto(), 0, exhibidor.getFoto().length));
                img_exhibidor.setVisibility(View.VISIBLE);
            }else{
                img_exhibidor.setImageResource(R.drawable.ic_empty_product);
                img_exhibidor.setVisibility(View.VISIBLE);
            }

            builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Position 0 of the censo spinner is "", so leaving the type unpicked fails
                    // the check below.
                    String censo = spn_exhibidor_censo.getSelectedItem().toString();
                    int quantity = 0;
                    // Blank, non-numeric or too long text counts as quantity 0, which fails the
                    // check below.
                    if(!TextHelper.isEmptyData(edt_exhibidor_quantity.getText().toString())){
                        try {
                            quantity = Integer.parseInt(edt_exhibidor_quantity.getText().toString());
                        } catch (NumberFormatException e) {
                            quantity = 0;
                        }
                    }
                    // Example: type SOLICITUD with quantity "3" goes to saveExhibidor; quantity
                    // "0" or "abc" shows the toast and calls showDialog instead.
                    if(TextHelper.isEmptyData(censo) || quantity <= 0){
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_message_data), Toast.LENGTH_SHORT).show();
                        listener.showDialog(client, exhibidor);
                   } else {
                        // Only a CENSO requires a status; any other type is saved without one.
                        if(censo.equalsIgnoreCase("CENSO")){
                            String status = spn_exhibidor_status.getSelectedItem().toString();
                            if(TextHelper.isEmptyData(status)){
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_message_data), Toast.LENGTH_SHORT).show();
                                listener.showDialog(client, exhibidor);
                            }
                            else{
                                // A non-empty status text means position 1 or higher, so
                                // getFinalValueStatus returns a web id. Example: statuses with web
                                // ids 7 and 9 give codes_status ["", "7", "9"]; picking the second
                                // sets selected_status 2 and yields "9".
                                listener.saveExhibidor(client.getWebId(), exhibidor.getWebId(), censo, quantity, status, Integer.parseInt(getFinalValueStatus()), exhibidor.getNombre());
                            }
                        }
                        else{
                            listener.saveExhibidor(client.getWebId(), exhibidor.getWebId(), censo, quantity, "", 0, exhibidor.getNombre());
                       }
                   }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel closes the dialog without calling the listener.
                    ExhibidorDialog.this.dismiss();
                }
            });

        } catch(Exception ex) {
            log.error("",ex);
        }
        // The view is set outside the try, so the dialog always shows the inflated layout even
        // when setup failed.
        builder.setView(view);
        return builder.create();
    }

    private Spinner spn_exhibidor_censo;
    private void loadSpinnerCenso() {
        // The leading blank entry makes the user pick a type explicitly.
        String[] data =  new String[]{"", "CENSO", "SOLICITUD"};
        ArrayAdapter adapter = new ArrayAdapter(parent, R.layout.spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_exhibidor_censo.setAdapter(adapter);
        spn_exhibidor_censo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String censo = spn_exhibidor_censo.getSelectedItem().toString();
                // Keeps the status section visible only for CENSO, matching the check in the OK
                // handler.
                if(censo.equalsIgnoreCase("CENSO")){
                    linear_status.setVisibility(View.VISIBLE);
                }else{
                    linear_status.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private Spinner spn_exhibidor_status;
    private void loadSpinnerStatus() {
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // getStatusValues also rebuilds codes_status as a side effect.
        values_status = new ArrayList<>();
        values_status = getStatusValues();
        // This blank entry lines up with the "" that getStatusValues puts at index 0 of
        // codes_status.
        adapter.add("");
        for (String item : values_status) {
            adapter.add(item);
        }
        spn_exhibidor_status.setAdapter(adapter);
        spn_exhibidor_status.setSelection(0);
        spn_exhibidor_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_status = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Reads every status row and returns their detail texts, while filling codes_status with ""
     * plus their web ids in the same order. If the query throws, it fails before anything is
     * added, so both lists stay empty and the spinner shows only the blank entry.
     */
    private List<String> getStatusValues(){
        List<String> data = new LinkedList<String>();
        List<ExhibidoresEstado> list = null;
        codes_status = new LinkedList<>();
        try{
            list = getDBHelper().getExhibidoresEstadoDao().queryBuilder().query();
            codes_status.add("");//siempre ingresa uno vacio
            for(ExhibidoresEstado exhibidoresEstado : list){
                data.add(exhibidoresEstado.getDetalle());
                codes_status.add(exhibidoresEstado.getWebId() + "");
            }
        }catch(Exception ex){
            log.error("",ex);
        }
        return data;
    }

    public String getFinalValueStatus(){
        return getValueStatus();
    }

    /**
     * Maps selected_status to its web id string, returning "" for the blank position 0.
     */
    public String getValueStatus(){
        //la posicion 0 es la opcion vacia
        if(selected_status == 0)
            return "";
        else
            return codes_status.get(selected_status);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Gets the ORMLite helper once, on first use, and reuses it until onDestroy releases it.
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
        // Releases only a helper this fragment acquired, so each getHelper is matched by exactly
        // one releaseHelper.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The context is stored whether or not it implements the listener, because the censo
        // spinner adapter needs it.
        if (context instanceof ExhibidorListener){
            listener = (ExhibidorListener) context;
        }
        parent = context;
    }

    @Override
    public void onDetach() {
        // Drops the context so the fragment keeps no reference to a detached activity.
        parent = null;
        super.onDetach();
    }
}

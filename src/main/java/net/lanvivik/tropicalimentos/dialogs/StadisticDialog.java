/*
 * Asks the user to pick a day from the dialog_stadistic radio group and, on ACEPTAR, passes the
 * chosen button's text to the host activity through StadisticRequestListener.consult. The listener
 * is taken from the activity in onAttach when the activity implements the interface.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.lanvivik.tropicalimentos.R;

import org.apache.log4j.Logger;

public class StadisticDialog extends DialogFragment {
    private RadioGroup radioDayGroup;
    private RadioButton radioDayButton;
    private final Logger log = Logger.getLogger(StadisticDialog.class.getSimpleName());
    private int selectedId = 0;
    private StadisticRequestListener listener;
    private Context parent;

    public static StadisticDialog newInstace() {
        Bundle args = new Bundle();
        StadisticDialog fragment = new StadisticDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_stadistic, null);
        try {
            radioDayGroup = (RadioGroup) v.findViewById(R.id.radioDay);
        } catch (Exception e) {
            log.error("", e);
        }
        builder.setPositiveButton("ACEPTAR",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checked button is read only when ACEPTAR is pressed, and consult
                        // receives its visible label, not its id.
                        selectedId = radioDayGroup.getCheckedRadioButtonId();
                        radioDayButton = (RadioButton) v.findViewById(selectedId);
                        listener.consult(radioDayButton.getText().toString());
                    }
                });
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // listener stays null when the host does not implement StadisticRequestListener.
        if (activity instanceof StadisticRequestListener) {
            this.listener = (StadisticRequestListener) activity;
        }

        parent = activity;
    }

    /**
     * Hosts implement consult to receive the chosen day's label text.
     */
    public interface StadisticRequestListener {
        public void consult(String day);
    }
}

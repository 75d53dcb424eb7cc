package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import net.lanvivik.tropicalimentos.R;

/**
 * Asks for the order's observation text and hands it to the host ("" when left empty).
 */
public class ObservationDialog extends DialogFragment {
    private ObservationListener listener;

    public static ObservationDialog newInstace() {
        ObservationDialog fragment = new ObservationDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edtObservation = new EditText(getActivity());
        edtObservation.setHint(R.string.observation_hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.observation_title);
        builder.setView(edtObservation);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.setObservation(edtObservation.getText().toString());
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ObservationListener) {
            listener = (ObservationListener) context;
        }
    }

    public interface ObservationListener {
        public void setObservation(String observation);
    }
}

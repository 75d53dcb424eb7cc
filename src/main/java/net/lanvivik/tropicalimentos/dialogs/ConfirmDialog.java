package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.lanvivik.tropicalimentos.R;

/**
 * Asks whether to save the pending work before leaving a screen: yes calls confirm, no calls
 * cancel.
 */
public class ConfirmDialog extends DialogFragment {
    private ConfirmListener listener;

    public ConfirmDialog() {
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_title);
        builder.setMessage(R.string.confirm_message);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.confirm();
                }
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.cancel();
                }
            }
        });
        return builder.create();
    }

    public interface ConfirmListener {
        public void confirm();

        public void cancel();
    }
}

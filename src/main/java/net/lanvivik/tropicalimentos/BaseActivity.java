package net.lanvivik.tropicalimentos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.User;

/**
 * Base of every screen: the database helper, message and progress dialogs, and the stored user.
 */
public class BaseActivity extends AppCompatActivity {
    private DatabaseHelper db = null;
    private ProgressDialog progressDialog;

    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return db;
    }

    /**
     * type 0 information, 1 error, 2 done, 3 warning.
     */
    public void showMessage(int type, String title, String message) {
        int icon = type == 1 ? android.R.drawable.ic_dialog_alert
                : type == 3 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info;
        new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    public void showProgressDialog(String message) {
        hideProgressDialog();
        progressDialog = ProgressDialog.show(this, null, message, true, false);
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * The user stored at login, or null when nobody has logged in.
     */
    public User checkUser() {
        return getDBHelper().getUser();
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }
}

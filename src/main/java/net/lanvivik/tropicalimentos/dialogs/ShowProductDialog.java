/*
 * Shows one product's details in a dialog. newInstace stores the product id in the arguments,
 * onCreateDialog loads that Product by id, and initData fills its name, image, family, price, code
 * and stock into dialog_show_product, hiding rows whose data is missing. The family name comes
 * from a second lookup by the product's family id. The price is raised by the IVA rate kept in
 * default shared preferences when the product carries IVA. The DatabaseHelper is obtained on first
 * use and released in onDestroy.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Family;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

public class ShowProductDialog extends DialogFragment {
    private View v;
    private SharedPreferences preferences;
    private final Logger log = Logger.getLogger(ShowProductDialog.class.getSimpleName());
    private DatabaseHelper db;
    private Product p;
    /**
     * Argument key that carries the product id from newInstace to onCreateDialog.
     */
    protected static final String PRODUCT_ID = "PRODUCT_ID";

    public static ShowProductDialog newInstace(int product_id) {
        Bundle args = new Bundle();
        args.putInt(PRODUCT_ID, product_id);
        ShowProductDialog f = new ShowProductDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.dialog_show_product, null);
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        try {
            int product_id = getArguments().getInt(PRODUCT_ID);
            // If no row has this id, p is null and initData's first access throws, so the views
            // keep the layout's default text.
            p = getDBHelper().getProductDao().queryForId(product_id);
            initData();
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
        } catch (Exception e) {
            log.error("", e);
        }
        builder.setView(v);
        return builder.create();
    }

    private void initData() {
        try {
            ((TextView) v.findViewById(R.id.txt_product_id)).setText(p.getNombre());
            // With no image bytes the ImageView is hidden; otherwise the whole byte array is
            // decoded into a bitmap.
            if (p.getImagen() != null) {
                ((ImageView) v.findViewById(R.id.img_product)).setImageBitmap(BitmapFactory.decodeByteArray(p.getImagen(), 0, p.getImagen().length));
            } else {
                ((ImageView) v.findViewById(R.id.img_product)).setVisibility(View.GONE);
            }
            // Family rows are matched on WEBID against the product's family id. Only the first
            // match is shown; with none, both the family value and its title are hidden.
            List<Family> fs = getDBHelper().getFamilyDao().queryForEq("WEBID", p.getFamiliaId());
            if (fs.size() > 0) {
                Family f = fs.get(0);
                ((TextView) v.findViewById(R.id.txt_item_product_family)).setText(f.getNombre());
            } else {
                ((TextView) v.findViewById(R.id.txt_item_product_family)).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.txt_title_item_product_family)).setVisibility(View.GONE);
            }
            // The test runs on the text form of importe; when that counts as empty, the price
            // value and its title are hidden together.
            if (!TextHelper.isEmptyData(p.getImporte() + "")) {
                // With IVA, the value shown is importe plus the IVA rate from preferences
                // (default "14"), e.g. 50 × 1.14 = 57.0. A non-numeric preference throws and leaves
                // the views that follow unset.
                if (p.hasIva())
                    ((TextView) v.findViewById(R.id.txt_item_product_iva)).setVisibility(View.VISIBLE);
                else
                    ((TextView) v.findViewById(R.id.txt_item_product_iva)).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.txt_item_product_price)).setText(p.hasIva() ? (1 + Float.parseFloat(preferences.getString("iva", "14")) / 100) * p.getImporte() + "" : p.getImporte() + "");
            } else {
                ((TextView) v.findViewById(R.id.txt_item_product_price)).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.txt_title_item_product_price)).setVisibility(View.GONE);
            }
            // The code value and its title are hidden together when the code is empty.
            if (!TextHelper.isEmptyData(p.getCodigo())) {
                ((TextView) v.findViewById(R.id.txt_item_product_code)).setText(p.getCodigo());
            } else {
                ((TextView) v.findViewById(R.id.txt_item_product_code)).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.txt_title_item_product_code)).setVisibility(View.GONE);
            }

            ((TextView) v.findViewById(R.id.txt_item_product_stock)).setText(p.getStock() + "");

        } catch (Exception e) {
            // Any failure ends the filling early, and views not yet set keep their layout
            // defaults.
            log.error("", e);
        }
    }

    /**
     * Caches the ORMLite helper so the family query in initData reuses the helper that loaded the
     * product.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(this.getActivity(), DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases once per obtained helper and clears the field.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }
}

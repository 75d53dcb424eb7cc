/*
 * Lets the user search for a product and enter a quantity, then reports the product's web id, the
 * quantity and its importe to the host through ProductListener.addProduct. Each text change in the
 * autocomplete field reruns getProducts, which finds products whose codigo or nombre contains the
 * typed text and builds labels in the form "nombre /// codigo ///webId". addProduct later splits
 * the field text on "///" and reads the third part as the web id, so the label format and that
 * parser must stay in step. The product is then read again by WEBID. It reaches the listener only
 * when it is found, has a non-zero web id, a positive quantity and a non-negative importe;
 * otherwise an error toast is shown.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Product;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProductDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private AutoCompleteTextView actv;
    protected EditText et_product_quantity;
    private final Logger log = Logger.getLogger(ProductDialog.class.getSimpleName());
    private DatabaseHelper db;
    /**
     * Position of the last tapped suggestion, set by onItemClick and read by getValue.
     */
    protected int selected_product = 0;
    /**
     * Web ids in the same order as the latest suggestion list; replaced on every query.
     */
    protected List<String> codes_product;
    protected List<String> codes_family;

    /**
     * Takes no arguments; the bundle is empty.
     */
    public static ProductDialog newInstace() {
        Bundle args = new Bundle();
        ProductDialog fragment = new ProductDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_product, null);
        try {
            actv = (AutoCompleteTextView)view.findViewById(R.id.et_product);
            loadAutoCompleteproduct();

            et_product_quantity = (EditText)view.findViewById(R.id.et_product_quantity);

        } catch(Exception ex) {
            log.error("",ex);

        }
        builder.setView(view);
        // OK runs the checks and the listener call; Cancel does nothing beyond the dialog's own
        // dismissal.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addProduct();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    private void loadAutoCompleteproduct() {
        // Rebuilds the suggestion adapter after every edit, so suggestions always reflect the
        // current text.
        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Runs a database query for each text change; getProducts also replaces
                // codes_product at the same moment.
                ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, getProducts(cs.toString()));
                adapter.notifyDataSetChanged();
                actv.setAdapter(adapter);
                // With a threshold of 1, suggestions appear after the first character.
                actv.setThreshold(1);
                // Tapping a suggestion is routed to onItemClick, which records its position.
                actv.setOnItemClickListener(ProductDialog.this);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    /**
     * Returns display labels for products matching the text; an empty text adds no where clause
     * and lists every product. Example: "ab" binds "%ab%" as a parameter for both codigo and
     * nombre, joined with OR. Results are sorted by orden and then nombre.
     */
    private List<String> getProducts(String criteria){
        List<String> data = new LinkedList<>();
        List<Product> list = new LinkedList<>();
        codes_product = new ArrayList<>();
        try{
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();
            if(!TextUtils.isEmpty(criteria)){
                Where<Product, Integer> where = queryBuilder.where();
                where.or(where.like("codigo", new SelectArg("%" + criteria + "%")),where.like("nombre", new SelectArg("%" + criteria + "%")));
            }
            queryBuilder.orderBy("orden", true);
            queryBuilder.orderBy("nombre", true);
            list = queryBuilder.query();
            for(Product product : list){
                // Example: nombre "Leche", codigo "L01", web id 42 gives "Leche /// L01 ///42",
                // which addProduct splits into "Leche ", " L01 " and "42", then trims to 42.
                data.add(product.getNombre() + " /// " + product.getCodigo() + " ///" + product.getWebId());
                codes_product.add(product.getWebId() + "");
            }
        }catch(Exception ex){
            log.error("",ex);
        }
        return data;
    }

    /**
     * Rebuilds the product from the field text rather than from selected_product, so typed text
     * that matches a label works too. Text without two "///" separators, such as a bare "Leche",
     * gives fewer than 3 parts and product id 0, which is rejected below.
     */
    private void addProduct() {
        String nombre = actv.getText().toString();
        final String[] parts = nombre.split("///");
        int product_id = 0;
        if(TextUtils.isEmpty(actv.getText().toString()) || parts.length < 3){
            product_id = 0;
        }else{
            product_id = Integer.parseInt(parts[2].trim());
        }
        int quantity = 0;
        if(TextUtils.isEmpty(et_product_quantity.getText().toString())){
            quantity = 0;
        }else{
            quantity = Integer.parseInt(et_product_quantity.getText().toString());
        }
        Product product = null;
        List<Product> result = null;
        try{
            // If the query throws, result is null and no product is found.
            result = getDBHelper().getProductDao().queryForEq("WEBID",product_id);
        }catch(Exception ex){
            log.error("",ex);
            result = null;
        }
        if(result != null && result.size() > 0){
            product = result.get(0);
        }
        // Each failing case gets the same toast, and the listener is not called.
        if(product_id == 0 || quantity <= 0 || product == null || product.getImporte() < 0.0f){
            Toast.makeText(getActivity(), getResources().getString(R.string.error_save), Toast.LENGTH_SHORT).show();
        }else{
            listener.addProduct(product.getWebId(), quantity, product.getImporte());
        }
    }

    /**
     * Finds a product by exact nombre after trailing spaces are removed and returns its web id, or
     * 0 when there is no match or the query fails.
     */
    private int getProductID(String nombre){
        List<Product> list = new LinkedList<>();
        int product_id = 0;
        Product product = null;
        try{
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();
            queryBuilder.where().eq("nombre", rTrim(nombre));
            list = queryBuilder.query();
            if(list.size() > 0){
                product = list.get(0);
            }
            else {
                product = null;
            }
        }catch(Exception ex){
            log.error("",ex);
            return product_id;
        }
        if(product != null)
            return product.getWebId();
        else
            return product_id;
    }

    /**
     * Removes trailing spaces only, so "Leche  " becomes "Leche" while leading spaces stay.
     */
    private String rTrim(String str){
        return StringUtils.stripEnd(str, " ");
    }

    /**
     * Same lookup as getProductID but by codigo, trimmed at both ends; returns the web id or 0.
     */
    private int getProductIDByCode(String codigo){
        List<Product> list = new LinkedList<>();
        int product_id = 0;
        Product product = null;
        try{
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();
            queryBuilder.where().eq("codigo", codigo.trim());
            list = queryBuilder.query();
            if(list.size() > 0){
                product = list.get(0);
            }else{
                product = null;
            }
        }catch(Exception ex){
            log.error("",ex);
            return product_id;
        }
        if(product != null)
            return product.getWebId();
        else
            return product_id;
    }

    public String getFinalValue(){
        return getValue();
    }

    /**
     * Reads the web id at the last tapped position from the most recent suggestion list.
     */
    public String getValue(){
        return codes_product.get(selected_product);
    }

    /**
     * Implemented by the host activity to receive a validated product line.
     */
    public interface ProductListener{
        public void addProduct(int product_id, int cantidad, float importe);
    }

    private ProductListener listener;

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
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // listener is assigned only when the activity implements ProductListener.
        if (activity instanceof ProductListener){
            listener = (ProductListener) activity;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is the position in the suggestion list shown, which matches the index in
        // codes_product.
        selected_product = i;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}

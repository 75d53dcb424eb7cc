/*
 * Shows a dialog where the user picks a product by typing into an autocomplete field and enters a
 * quantity to add to a devolution. Each text change runs a product query on code or name and
 * offers labels of the form "webId /// nombre /// codigo". On OK, addProduct recovers the webId by
 * splitting the typed text on "///", parses the quantity, and reloads the product by WEBID. Only a
 * positive id, a positive quantity and a found product with a positive importe reach the host's
 * DevolutionProductListener, together with the devolution id and change flag taken unchanged from
 * the arguments; anything else shows an error toast. The family helpers keep a label list and a
 * code list side by side, with a blank entry at spinner position 0. The database helper is
 * acquired lazily and released in onDestroy.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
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
import net.lanvivik.tropicalimentos.data.Family;
import net.lanvivik.tropicalimentos.data.Product;

import org.apache.log4j.Logger;

/**
 * The fragment is its own item-click listener for the autocomplete dropdown and its own selection
 * listener for the family spinner.
 */
public class DevolutionDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private final Logger log = Logger.getLogger(ProductDialog.class.getSimpleName());
    /**
     * Argument keys. Both values are only read back in addProduct and forwarded to the listener as
     * they were given.
     */
    protected static final String DEVOLUTIONID = "DEVOLUTIONID";
    protected static final String CHANGE = "CHANGE";

    private AutoCompleteTextView actv;
    private Spinner spn_family;
    private Spinner spn_product;
    protected EditText et_product_quantity;

    /**
     * The label lists are what the widgets show. The code lists hold the matching webIds in the
     * same order and are rebuilt by each query.
     */
    protected List<String> values_product;
    protected List<String> values_family;
    protected List<String> codes_product;
    protected List<String> codes_family;

    private DevolutionProductListener listener;

    /**
     * Holds the dropdown position from the latest onItemClick; it starts at 0.
     */
    protected int selected_product = 0;
    protected int selected_family = 0;

    private DatabaseHelper db;
    protected ArrayAdapter<String> adapter_product;
    protected ArrayAdapter<String> adapter_family;



    /**
     * Crea una nueva instancia del dialogo para ingresar un producto
     *
     * @return El dialogo correspondiente
     */
    public static DevolutionDialog newInstace(int id, boolean change) {

        // The id and flag travel in the arguments Bundle so that they survive fragment recreation.
        Bundle args = new Bundle();
        args.putInt(DEVOLUTIONID, id);
        args.putBoolean(CHANGE, change);

        DevolutionDialog fr = new DevolutionDialog();
        fr.setArguments(args);

        return fr;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Usa el constructor para crear el dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_devolution, null);


        // If a view lookup or the autocomplete setup throws, the error is only logged and the
        // dialog is still built.
        try {

            actv = (AutoCompleteTextView)view.findViewById(R.id.et_product_devolution);
            loadAutoCompleteproduct();

            et_product_quantity = (EditText) view.findViewById(R.id.et_product_quantity_devolution);
        } catch (Exception ex) {
            log.error("", ex);
        }

        // Agregar action buttons
        builder.setView(view);
        // The dialog closes after OK whatever addProduct decides, so a rejection only shows its
        // toast.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addProduct();
            }
        });
        // The empty listener still gets AlertDialog's default dismissal on Cancel.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Carga los elementos en el spinner de familia
     */
    protected void loadSpinnerFamily() {
        adapter_family = new ArrayAdapter<String>(getContext(), R.layout.spinner_item);
        adapter_family.setDropDownViewResource(R.layout.spinner_item);

        values_family = getFamilies();
        // The blank first entry shifts every family by one, so the family at spinner position p
        // has its code at codes_family index p - 1.
        adapter_family.add("");
        for(String value: values_family) {
            adapter_family.add(value);
        }
        spn_family.setAdapter(adapter_family);
        spn_family.setSelection(0);

        spn_family.setOnItemSelectedListener(this);
    }

    private void loadAutoCompleteproduct() {
        // Every keystroke triggers a fresh database query and installs a new adapter with the
        // results.
        actv.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        ArrayAdapter<String> adapter_product = new ArrayAdapter<String>(
                                getActivity(),
                                R.layout.spinner_item,
                                getProducts(s.toString())
                        );

                        adapter_product.notifyDataSetChanged();

                        actv.setAdapter(adapter_product);
                        // With a threshold of 1, the dropdown appears once at least one character
                        // has been typed.
                        actv.setThreshold(1);
                        actv.setOnItemClickListener(DevolutionDialog.this);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                });
    }
    /**
     * toma los datos de la base de datos
     *
     * @return arreglo con el formato para mostrar en el spinner
     */
    private List<String> getProducts(String criteria) {
        List<Product> prds = new LinkedList<>();

        List<String> labels = new LinkedList<>();
        // Reset on every call so that its indexes line up with the labels returned by this same
        // call.
        codes_product = new ArrayList<>();
        try {
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();

            // With empty criteria no where clause is added, so every product is listed.
            if (TextUtils.isEmpty(criteria) == false) {
                Where<Product, Integer> whr = queryBuilder.where();

                // Matches products whose codigo or nombre contains the typed text anywhere.
                // SelectArg binds the pattern as a query argument instead of joining it into the
                // SQL text.
                whr.or(
                        whr.like("codigo", new SelectArg("%" + criteria + "%")),
                        whr.like("nombre", new SelectArg("%" + criteria + "%"))
                );
            }

            prds = queryBuilder.query();

            for (Product prd : prds) {
                // addProduct depends on this layout. For example, "15 /// Name /// C1" splits on
                // "///", and its first piece "15 " trims to the id 15.
                labels.add(prd.getWebId() + " /// " + prd.getNombre() + " /// " + prd.getCodigo());
                codes_product.add(prd.getWebId() + "");
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return labels;
    }

    /**
     * Adds the product.
     */
    private void addProduct() {

        String[] product;

        // Splits whatever text is in the field, not only a chosen suggestion. Free text without
        // "///" leaves one piece, whose failed parse sets the id to 0.
        product = actv.getText().toString().split("///");

        int id = 0;
        if (TextUtils.isEmpty(actv.getText().toString()) == false) {
            try {
                id = Integer.parseInt(product[0].trim());
            } catch (NumberFormatException e) {
                id = 0;
            }
        }

        int quantity = 0;
        if (TextUtils.isEmpty(et_product_quantity.getText().toString()) == false) {
            // Non-numeric or overflowing input in the quantity field counts as 0 and is rejected
            // below.
            try {
                quantity = Integer.parseInt(et_product_quantity.getText().toString());
            } catch (NumberFormatException e) {
                quantity = 0;
            }
        }

        //Buscar producto en la base de datos para obtener el valor
        List<Product> products = null;
        Product product_select = null;
        try {
            // Reloads the product by WEBID so that the importe comes from the stored row. A query
            // failure is logged and leaves the list null, which leads to the error toast.
            products = getDBHelper()
                    .getProductDao()
                    .queryForEq("WEBID", id);
        } catch (Exception e) {
            log.error("", e);
        }

        // Only the first matching row is used when several share the same WEBID.
        if (products != null && products.size() > 0) {
            product_select = products.get(0);
        }

        // All four conditions must hold. A product with importe 0 or below is rejected even when
        // the id and quantity are valid.
        if (id != 0 && quantity > 0 && product_select != null && product_select.getImporte() > 0) {
            listener.addProductDevolution(
                    product_select.getWebId(),
                    quantity,
                    product_select.getImporte(),
                    getArguments().getInt(DEVOLUTIONID),
                    getArguments().getBoolean(CHANGE)
            );

        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_save), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks for an exact nombre match and returns the first row's webId. It returns 0 when there
     * is no match or the query fails.
     */
    private int getProductID(String criteria) {
        List<Product> prds = new LinkedList<>();
        int id = 0;
        try {
            QueryBuilder<Product, Integer> queryBuilder = getDBHelper().getProductDao().queryBuilder();

            queryBuilder.where().eq("nombre", criteria);

            Product product = null;
            List<Product> products = queryBuilder.query();
            if(products.size() > 0) {
                product = products.get(0);
            }

            if(product != null) {
                id = product.getWebId();
            }

        } catch (Exception ex) {
            log.error("", ex);
        }

        return id;
    }

    /**
     * toma los datos de la base de datos
     *
     * @return arreglo de las familias de productos
     */
    private List<String> getFamilies() {
        List<String> labels = new LinkedList<>();
        // Rebuilt together with the labels, so label i and codes_family entry i describe the same
        // family.
        codes_family = new LinkedList<>();

        try {
            List<Family> families = getDBHelper()
                    .getFamilyDao()
                    .queryForAll();

            for (Family fmly : families) {
                labels.add(fmly.getNombre());
                codes_family.add(fmly.getWebId() + "");
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return labels;
    }




    /**
     * obtiene el codigo en la base de datos de la familia seleccionada
     *
     * @param position la posicion de la seleccion
     * @return El codigo de la familia seleccionada
     */
    public String getFinalValueFamily(int position) {
        return getValueFamily(position);
    }

    /**
     * Gets the value family.
     *
     * @param position the position
     * @return the value family
     */
    public String getValueFamily(int position) {
        // While selected_family is 0, the result is "0" whatever the position. Otherwise the blank
        // entry is skipped: position 3 reads codes_family index 2.
        if (selected_family == 0) {
            return "0";
        }
        return codes_family.get(position - 1);
    }

    /**
     * obtiene el codigo en la base de datos del producto seleccionada
     *
     * @return El codigo del producto seleccionado
     */
    public String getFinalValue() {
        return getValue();
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public String getValue() {
        // Reads codes_product at the recorded dropdown position minus one.
        return codes_product.get(selected_product - 1);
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
        // Releases only when a helper was acquired and clears the field, keeping getHelper and
        // releaseHelper paired.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spin = (Spinner) parent;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter installed by the most recent text change.
        selected_product = position;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host activity that does not implement DevolutionProductListener leaves the listener
        // null.
        if(activity instanceof DevolutionProductListener) {
            listener = (DevolutionProductListener) activity;
        }
    }

    /**
     * Receives the product webId, the quantity, the stored importe, and the devolution id and
     * change flag from the arguments.
     */
    public interface DevolutionProductListener {
        void addProductDevolution(int productId, int quantity, float importe, int devolutionId, boolean change);
    }
}

/*
 * Shows a dialog for recording a payment against one stored Cobros record, looked up by the int
 * passed in the fragment arguments. The record's date, number and value (rounded to two decimals)
 * are shown at the top. The user picks a payment type, and the value, number and date fields are
 * shown or hidden to match it. When OK is pressed, the handler checks the fields that type
 * requires, parses them, maps the type to a short code, and checks that the amount is above zero
 * and no more than the record's value. It then hands the payment to the hosting context's
 * CobrosListener, or shows a message and asks the listener to show the dialog again.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;

import org.apache.log4j.Logger;

/**
 * CobrosDialog. Clase que construye el dialogo para registrar un cobro.
 */
public class CobrosDialog extends DialogFragment {

    /**
     * Argument key. The int stored under it is passed to queryForId on the Cobros DAO, so it is
     * used as the Cobros record's id.
     */
    protected static final String CLIENT_ID = "CLIENT_ID";
    private final Logger log = Logger.getLogger(CobrosInfoDialog.class.getSimpleName());
    /**
     * Record being paid. It is read both by the view setup and by the OK handler, which returns
     * early while it is null.
     */
    private Cobros cobros;

    private Spinner spn_type_payment;
    private TextView txt_date_payment;
    private EditText edt_value_payment;
    private EditText edt_number_payment;

    private LinearLayout linear_number;
    private LinearLayout linear_date;

    /**
     * Obtained lazily by getDBHelper and released in onDestroy, so each fragment takes at most one
     * helper reference from OpenHelperManager at a time.
     */
    private DatabaseHelper db;
    /**
     * Assigned in onAttach only when the attaching context implements CobrosListener; otherwise it
     * stays null.
     */
    private CobrosListener listener;
    private Context parent;


    /**
     * Crea una nueva instancia del dialogo para registrar un cobro
     *
     * @param id
     * @return El dialogo correspondiente
     */
    public static CobrosDialog newInstace(int id) {

        // The id travels in the arguments Bundle rather than a constructor, so the framework can
        // restore it when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, id);

        CobrosDialog fr = new CobrosDialog();
        fr.setArguments(args);

        return fr;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Usa el constructor para crear el dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null root because the AlertDialog supplies the container through setView
        // below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cobros, null);

        spn_type_payment = (Spinner) view.findViewById(R.id.spn_type_payment);
        txt_date_payment = (TextView) view.findViewById(R.id.txt_date_payment);
        edt_value_payment = (EditText) view.findViewById(R.id.edt_value_payment);
        edt_number_payment = (EditText) view.findViewById(R.id.edt_number_payment);
        // Pre-fills the payment date as today, in the same yyyy-MM-dd shape that the date picker
        // callback writes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String now = sdf.format(new Date());
        txt_date_payment.setText(now);

        // hideRelatives reads linear_number and linear_date, which are assigned just below; this
        // relies on the spinner's selection callback arriving after this method has run.
        loadSpinner();
        loadDateTime();

        linear_number = (LinearLayout) view.findViewById(R.id.linear_number);
        linear_date = (LinearLayout) view.findViewById(R.id.linear_date);

        //CARGAR INFORMACION DEL COBRO
        try {
            // If the lookup fails or finds nothing, cobros stays null. The error is only logged,
            // and the OK handler then records nothing.
            cobros = getDBHelper()
                    .getCobrosDao()
                    .queryForId(getArguments().getInt(CLIENT_ID));

            ((TextView) view.findViewById(R.id.txt_cobros_date)).setText(cobros.getFecha() + "");
            ((TextView) view.findViewById(R.id.txt_cobros_number)).setText(cobros.getNumero());
            // Scale 2 with half-even rounding: for example, 2.125 becomes 2.12 and 2.375 becomes
            // 2.38.
            BigDecimal value = new BigDecimal(cobros.getValor());
            value = value.setScale(2, BigDecimal.ROUND_HALF_EVEN);

            ((TextView) view.findViewById(R.id.txt_cobros_value)).setText(value + "");

        } catch (Exception e) {
            log.error("", e);
        }


        // Pressing an AlertDialog button closes the dialog, so every rejection path below calls
        // listener.showDialog to let the host open it again for correction.
        builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The invoice is gone, so there is nothing to pay.
                if (cobros == null) {
                    return;
                }
                if (verifyData() == true) {
                    // Empty fields keep their defaults (0, 0, ""). Text that does not parse makes
                    // Float.parseFloat or Integer.parseInt throw NumberFormatException out of this
                    // handler.
                    float value = 0;
                    if (TextUtils.isEmpty(edt_value_payment.getText().toString()) == false) {
                        value = Float.parseFloat(edt_value_payment.getText().toString());
                    }
                    int number = 0;
                    if (TextUtils.isEmpty(edt_number_payment.getText().toString()) == false) {
                        number = Integer.parseInt(edt_number_payment.getText().toString());
                    }
                    String date = "";
                    if (TextUtils.isEmpty(txt_date_payment.getText().toString()) == false) {
                        date = txt_date_payment.getText().toString();
                    }

                    // Positions follow the item order in loadSpinner. Any other position,
                    // including no selection, leaves the type as "".
                    String tipo = "";
                    if (spn_type_payment.getSelectedItemPosition() == 0) {
                        tipo = "EFE";//EFECTIVO
                    } else if (spn_type_payment.getSelectedItemPosition() == 1) {
                        tipo = "RET";//RETENCION
                    } else if (spn_type_payment.getSelectedItemPosition() == 2) {
                        tipo = "CHE";//CHEQUE
                    } else if (spn_type_payment.getSelectedItemPosition() == 3) {
                        tipo = "DEP";//DEPOSITO
                    }

                    //DETERMINA SI EL VALOR A PAGAR ES MENOR O IGUAL AL VALOR DE LA FACTURA
                    BigDecimal valor = new BigDecimal(cobros.getValor());
                    valor = valor.setScale(2, BigDecimal.ROUND_HALF_EVEN);
                    // The value > 0 test also rejects an empty field, which left value at 0.
                    if (value > 0 && value <= valor.floatValue()) {
                        listener.cobro(cobros, value, number, date, tipo);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_not_value), Toast.LENGTH_SHORT).show();
                        listener.showDialog(cobros);
                    }
                } else {

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_message_data), Toast.LENGTH_SHORT).show();
                    listener.showDialog(cobros);
                }
            }
        });
        // Cancel only dismisses the dialog; nothing is reported to the listener.
        builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                CobrosDialog.this.dismiss();
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Crea la vista para ingresar la fecha
     */
    private void loadDateTime() {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        // These are read once, when loadDateTime runs, so the picker always opens on the
        // creation-day date rather than on the last date chosen.
        int mYear = c.get(Calendar.YEAR);
        // Current Month
        int mMonth = c.get(Calendar.MONTH);
        // Current Day
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        this.txt_date_payment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dpc = new DatePickerDialog(
                        getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(
                            DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. Padding keeps the text in
                        // yyyy-MM-dd form; for example, year, month 2 and day 7 become year-03-07.
                        txt_date_payment.setText(year + "-" +
                                formalizeDate("" + (monthOfYear + 1)) + "-" +
                                formalizeDate("" + dayOfMonth));
                    }

                }, mYear, mMonth, mDay);
                dpc.setTitle(getResources().getString(R.string.txt_cobros_title_date));
                dpc.show();
            }
        });
    }

    /**
     * Verifica que todos los datos estan llenos
     *
     * @return
     */
    private boolean verifyData() {

        // Required fields by type: for position 0 only the value; for positions 1 and 3, value and
        // number; for position 2, value, number and date. The date text is pre-filled and is only
        // ever replaced by a non-empty date, so the date condition holds.
        if (spn_type_payment.getSelectedItemPosition() == 0) {//EFECTIVO
            if (TextUtils.isEmpty(edt_value_payment.getText().toString()) == false) {
                return true;
            }
        } else if (spn_type_payment.getSelectedItemPosition() == 1//RETENCION
                || spn_type_payment.getSelectedItemPosition() == 3) {
            if (TextUtils.isEmpty(edt_value_payment.getText().toString()) == false
                    && TextUtils.isEmpty(edt_number_payment.getText().toString()) == false) {
                return true;
            }
        } else if (spn_type_payment.getSelectedItemPosition() == 2) {//CHEQUE
            if (TextUtils.isEmpty(edt_value_payment.getText().toString()) == false
                    && TextUtils.isEmpty(edt_number_payment.getText().toString()) == false
                    && TextUtils.isEmpty(txt_date_payment.getText().toString()) == false) {
                return true;
            }
        }

        // Reached when the required fields for the selected type are missing, or when the position
        // matches none of the four types.
        return false;
    }

    /**
     * Completa con un cero a la izquierda los meses y dias de un solo digito
     *
     * @param date
     * @return
     */
    protected String formalizeDate(String date) {
        // Pads to two characters by taking the unused tail of "00": "7" gives "0" + "7" = "07",
        // and "12" gives "" + "12". Input longer than two characters makes substring throw, but
        // months and days never exceed two digits.
        return "00".substring(date.length()) + date;
    }

    /**
     * Carga los elementos del spinner
     */
    private void loadSpinner() {

        // This order fixes the positions that the type-code mapping, verifyData and hideRelatives
        // all test, so a reorder must update all three together.
        String[] items = new String[]{"EFECTIVO", "RETENCION", "CHEQUE", "DEPÓSITO"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items);
        spn_type_payment.setAdapter(adapter);

        // Every selection change re-applies field visibility for the new payment type.
        spn_type_payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hideRelatives();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Muestra u oculta las cajas de texto que dependen del tipo de cobro
     */
    private void hideRelatives() {
        // Visibility mirrors verifyData: cash hides both number and date; retention and deposit
        // show only the number; a cheque shows both.
        if (spn_type_payment.getSelectedItemPosition() == 0) {//EFECTIVO
            linear_number.setVisibility(View.GONE);
            linear_date.setVisibility(View.GONE);
        } else if (spn_type_payment.getSelectedItemPosition() == 1//RETENCION
                || spn_type_payment.getSelectedItemPosition() == 3) {
            linear_number.setVisibility(View.VISIBLE);
            linear_date.setVisibility(View.GONE);
        } else if (spn_type_payment.getSelectedItemPosition() == 2) {//CHEQUE
            linear_date.setVisibility(View.VISIBLE);
            linear_number.setVisibility(View.VISIBLE);
        } else {
            linear_number.setVisibility(View.VISIBLE);
            linear_date.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Obtiene una instancia del helper a la base de datos
     *
     * @return
     */
    protected DatabaseHelper getDBHelper() {
        // The helper is created on first use and reused afterwards, including by the lookup in
        // onCreateDialog.
        if (db == null) {
            db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only when a helper was acquired. Clearing the field keeps each getHelper paired
        // with exactly one releaseHelper.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast is guarded, so a host that does not implement CobrosListener leaves the
        // listener unset instead of failing here.
        if (context instanceof CobrosListener)
            listener = (CobrosListener) context;

        parent = context;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    /**
     * cobro receives the record with the parsed amount, number, date text and type code.
     * showDialog is asked to redisplay the form for the given record after a rejection.
     */
    public interface CobrosListener {
        void cobro(Cobros cobros, float value, int number, String date, String type);

        void showDialog(Cobros cobros);
    }
}

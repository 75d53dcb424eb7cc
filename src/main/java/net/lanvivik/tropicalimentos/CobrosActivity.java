/*
 * Shows a client's collection records that still have a positive balance, lets the user record a
 * payment against one through CobrosDialog, and can upload pending payments to the server.
 * onCreate loads the client from the intent id and fills the list; tapping a row opens the dialog,
 * which calls back into cobro. cobro stores a Pagos row, lowers the record's balance, and then
 * either uploads or just confirms the save. Uploads send pending payments one request at a time:
 * each success updates local status and triggers the next send. client, cobrosDialog, mAdapter and
 * dataToSend are shared across these callbacks.
 */
package net.lanvivik.tropicalimentos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.Pagos;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.dialogs.CobrosDialog;
import net.lanvivik.tropicalimentos.interfaces.ISenderData;
import net.lanvivik.tropicalimentos.util.AppStatus;
import net.lanvivik.tropicalimentos.util.NetApi;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CobrosActivity extends BaseActivity implements CobrosDialog.CobrosListener {
    private final org.apache.log4j.Logger log = Logger.getLogger(CobrosActivity.class.getSimpleName());
    public static final int COBROS_REQUEST = 348;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Client client;
    private CobrosDialog cobrosDialog;
    private SharedPreferences preferences;
    /**
     * Queue of payments waiting to upload; sendDataToServer fills it and sendData pops one item
     * per completed request.
     */
    private Stack<ISenderData> dataToSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobros);
        Toolbar toolbar = findViewById(R.id.toolbar_cobros);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Must run before the list is built, because getCobros and the title both read client.
        loadClient();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            mRecyclerView = findViewById(R.id.recycler_view_cobros);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Any failure while building the list is only logged, so the screen can open with no
            // adapter set.
            mAdapter = new CobrosListAdapter(getCobros());
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) {
            log.error("", e);
        }
        setTitle(getString(R.string.txt_cobros_title) + " " + client.getPropietario());
    }

    /**
     * Returns the client's records from the local database, or an empty list if the query throws.
     */
    private List<Cobros> getCobros() {
        List<Cobros> cbs = new LinkedList<>();
        try {
            QueryBuilder<Cobros, Integer> queryBuilder = getDBHelper().getCobrosDao().queryBuilder();
            // The gt("valor", 0) filter drops fully paid records: a balance of 100 paid in full
            // becomes 0 and leaves the list, while a payment of 40 leaves 60 and the row stays.
            queryBuilder.where().eq("cliente_id", client.getWebId()).and().gt("valor", 0);
            cbs = queryBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return cbs;
    }


    private void loadClient() {
        try {
            // A missing "ID" extra falls back to id 0 before the lookup.
            int clientId = getIntent().getIntExtra("ID", 0);
            client = getDBHelper().getClientDao().queryForId(clientId);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void processCobro(Cobros cobros) {
        try {
            // The "cobro" preference defaults to true, so payments are allowed unless it has been
            // explicitly set to false; otherwise only a warning is shown.
            if (preferences.getBoolean("cobro", true)) {
                cobrosDialog = CobrosDialog.newInstace(cobros.getId());
                // The dialog is non-cancelable, so it closes only when code dismisses it, as cobro
                // does after a successful save.
                cobrosDialog.setCancelable(false);
                cobrosDialog.show(getSupportFragmentManager(), "cobros_dialog");
            } else {
                showMessage(3, getString(R.string.warning_title_cobro), getString(R.string.warning_description_cobro));
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Binds Cobros rows to cards; refreshData swaps in a new list and redraws everything, which is
     * how the activity reloads after each save or upload.
     */
    public class CobrosListAdapter extends RecyclerView.Adapter<CobrosListAdapter.ViewHolder> {
        private List<Cobros> cbs;

        public CobrosListAdapter(List<Cobros> cbs) {
            this.cbs = cbs;
        }

        public void refreshData(List<Cobros> cbs) {
            this.cbs = cbs;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txt_cobros_info_date;
            public TextView txt_cobros_info_number;
            public TextView txt_cobros_info_value;
            public ImageView img_cobros;
            public CardView _view;
            /**
             * Set on every bind so onClick can find the row's record in the list in use at that
             * moment.
             */
            public int position;

            public ViewHolder(View v) {
                super(v);
                txt_cobros_info_date = v.findViewById(R.id.txt_cobros_info_date);
                txt_cobros_info_number = v.findViewById(R.id.txt_cobros_info_number);
                txt_cobros_info_value = v.findViewById(R.id.txt_cobros_info_value);
                img_cobros = v.findViewById(R.id.img_cobros);
                View container = v.findViewById(R.id.layout_container_cobros_info);
                container.setOnClickListener(this);
                this._view = (CardView) v;
            }

            @Override
            public void onClick(View v) {
                // Forwards the tapped record to the enclosing activity, which decides whether to
                // open the payment dialog.
                processCobro(cbs.get(position));
            }
        }

        @Override
        public CobrosListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cobros_info_list_item, parent, false);
            CobrosListAdapter.ViewHolder vh = new CobrosListAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(CobrosListAdapter.ViewHolder holder, int position) {
            Cobros ci = cbs.get(position);
            //create decimal formatter with two digits
            Locale l = new Locale("es", "EC");
            // Comma is the decimal separator and dot the grouping separator, so 1234.5 is shown as
            // "1.234,50".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(l);
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
            DecimalFormat DF = new DecimalFormat("#,###,##0.00", symbols);
            // "Saved" takes priority over "sent" when choosing the icon; with neither flag set,
            // the icon is hidden.
            if (ci.isSaved()) {
                holder.img_cobros.setImageResource(R.drawable.ic_action_save);
                holder.img_cobros.setVisibility(View.VISIBLE);
            } else if (ci.isSend()) {
                holder.img_cobros.setImageResource(R.drawable.ic_action_send);
                holder.img_cobros.setVisibility(View.VISIBLE);
            } else {
                holder.img_cobros.setVisibility(View.GONE);
            }
            holder.txt_cobros_info_date.setText(ci.getFecha());
            holder.txt_cobros_info_number.setText(ci.getNumero());
            holder.txt_cobros_info_value.setText("" + DF.format(ci.getValor()));
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return cbs.size();
        }
    }

    /**
     * Called by CobrosDialog with the entered payment; the timestamp uses year-month-day and
     * 24-hour time.
     */
    @Override
    public void cobro(Cobros cobros, float amount, int numero, String fechaCheque, String tipo) {
        try {
            SimpleDateFormat sdfSave = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String day = sdfSave.format(date);
            // Both branches store a payment, set the record's mobile status to 1, subtract the
            // amount from its balance and dismiss the dialog. They differ only in the Pagos
            // constructor: one links by the record's web id, the autoventa one by its order UUID.
            if (!cobros.isAutoventa()) {
                Pagos pg = new Pagos(cobros.getWebId(), amount, tipo, numero, fechaCheque, day);
                getDBHelper().getPagosDao().create(pg);
                cobros.setMovilStatus(1);
                cobros.setValor(cobros.getValor() - amount);
                getDBHelper().getCobrosDao().update(cobros);
                cobrosDialog.dismiss();
            } else {
                Pagos pg = new Pagos(amount, tipo, numero, fechaCheque, cobros.getUuidOrden(), day);
                getDBHelper().getPagosDao().create(pg);
                cobros.setMovilStatus(1);
                cobros.setValor(cobros.getValor() - amount);
                getDBHelper().getCobrosDao().update(cobros);
                cobrosDialog.dismiss();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Uploads right away only when the "stock" preference is on, the device is online and
            // "autoventa" is off. In every other case the payment stays stored locally and a toast
            // confirms the save.
            if (prefs.getBoolean("stock", false) && AppStatus.getInstance(this).isOnline() && !prefs.getBoolean("autoventa", false)){
                sendDataToServer();
            } else {
                Toast.makeText(this, getString(R.string.txt_save_cobro), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            log.error("", e);
            // On failure the error text is appended to the toast after a line break.
            Toast.makeText(this, getString(R.string.txt_error_save)+"\n "+ e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            ((CobrosListAdapter) mAdapter).refreshData(getCobros());
        }
    }

    /**
     * Opens a fresh non-cancelable dialog for the record, like processCobro but without checking
     * the "cobro" preference.
     */
    @Override
    public void showDialog(Cobros cobros) {
        try {
            cobrosDialog = CobrosDialog.newInstace(cobros.getId());
            cobrosDialog.setCancelable(false);
            cobrosDialog.show(getSupportFragmentManager(), "cobros_dialog");
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void sendDataToServer() {
        try {
            QueryBuilder<Pagos, Integer> queryBuilder = getDBHelper().getPagosDao().queryBuilder();
            // Selects every payment with mobile status 0, in any client, ordered by ascending id.
            queryBuilder.where().eq("movilStatus", 0);
            queryBuilder.orderBy("id", true);
            List<Pagos> list = queryBuilder.query();
            if (list.size() == 0) {
                showMessage(0, getString(R.string.no_data_title), getString(R.string.no_data_to_send));
            } else {
                dataToSend = new Stack<>();
                // The stack is filled in ascending id order, so pop sends the highest id first and
                // the oldest payment last.
                for (ISenderData isd : list) {
                    dataToSend.push(isd);
                }
                // The progress dialog stays up across the whole chain and is hidden either when
                // the stack empties or on the first error.
                showProgressDialog(getString(R.string.sending_data));
                sendData();
            }
        } catch (Exception e) {
            log.error("", e);
            showMessage(1, "ERROR", e.getMessage());
        }
    }

    private void sendData() {
        // An empty stack means every request in the chain succeeded, so this is the only point
        // where the "data sent" message appears.
        if (dataToSend.empty()) {
            hideProgressDialog();
            showMessage(2, getString(R.string.data_sended_title), getString(R.string.data_sended));
        } else {
            sendDataPlanner(dataToSend.pop());
        }
    }

    private void sendDataPlanner(ISenderData isd) {
        if (isd instanceof Pagos) {
            Pagos pi = (Pagos) isd;
            // Only payments still at status 0 are sent; anything else is skipped without calling
            // sendData again.
            if (pi.getMovilStatus() == 0) {
                sendDataPagos(pi);
            }
        }
    }

    private void sendDataPagos(final Pagos data) {
        // The send is aborted with a validation message when there is no user or the user has no
        // server link.
        User u = checkUser();
        if (u != null && !TextHelper.isEmptyData(u.getLink())) {
            HashMap<String, String> params = getDataToSendPagos(data);
            params.put("_token", u.getToken());
            // The link is used as a prefix with nothing added between, so it must already end with
            // a slash for the path to join correctly.
            String cUrl = u.getLink() + "api/Cobros/MovilCobros";
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, cUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A JSON body containing an "error" key is treated as failure: the
                            // chain stops and the remaining stacked payments are not sent.
                            if (response.has("error")) {
                                log.error("Server request error " + response.toString());
                                hideProgressDialog();
                                showMessage(1, getString(R.string.server_error_title), response.toString());
                            } else {
                                finishPagos(data);
                                // Chains to the next payment only after local status has been
                                // updated, so requests never overlap.
                                sendData();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            log.error("Server request error", error);
                            hideProgressDialog();
                            if (error instanceof TimeoutError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_timeout));
                            } else if (error instanceof NoConnectionError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_noconection));
                            } else if (error instanceof AuthFailureError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_authfailure));
                            } else if (error instanceof ServerError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_server));
                            } else if (error instanceof NetworkError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_network));
                            } else if (error instanceof ParseError) {
                                showMessage(1, getString(R.string.auth_error), getString(R.string.error_parse));
                            } else {
                                showMessage(1, getString(R.string.auth_error), error.fillInStackTrace().toString());
                            }
                        }
                    });
            // Allows 180000 ms (3 × 60000) per request with zero retries and a backoff multiplier
            // of 1, so a single timeout ends the chain.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 60000, 0, 1f));
            NetApi.getInstance(getApplicationContext()).addToRequestQueue(jsonObjRequest);
        } else {
            hideProgressDialog();
            showMessage(1, getString(R.string.server_error_title), getString(R.string.validate_link));
        }

    }

    /**
     * Numeric fields become strings through concatenation; tipo and fechaCheque are passed through
     * as they are.
     */
    private HashMap<String, String> getDataToSendPagos(Pagos data) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("facturaWebId", "" + data.getFacturaWebId());
            params.put("valor", "" + data.getValor());
            params.put("tipo", data.getTipo());
            params.put("numero", "" + data.getNumero());
            params.put("fechaCheque", data.getFechaCheque());
        } catch (Exception e) {
            log.error("", e);
        }
        return params;
    }

    /**
     * Advances the payment's status and saves it. If the payment then reports finished, every
     * record with this invoice web id at mobile status 1 moves to status 2.
     */
    private void finishPagos(Pagos data) {
        try {
            data.setNextStatus();
            getDBHelper().getPagosDao().update(data);
            // Only records at status 1, set when cobro saved a payment, are promoted, so rows that
            // were never paid locally keep their status.
            if (data.esFinalizada()) {
                List<Cobros> cbs = new ArrayList<>();
                QueryBuilder<Cobros, Integer> qb = getDBHelper().getCobrosDao().queryBuilder();
                qb.where().eq("WEBID", data.getFacturaWebId()).and().eq("movilStatus", 1);
                cbs = qb.query();
                for (Cobros c : cbs) {
                    c.setMovilStatus(2);
                    getDBHelper().getCobrosDao().update(c);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            // An error here hides progress and shows a message, but the response listener still
            // calls sendData afterwards.
            hideProgressDialog();
            showMessage(1, getString(R.string.error_title), e.getMessage());
        } finally {
            ((CobrosListAdapter) mAdapter).refreshData(getCobros());
        }
    }
}

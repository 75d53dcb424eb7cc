/*
 * Shows statistics rows stored in the local database in a list, sorted by name, and swaps in a "no
 * data" layout when there are none. The options menu opens a StadisticDialog, and consult() turns
 * the chosen period label into a numeric option for a server request. A successful response
 * replaces every stored row and reloads the screen. The field stadistics is shared:
 * reviewLayouts() rewrites it from the database, and the adapter is handed that list, so each
 * reload must be followed by refreshData() for the list to show new rows.
 */
package net.lanvivik.tropicalimentos;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.data.Estadistica;
import net.lanvivik.tropicalimentos.data.User;
import net.lanvivik.tropicalimentos.dialogs.StadisticDialog;
import net.lanvivik.tropicalimentos.util.NetApi;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class StadisticActivity extends BaseActivity implements StadisticDialog.StadisticRequestListener {

    public static final int STADISTIC_REQUEST = 602;
    private final Logger log = Logger.getLogger(StadisticActivity.class.getSimpleName());
    /**
     * Rows currently shown. Each reviewLayouts() call replaces this reference with a new list
     * rather than changing the old one.
     */
    private List<Estadistica> stadistics;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout linear_no_data, linear_list;
    private CollapsingToolbarLayout collapsingToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stadistic);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_stadistic));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_stadistic);
        collapsingToolbar.setTitle(getString(R.string.txt_stadistic));

        linear_no_data = (LinearLayout) findViewById(R.id.linear_no_data);
        linear_list = (LinearLayout) findViewById(R.id.linear_list);

        // Must run before the adapter is built below, because it fills stadistics. Without it the
        // adapter would get null and fail on its first getItemCount() call.
        reviewLayouts();

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view_stadistic_list);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // specify an adapter
        mAdapter = new StadisticListAdapter(stadistics);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Reloads the rows from the database into the field and shows exactly one of the two layouts:
     * the no-data layout for an empty result, the list layout otherwise. A failure is only logged,
     * leaving both the field and the visibility unchanged.
     */
    private void reviewLayouts() {
        try {
            stadistics = getStadistic();
            if (stadistics.size() == 0) {
                linear_no_data.setVisibility(View.VISIBLE);
                linear_list.setVisibility(View.GONE);
            } else {
                linear_no_data.setVisibility(View.GONE);
                linear_list.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Reads rows whose id is greater than zero, ordered by nombre ascending. Any database error is
     * logged and the empty list created first is returned, so the caller then shows the no-data
     * layout.
     */
    private List<Estadistica> getStadistic() {
        List<Estadistica> result = new LinkedList<>();
        try {

            QueryBuilder<Estadistica, Integer> queryBuilder = getDBHelper().getEstadisticaDao().queryBuilder();
            queryBuilder.where().gt("id", 0);
            queryBuilder.orderBy("nombre", true);
            result = queryBuilder.query();

        } catch (Exception e) {
            log.error("", e);

        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stadistic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate arrives here as android.R.id.home and closes the
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_stadistic) {
            // The activity implements StadisticDialog.StadisticRequestListener, whose consult()
            // method handles the period chosen in this dialog.
            StadisticDialog dialog = StadisticDialog.newInstace();
            dialog.show(getSupportFragmentManager(), "stadistic_dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one GET request for the given period code. If there is no user or its link is empty,
     * only a message is shown and nothing is sent. Otherwise a progress dialog is shown before the
     * request is queued, and both the success and the error listener hide it.
     */
    private void loadStadisticFromServer(int option) {
        try {
            User mUser = checkUser();
            if (mUser != null && !TextHelper.isEmptyData(mUser.getLink())) {
                // The link is joined without a separator, so it must end with a slash. For option
                // 2 the URL is link + "api/Estadisticas/ObtenerDatos/" + token + "/2".
                String urlGetStadistic = mUser.getLink() + "api/Estadisticas/ObtenerDatos/" + mUser.getToken() + "/" + option;
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, urlGetStadistic,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    // Every element is parsed before the existing rows are
                                    // replaced, so if "estadisticas" is missing or an element
                                    // fails, the stored rows stay. The catch below then reports
                                    // the error.
                                    JSONArray jsonArray = response.getJSONArray("estadisticas");
                                    List<Estadistica> parsed = new LinkedList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        parsed.add(new Estadistica(object));
                                    }
                                    // deleteAllStadistic() logs its own errors and does not throw,
                                    // so the inserts below run even when a deletion failed.
                                    deleteAllStadistic();
                                    for (Estadistica estadistica : parsed) {
                                        getDBHelper().getEstadisticaDao().create(estadistica);
                                    }

                                    // Reloads the field from the database. The adapter still holds
                                    // the previous list until refreshData() on the next line
                                    // passes it the new one.
                                    reviewLayouts();
                                    ((StadisticListAdapter) mAdapter).refreshData(stadistics);
                                    Toast.makeText(StadisticActivity.this, getString(R.string.operacion_satisfactoria), Toast.LENGTH_SHORT).show();


                                } catch (Exception e) {
                                    log.error(e);
                                    showMessage(1, "ERROR", e.getMessage());
                                } finally {
                                    hideProgressDialog();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley's NoConnectionError is a subclass of NetworkError, so it has to
                        // be tested first. Otherwise a missing connection would get the generic
                        // network message.
                        log.error(error.toString());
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
                            showMessage(1, getString(R.string.auth_error), error.getMessage());
                        }
                    }
                });
                // Timeout of 180000 ms (180 s) with zero retries, so the request is tried exactly
                // once.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(180000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                showProgressDialog(getString(R.string.loading_client_data_from_server));
                NetApi.getInstance(getApplicationContext()).addToRequestQueue(jsonObjReq);
            } else {
                showMessage(1, getString(R.string.server_error_title), getString(R.string.validate_link));
            }
        } catch (Exception e) {
            // Only exceptions raised while building or queuing the request land here. These are
            // logged, and no message is shown to the user.
            log.error("", e);
        }
    }

    /**
     * Uses the same id > 0 filter as getStadistic(), so it removes exactly the rows that screen
     * displays. Rows are deleted one at a time. If one fails, the rows already deleted stay gone
     * and the error is only logged.
     */
    private void deleteAllStadistic() {
        try {
            Dao<Estadistica, Integer> estadisticaDao = getDBHelper().getEstadisticaDao();
            QueryBuilder<Estadistica, Integer> queryBuilder = estadisticaDao.queryBuilder();
            queryBuilder.where().gt("id", 0);
            List<Estadistica> estadisticas= queryBuilder.query();
            for (Estadistica stadistic : estadisticas) {
                estadisticaDao.delete(stadistic);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Compares the label with the three radio strings, ignoring case: today sends 1, yesterday
     * sends 2, week sends 3. The toolbar title then becomes the statistics title + " : " + that
     * label. The title is set right after the request is queued, so it changes even if the request
     * later fails. Any other label does nothing.
     */
    @Override
    public void consult(String option) {
        if (option.equalsIgnoreCase(getString(R.string.radio_today))) {
            loadStadisticFromServer(1);
            collapsingToolbar.setTitle(getString(R.string.txt_stadistic) + " : " + getString(R.string.radio_today));
        } else if (option.equalsIgnoreCase(getString(R.string.radio_yesterday))) {
            loadStadisticFromServer(2);
            collapsingToolbar.setTitle(getString(R.string.txt_stadistic) + " : " + getString(R.string.radio_yesterday));
        } else if (option.equalsIgnoreCase(getString(R.string.radio_week))) {
            loadStadisticFromServer(3);
            collapsingToolbar.setTitle(getString(R.string.txt_stadistic) + " : " + getString(R.string.radio_week));
        }
    }

    /**
     * Keeps the list it is given as a reference and shows its rows in order. refreshData() swaps
     * the reference and redraws every row.
     */
    public class StadisticListAdapter extends RecyclerView.Adapter<StadisticListAdapter.ViewHolder> {

        private List<Estadistica> sts;

        public StadisticListAdapter(List<Estadistica> stadistics) {
            this.sts = stadistics;
        }

        public void refreshData(List<Estadistica> stadistics) {
            sts = stadistics;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stadistic_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Position comes from the RecyclerView and stays below getItemCount(), which is the
            // size of this same list.
            Estadistica stadistic = sts.get(position);

            holder.txt_stadistic_name.setText(stadistic.getNombre());
            // Shows the two factors as text joined by " * ", and the next lines show their
            // product.
            holder.txt_stadistic_quantity.setText(stadistic.getCantidad() + " * " + stadistic.getImporte());
            // The product is rounded to two decimals with half-even rounding and then converted to
            // float, which drops trailing zeros. For example, a product of 7.5 becomes 7.50 and is
            // then displayed as "7.5".
            BigDecimal bDec = new BigDecimal((stadistic.getCantidad() * stadistic.getImporte()));
            holder.txt_stadistic_total.setText((bDec.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue()) + "");

            holder.position = position;
            // Alternates row backgrounds: even positions get light grey, odd positions white.
            // Because every bind sets the color, recycled cards never keep a stale color.
            holder._view.setCardBackgroundColor(Color.parseColor(position % 2 == 0 ? "#f2f2f2" : "#ffffff"));
        }

        @Override
        public int getItemCount() {
            return sts.size();
        }


        /**
         * Looks up the three text views once per inflated row so binding does not search the view
         * tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txt_stadistic_name, txt_stadistic_quantity, txt_stadistic_total;
            public int position;
            public CardView _view;

            public ViewHolder(View v) {
                super(v);
                txt_stadistic_name = (TextView) v.findViewById(R.id.txt_stadistic_name);
                txt_stadistic_quantity = (TextView) v.findViewById(R.id.txt_stadistic_quantity);
                txt_stadistic_total = (TextView) v.findViewById(R.id.txt_stadistic_total);
                // The cast requires the root of stadistic_list_item to be a CardView. Any other
                // root would throw a ClassCastException when the holder is created.
                _view = (CardView) v;
            }
        }
    }
}

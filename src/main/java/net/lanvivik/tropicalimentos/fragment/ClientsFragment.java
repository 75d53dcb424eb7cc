/*
 * Shows the day's client route as a RecyclerView list loaded through ORMLite. When the "order"
 * preference is "day" (its default), only clients whose dia is today's weekday are listed, and
 * only those with MOVILSTATUS 0 to 3; the list is sorted by local. A tap on a row or a pick from
 * the long-press popup is forwarded to the attached context through ProcessClientListener, using
 * the client id stored in selected_client_id. filterData re-runs the query for the search text and
 * swaps the adapter's list. A broadcast receiver, registered between onAttach and onDetach,
 * reloads the list and the two header counters. The DatabaseHelper is fetched lazily and released
 * in onDestroy.
 */
package net.lanvivik.tropicalimentos.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.BaseActivity;
import net.lanvivik.tropicalimentos.MainActivity;
import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.DevolucionMaestro;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.interfaces.FragmentChangeInterface;
import net.lanvivik.tropicalimentos.interfaces.ProcessClientListener;
import net.lanvivik.tropicalimentos.interfaces.SearchClientListener;
import net.lanvivik.tropicalimentos.util.TextHelper;

import org.apache.log4j.Logger;

/**
 * Serves as the SearchClientListener target for filterData and as the click listener for its own
 * client popup menu.
 */
public class ClientsFragment extends Fragment implements SearchClientListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Created on first use by getDBHelper and released in onDestroy; every query in this class
     * goes through it.
     */
    private DatabaseHelper db;


    private RecyclerView mRecyclerView;
    /**
     * Holds the ClientListAdapter set in onCreateView; filterData and the receiver cast it back to
     * call refreshData.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Local id of the client last long-pressed. showClientInfo sets it before the count queries
     * run, and onMenuItemClick reads it again, so every menu action applies to that client.
     */
    private int selected_client_id;

    /**
     * The context passed to onAttach, cleared in onDetach; each callback checks it with instanceof
     * before casting.
     */
    private Context parent;

    private final Logger log = Logger.getLogger(ClientsFragment.class.getSimpleName());

    /**
     * Set at the end of onCreateView and read by showClientInfo for the "imprime" flag; the other
     * methods fetch the default preferences themselves.
     */
    private SharedPreferences preferences;

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads arguments
     * back.
     */
    public static ClientsFragment newInstance() {
        ClientsFragment myFragment = new ClientsFragment();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }



    public ClientsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_clients, container, false);
        // A failure here is only logged and the view is still returned, possibly without an
        // adapter, the counters or the button listener.
        try {


            // Find the RecyclerView
            mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view_client_list);
            // Item changes do not change the RecyclerView's own size, so it can skip remeasuring
            // itself when the list changes.
            mRecyclerView.setHasFixedSize(true);
            // LinearLayoutManager is used here, this will layout the elements in a similar fashion
            // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
            // elements are laid out.
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The first data comes from getClients, which returns an empty list rather than
            // throwing when its query fails.
            mAdapter = new ClientListAdapter(getClients());
            mRecyclerView.setAdapter(mAdapter);

            // Fills the two header counters; it throws on database errors, and the catch below
            // logs them.
            updateVisitStatus(v);


        /* processNewClient
         * This floating button starts processing a new client.
         */
            FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.btn_add_client);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processNewClient();
                }
            });

            // Cached here for showClientInfo, which reads the "imprime" flag from it.
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }catch (Exception e){
            log.error("", e);
        }
        return v;
    }

    /**
     * Writes two numbers into the given root view: the size of the same client query that
     * getClients uses (without ordering), and a visited total summed over three tables. It throws
     * on any query error, so callers wrap it in try.
     */
    private void updateVisitStatus(View v) throws Exception{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Calendar calendar = Calendar.getInstance();
        QueryBuilder<Client, Integer> b = getDBHelper().getClientDao().queryBuilder();
        Where<Client, Integer> where = b.where();
        // ORMLite's and/or overloads that take Where arguments combine the clauses just added, so
        // this builds dia = today AND (MOVILSTATUS 0, 1, 2 or 3). Calendar.DAY_OF_WEEK runs from 1
        // for Sunday to 7 for Saturday.
        if(preferences.getString("order", "day").equalsIgnoreCase("day")){
            where.and(
                    where.eq("dia",calendar.get(Calendar.DAY_OF_WEEK)),
                    where.or(
                            where.eq("MOVILSTATUS",0),
                            where.eq("MOVILSTATUS",1),
                            where.eq("MOVILSTATUS",2),
                            where.eq("MOVILSTATUS",3)));
        }else{
            where.or(
                    where.eq("MOVILSTATUS",0),
                    where.eq("MOVILSTATUS",1),
                    where.eq("MOVILSTATUS",2),
                    where.eq("MOVILSTATUS",3));
        }
        ((TextView)v.findViewById(R.id.txt_clientes_quantity)).setText(""+(b.query()).size());

        //visited count: clients with status 1 plus motives and returns with status 0
        QueryBuilder<Client, Integer> queryBuilderC = getDBHelper().getClientDao().queryBuilder();
        // This count ignores the day filter: every client with MOVILSTATUS 1 is counted, whatever
        // its dia.
        queryBuilderC.where().eq("MOVILSTATUS", 1);
        int cantidades = 0;
        cantidades +=queryBuilderC.query().size();

        // Each motive detail row with movilStatus 0 adds one, so a client with two such rows adds
        // two to the visited total.
        QueryBuilder<DetalleMotivo, Integer> queryBuilderD = getDBHelper().getDetalleMotivoDao().queryBuilder();
        queryBuilderD.where().eq("movilStatus", 0);
        cantidades +=queryBuilderD.query().size();


        // Return headers with movil_status 0 are added the same way, one per row.
        QueryBuilder<DevolucionMaestro, Integer> queryBuilderDM = getDBHelper().getDevolucionMaestroDao().queryBuilder();
        queryBuilderDM.where().eq("movil_status", 0);
        cantidades +=queryBuilderDM.query().size();

        ((TextView)v.findViewById(R.id.txt_clientes_visitados_quantity)).setText(""+(cantidades));
    }

    /*
    * getClients
    *
    * Load the clients to show from the database, filtered by today's day
    * when ordering by day and sorted by local
    *
    * */
    private List<Client> getClients(){
        // Starts empty so that a failed query still hands the adapter a non-null list.
        List<Client> list = new LinkedList<>();
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Calendar calendar = Calendar.getInstance();
            QueryBuilder<Client, Integer> b = getDBHelper().getClientDao().queryBuilder();
            Where<Client, Integer> where = b.where();
            // Uses the same filter as updateVisitStatus, so when both run together the list length
            // matches the first header counter.
            if(preferences.getString("order", "day").equalsIgnoreCase("day")){
                where.and(
                        where.eq("dia",calendar.get(Calendar.DAY_OF_WEEK)),
                        where.or(
                                where.eq("MOVILSTATUS",0),
                                where.eq("MOVILSTATUS",1),
                                where.eq("MOVILSTATUS",2),
                                where.eq("MOVILSTATUS",3)));
            }else{
                where.or(
                        where.eq("MOVILSTATUS",0),
                        where.eq("MOVILSTATUS",1),
                        where.eq("MOVILSTATUS",2),
                        where.eq("MOVILSTATUS",3));
            }

            // Ascending by local name; filterData applies the same order.
            b.orderBy("local", true);

            // Replaces the empty default with the list ORMLite returns.
            list = b.query();
        }catch (Exception e){
            log.error("",e);
        }
        return list;
    }


    /**
     * Forwards the floating button tap to the attached context; nothing happens when the fragment
     * is detached or the context is not a ProcessClientListener.
     */
    private void processNewClient(){
        try{
            if(parent != null && parent instanceof ProcessClientListener) {
               ((ProcessClientListener) parent).processNewClient();
            }
        }catch (Exception e){
            log.error("", e);
        }
    }


    /**
     * Checks the client's flags in a fixed order, and each handled case returns. A client that is
     * neither saved nor closed, or one that is saved, goes to processClient on the context; a
     * closed one gets a message. For example, a client that is both saved and closed fails the
     * first test and is sent by the second.
     */
    private void processClient(Client client){
        try {
            if(!client.isSaved() && !client.isClosed()){
               if( parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).processClient(client.getId());
                    return;
               }
            }
            // Saved clients are reopened through the same processClient callback when the context
            // is a BaseActivity.
            if(client.isSaved()){
                if(parent instanceof BaseActivity){
                   ((ProcessClientListener) parent).processClient(client.getId());
                    return;
                }
            }
            if(client.isClosed()){
                //closed
                if(parent instanceof BaseActivity){
                    ((BaseActivity) parent).showMessage(0,
                            getResources().getString(R.string.txt_title_closed_client),
                            getResources().getString(R.string.txt_subtitle_closed_client));
                    return;
                }
            }
            // Reached only when no earlier branch returned, for example for a closed client whose
            // context is not a BaseActivity; it shows the same closed-client message.
            if(client.isDevolution()){
                if(parent instanceof BaseActivity){
                    ((BaseActivity) parent).showMessage(0,
                            getResources().getString(R.string.txt_title_closed_client),
                            getResources().getString(R.string.txt_subtitle_closed_client));
                }
            }

        }catch (Exception e){
            log.error("", e);
        }
    }

    /**
     * Records the client as selected first, because cantidadCobrosPorCliente and
     * cantidadReImprimirPorCliente look it up through selected_client_id.
     */
    private void showClientInfo(Client client, View v){
        selected_client_id = client.getId();
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.menu_cliente);
        // The cobros item is visible only when at least one Cobros row carries this client's
        // webId.
        if(cantidadCobrosPorCliente() >0){
            popupMenu.getMenu().findItem(R.id.menu_action_cobros).setVisible(true);
        }else{
            popupMenu.getMenu().findItem(R.id.menu_action_cobros).setVisible(false);
        }

        // Print needs both a saved client and the "imprime" preference, which defaults to false.
        if(client.isSaved() && preferences.getBoolean("imprime", false)) popupMenu.getMenu().findItem(R.id.menu_action_print).setVisible(true);
        else popupMenu.getMenu().findItem(R.id.menu_action_print).setVisible(false);

        // Clients with a negative webId lose the direction, devolution and exhibidor items;
        // onBindViewHolder gives the same clients a grey card.
        if(client.getWebId() < 0){
            popupMenu.getMenu().findItem(R.id.menu_action_direction).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_action_devolution).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_action_exhibidor).setVisible(false);
        }else{
            popupMenu.getMenu().findItem(R.id.menu_action_direction).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_action_devolution).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_action_exhibidor).setVisible(true);
        }

        // Reprint shows only for an unsaved client with at least one reprint row dated today, for
        // example when cantidadReImprimirPorCliente returns 1 and isSaved is false.
        if(cantidadReImprimirPorCliente()>0 && !client.isSaved())
            popupMenu.getMenu().findItem(R.id.menu_action_reprint).setVisible(true);
        else  popupMenu.getMenu().findItem(R.id.menu_action_reprint).setVisible(false);


        popupMenu.setOnMenuItemClickListener(this);

        // The menu is shown through MenuPopupHelper to force icons on; MenuPopupHelper and
        // MenuBuilder are support-library internals. Item taps still reach this listener.
        MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(),  (MenuBuilder)  popupMenu.getMenu(), v);

        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Counts Cobros rows whose cliente_id equals the selected client's webId, not its local id. It
     * returns 0 when the lookup or the query fails, which hides the cobros item.
     */
    private int cantidadCobrosPorCliente(){
        int cantidad = 0;
        try {
            // If no client has that id, the null result makes getWebId throw, and the catch leaves
            // the count at 0.
            Client client = getDBHelper().getClientDao().queryForId(selected_client_id);
            QueryBuilder<Cobros, Integer> b = getDBHelper().getCobrosDao().queryBuilder();
            Where<Cobros, Integer> where = b.where();
            where.eq("cliente_id", client.getWebId());
            cantidad = b.query().size();
        }catch(Exception e){
            log.error("", e);
        }
        return cantidad;
    }

    /**
     * Counts reprint rows for the selected client's webId whose fecha falls on today's date; on
     * any error it returns 0, which hides the reprint item.
     */
    private int cantidadReImprimirPorCliente(){
        int cantidad = 0;
        try {
            Calendar cal = Calendar.getInstance();
            // The date string is built in device local time; the bounds "00:00:00" to "23:59:59"
            // compare as text, so the whole day is counted.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            String fechaInicio = sdf.format(cal.getTime());

            Client client = getDBHelper().getClientDao().queryForId(selected_client_id);
            QueryBuilder b = getDBHelper().getRePrintDao().queryBuilder();
            Where where = b.where();
            where.eq("webID", client.getWebId())
                    .and()
                    .between("fecha", fechaInicio+" 00:00:00", fechaInicio+" 23:59:59");
            // Only the number of rows is used; the rows themselves are dropped.
            cantidad = b.query().size();
        }catch(Exception e){
            log.error("", e);
        }
        return cantidad;
    }


    /*
    * This method manages the options selected by the user from
    * the popUp with the client actions
    * */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each known item passes selected_client_id to the matching ProcessClientListener method
        // and returns true even when no listener is attached. An unknown id returns false, so the
        // click counts as not handled.
        switch (item.getItemId()) {
            case R.id.menu_action_show_data:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).showClientInfo(selected_client_id);
                }
                return true;
            case R.id.menu_action_print:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).print(selected_client_id);
                }
                return true;
            case R.id.menu_action_reprint:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).rePrint(selected_client_id);
                }
                return true;
            case R.id.menu_action_cobros:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).processCobros(selected_client_id);
                }
                return true;
            case R.id.menu_action_devolution:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).processClientDevolution(selected_client_id);
                }
                return true;
            case R.id.menu_action_direction:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).processChangeDirection(selected_client_id);
                }
                return true;
            case R.id.menu_action_exhibidor:
                if(parent != null && parent instanceof ProcessClientListener) {
                    ((ProcessClientListener) parent).processClientExhibidor(selected_client_id);
                }
                return true;
            default:
                break;
        }
        return false;
    }


    /**
     *
     Database Methods
     *
     * */
    protected DatabaseHelper getDBHelper() {
        // Fetched on first use, so every query from onCreateView onward shares one helper until
        // onDestroy.
        if (db == null) {
            // OpenHelperManager counts getHelper calls; the single releaseHelper in onDestroy
            // balances this single call.
            db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return db;
    }


    /*
    *
    * Call back to the activity.
    *
    * */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentChangeInterface context is told about this fragment and switched to menu
        // kind 2; the second call casts that same context to MainActivity.
        if (context instanceof FragmentChangeInterface) {
            ((FragmentChangeInterface) context).changeFragment(this);
            ((MainActivity) context).changeKindOfMenu(2);
        }
        // Stored whatever its type, so the later callbacks test it with instanceof before use.
        parent = context;
        // Registered once while attached, so the update sent from MainActivity.onActivityResult,
        // before this fragment resumes, still reloads the list.
        getActivity().registerReceiver( myReceiver, new IntentFilter(
                "net.lanvivik.tropicalimentos.clientupdated" ) );
    }

    @Override
    public void onDetach() {
        // Cleared so that later click or menu handlers find no listener and do nothing.
        parent = null;
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver( myReceiver );
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if getDBHelper actually ran, which keeps acquire and release paired.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void filterData(String query) {
        // Rebuilds the client query from the search text and hands the result to the adapter; on
        // an error the failure is logged and the current list stays on screen.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Calendar calendar = Calendar.getInstance();
            QueryBuilder<Client, Integer> b = getDBHelper().getClientDao().queryBuilder();
            Where<Client, Integer> where = b.where();
            // Empty or null text restores the default list, with the same day and status filter as
            // getClients.
            if(TextUtils.isEmpty(query)) {

                if(preferences.getString("order", "day").equalsIgnoreCase("day")){
                    where.and(
                    where.eq("dia",calendar.get(Calendar.DAY_OF_WEEK)),
                            where.or(
                            where.like("MOVILSTATUS",0),
                            where.like("MOVILSTATUS",1),
                            where.like("MOVILSTATUS",2),
                            where.like("MOVILSTATUS",3)));
                }else{
                    where.or(
                            where.like("MOVILSTATUS",0),
                            where.like("MOVILSTATUS",1),
                            where.like("MOVILSTATUS",2),
                            where.like("MOVILSTATUS",3));
                }
            }else if(query.matches("\\s*\\d+\\s*")){
                // Text made only of digits, with optional spaces around them, searches ruc and
                // codigo. The text goes into the pattern unchanged, so " 45" becomes "% 45%". No
                // status filter applies in this branch. SelectArg binds each pattern as a query
                // argument instead of writing it into the SQL text.
                if(preferences.getString("order", "day").equalsIgnoreCase("day")){
                    where.and(
                            where.eq("dia",calendar.get(Calendar.DAY_OF_WEEK)),
                            where.or(
                                    where.like("ruc", new SelectArg("%"+query+"%")),
                                    where.like("codigo", new SelectArg("%"+query+"%")))
                    );
                }else{
                    where.or(
                            where.like("ruc", new SelectArg("%"+query+"%")),
                            where.like("codigo", new SelectArg("%"+query+"%"))
                    );
                }
            }else{
                // Any other text is matched as a substring against local, direccion_completa and
                // propietario, again without the status filter.
                if(preferences.getString("order", "day").equalsIgnoreCase("day")){
                    where.and(
                            where.eq("dia",calendar.get(Calendar.DAY_OF_WEEK)),
                            where.or(
                                    where.like("local", new SelectArg("%"+query+"%")),
                                    where.like("direccion_completa", new SelectArg("%"+query+"%")),
                                    where.like("propietario", new SelectArg("%"+query+"%"))));
                }else{
                      where.or(
                              where.like("local", new SelectArg("%"+query+"%")),
                              where.like("direccion_completa", new SelectArg("%"+query+"%")),
                              where.like("propietario", new SelectArg("%"+query+"%")));
                }
            }
            // Same ascending local order as getClients, so search results are listed the same way.
            b.orderBy("local", true);
            ((ClientListAdapter)mAdapter).refreshData(b.query());
        }catch (Exception e){
            log.error("", e);
        }
    }

/*
* Adapter class to process the list of clients
*
*
* */

    public class ClientListAdapter extends RecyclerView.Adapter<ClientListAdapter.ViewHolder> {
        /**
         * Replaced as a whole by refreshData; the position stored in each ViewHolder indexes into
         * whichever list is current.
         */
        private List<Client> cls;



        public ClientListAdapter(List<Client> cls){
            this.cls = cls;
        }

        /**
         * Swaps in the new list and redraws every row; notifyDataSetChanged rebinds the visible
         * holders, which also refreshes their stored positions.
         */
        public void refreshData(List<Client> cls){
            this.cls = cls;
            notifyDataSetChanged();
        }


        @Override
        public ClientListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the RecyclerView as parent for layout params but not attached, because
            // RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.client_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ClientListAdapter.ViewHolder holder, int position) {
            Client client = cls.get(position);
            holder.txt_code.setText(client.getCodigo());
            // Owner and local names are shown in upper case.
            holder.txt_name.setText((client.getPropietario()).toUpperCase());
            holder.txt_local.setText((client.getLocal()).toUpperCase());
            holder.txt_direction.setText(client.getDireccionCompleta());
            // The ruc row uses GONE rather than INVISIBLE, so it takes no space when there is no
            // ruc.
            if(!TextHelper.isEmptyData(client.getRuc())){
                holder.txt_ruc.setText(client.getRuc());
                holder.txt_ruc.setVisibility(View.VISIBLE);
            }else{
                holder.txt_ruc.setVisibility(View.GONE);
            }
            // Status icon order: saved first, then closed, then devolution, and only saved clients
            // show a total. A client that is both saved and closed shows the save icon.
            if(client.isSaved()){
                holder.status_img.setImageResource(R.drawable.ic_action_save);
                holder.status_img.setVisibility(View.VISIBLE);
                // The total comes from getTotal, keyed by webId; the label is followed by an empty
                // string when no matching order exists.
                holder.txt_total.setText(getResources().getString(R.string.txt_total)+" : "+getTotal(client.getWebId()));
                holder.txt_total.setVisibility(View.VISIBLE);
            }else{
                if(client.isClosed()) {
                    holder.status_img.setImageResource(R.drawable.ic_motive_clients);
                    holder.status_img.setVisibility(View.VISIBLE);
                    holder.txt_total.setVisibility(View.GONE);
                }else{
                    if(client.isDevolution()) {
                        holder.status_img.setImageResource(R.drawable.ic_devolution);
                        holder.status_img.setVisibility(View.VISIBLE);
                        holder.txt_total.setVisibility(View.GONE);
                    }else{
                        holder.status_img.setVisibility(View.GONE);
                        holder.txt_total.setVisibility(View.GONE);
                    }
                }
            }
            
            // The visit icon shows when visitClient finds no order or motive dated today; a query
            // error also leaves the icon showing.
            if(!visitClient(client.getWebId())){
                holder.img_visit.setImageResource(R.drawable.ic_visit);
                holder.img_visit.setVisibility(View.VISIBLE);
            }else{
                holder.img_visit.setVisibility(View.GONE);
            }

            // Negative webId rows get a grey card, matching the menu items hidden for them in
            // showClientInfo.
            if(client.getWebId() < 0){
                holder._view.setCardBackgroundColor(Color.parseColor("#f2f2f2"));
            }else{
                holder._view.setCardBackgroundColor(Color.parseColor("#ffffff"));
            }
            // Kept for the click handlers, which look the client up by this index in cls.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            // Follows whichever list refreshData last set.
            return cls.size();
        }


        /**
         * Holds the row's views and sends a tap to processClient and a long-press to
         * showClientInfo, for the client at the stored position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
            public TextView txt_code;
            public TextView txt_name;
            public TextView txt_local;
            public TextView txt_direction;
            public TextView txt_ruc;
            public TextView txt_total;
            public ImageView status_img;
            public ImageView img_visit;
            public int position;
            public CardView _view;

            public ViewHolder(View v) {
                super(v);
                txt_code = (TextView) v.findViewById(R.id.txt_code);
                txt_name = (TextView) v.findViewById(R.id.txt_name);
                txt_local = (TextView) v.findViewById(R.id.txt_local);
                txt_direction = (TextView) v.findViewById(R.id.txt_direction);
                txt_ruc = (TextView) v.findViewById(R.id.txt_ruc);
                txt_total = (TextView) v.findViewById(R.id.txt_total);
                status_img = (ImageView) v.findViewById(R.id.status_img);
                img_visit = (ImageView) v.findViewById(R.id.img_visit);

                // Listeners go on the inner layout_container; a long-press passes that view on, so
                // the popup is anchored to it.
                v.findViewById(R.id.layout_container).setOnClickListener(this);
                v.findViewById(R.id.layout_container).setOnLongClickListener(this);
                // The row's root view must be a CardView; this cast is what lets onBindViewHolder
                // set the card's background colour.
                _view = (CardView) v;
            }

            @Override
            public void onClick(View v) {
                // Looks the client up in the current list at the position stored during the last
                // bind.
                processClient(cls.get(position));
            }

            @Override
            public boolean onLongClick(View v) {
                showClientInfo(cls.get(position), v);
                // Returning true consumes the long-press, so no tap is also delivered for it.
                return true;
            }
        }
        
        // returns true when the client has no order or motive dated today
        private boolean visitClient(int client_id){
            // Dates are compared as text: the first 10 characters of fecha against today in the
            // yyyy-MM-dd pattern, in device time. A fecha shorter than 10 characters throws, and
            // the catch makes the method return true.
            List<Maestro> l = new LinkedList<Maestro>();
            List<DetalleMotivo> lt = new LinkedList<DetalleMotivo>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                QueryBuilder<Maestro, Integer> b = getDBHelper().getMaestroDao().queryBuilder();
                // client_id here is the webId passed in by onBindViewHolder, not the local id.
                b.where().eq("cliente_id", client_id);

                l = b.query();
                int visita = 0;
                for (Maestro m : l) {
                    if (m.getFecha().substring(0, 10).equals(sdf.format(new Date()))) {
                        visita++;
                    }
                }

                QueryBuilder<DetalleMotivo, Integer> bo = getDBHelper().getDetalleMotivoDao().queryBuilder();
                bo.where().eq("cliente_id", client_id);

                lt = bo.query();
                // Motive rows dated today add to the same counter as orders, so either kind alone
                // marks the client as visited.
                for (DetalleMotivo dm : lt) {
                    if (dm.getFecha().substring(0, 10).equals(sdf.format(new Date()))) {
                        visita++;
                    }
                }

                if (visita == 0) {
                    return true;
                } else {
                    return false;
                }
            }catch (Exception e){
                log.error("", e);
            }
            return true;
        }

        /**
         * Returns the total of a Maestro row for this client with movil_status 0 as text, or an
         * empty string when no such row exists.
         */
        private String getTotal(int client_id){
            List<Maestro> lme = null;
            String str = "";
            try {
                QueryBuilder<Maestro, Integer> b = getDBHelper().getMaestroDao().queryBuilder();
                Where<Maestro, Integer> where = b.where();
                where.and(
                        where.eq("cliente_id", client_id),
                        where.eq("movil_status", 0));
                lme = b.query();
            }catch (Exception e){
            }
            Maestro maestro = null;
            // When several rows match, the first one in query order supplies the total.
            if(lme.size() > 0) maestro = lme.get(0);
            if(maestro != null){
               // Rounds to two decimals half-even, then converts through double, so trailing zeros
               // drop: 12.50 shows as "12.5".
               str = maestro.getTotal().setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue()+"";
               return str;
            }else{
                return str;
            }
        }

    }


    /**
     * Handles the broadcast registered in onAttach by reloading the list from getClients and
     * recounting into the fragment's current view. If the view does not exist yet, getView returns
     * null, and the resulting exception is logged.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ((ClientListAdapter) mAdapter).refreshData(getClients());
                updateVisitStatus(getView());
            }catch (Exception e){
                log.error("", e);
            }
        }
    };
}

/*
 * Lists the locally stored products with an id above zero in a RecyclerView, sorted by the
 * "product" preference, and re-queries them whenever a product-updated broadcast arrives.
 * onCreateView builds the list and adapter from getProducts. The broadcast receiver and
 * filterData, the search callback, both replace the adapter's list through refreshData. Tapping a
 * row hands the product's id to the host if the host implements ProcessProductListener. The
 * database helper is fetched lazily and released in onDestroy.
 */
package net.lanvivik.tropicalimentos.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.MainActivity;
import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.interfaces.FragmentChangeInterface;
import net.lanvivik.tropicalimentos.interfaces.ProcessProductListener;
import net.lanvivik.tropicalimentos.interfaces.SearchClientListener;

import org.apache.log4j.Logger;

public class ProductFragment extends Fragment implements SearchClientListener {

    private final Logger log = Logger.getLogger(ProductFragment.class.getSimpleName());
    /**
     * Set in onAttach and cleared in onDetach, so processProduct forwards taps only while the
     * fragment is attached.
     */
    private Context parent;
    /**
     * Acquired lazily by getDBHelper and released in onDestroy; null means no helper is currently
     * held.
     */
    private DatabaseHelper db;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Typed as the base adapter but cast to ProductListAdapter by the receiver and filterData. If
     * onCreateView failed before assigning it, the cast-and-refresh throws inside their try blocks
     * and is only logged.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Read by getProducts and filterData to choose the sort column, so both need onCreateView to
     * have run first.
     */
    private SharedPreferences preferences;

    /**
     * The arguments bundle is empty; the fragment reads all its state from preferences and the
     * database.
     */
    public static ProductFragment newInstance() {
        ProductFragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        // Must be assigned before getProducts runs a few lines below, because getProducts reads
        // the sort preference.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any failure here is logged and the inflated view is still returned, possibly with no
        // adapter attached.
        try {
            mRecyclerView =(RecyclerView) view.findViewById(R.id.my_recycler_view_product_list);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            // specify an adapter
            mAdapter = new ProductListAdapter(getProducts());
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception pe) {
            log.error("", pe);
        }
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on each resume and removed in onDetach; while registered,
        // each product-updated broadcast reloads the list.
        getActivity().registerReceiver(myReceiver, new IntentFilter("net.lanvivik.tropicalimentos.productupdated"));
    }

    /**
     * Reloads the whole list in the preferred order; an active search filter is not re-applied, so
     * the full list replaces the filtered one.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ((ProductListAdapter)mAdapter).refreshData(getProducts());
            } catch (Exception e) {
                log.error("",e);
            }
        }
    };

    /**
     * Returns products with id > 0 in ascending order of the preferred column; if the query
     * throws, the empty list created first is returned.
     */
    private List<Product> getProducts() {
        List<Product> lst = new LinkedList<Product>();
        try {
            QueryBuilder<Product, Integer> productQb = getDBHelper().getProductDao().queryBuilder();
            productQb.where().gt("id",0);
            // The "product" preference defaults to "product_name" and is compared
            // case-insensitively: "product_price" sorts by importe, "product_code" by codigo, and
            // "product_order" by orden (reached only when that exact value is stored). Any other
            // value sorts by nombre.
            if (preferences.getString("product", "product_name").equalsIgnoreCase("product_name"))
                productQb.orderBy("nombre",true);
            else if (preferences.getString("product", "product_name").equalsIgnoreCase("product_price"))
                productQb.orderBy("importe", true);
            else if (preferences.getString("product", "product_name").equalsIgnoreCase("product_code"))
                productQb.orderBy("codigo", true);
            else if (preferences.getString("product","product_order").equalsIgnoreCase("product_order"))
                productQb.orderBy("orden", true);
            else
                productQb.orderBy("nombre",true);
            lst = productQb.query();
        } catch (Exception e) {
            log.error("",e);
        }
        return lst;
    }

    /**
     * Later calls, including the per-row calls from onBindViewHolder, reuse the cached helper
     * until onDestroy releases it.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null)
            db =  OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        return db;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only a helper this fragment acquired, and clears the field so a later
        // getDBHelper call acquires a fresh one.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host implementing FragmentChangeInterface is also cast to MainActivity, so such a host
        // must be a MainActivity or a ClassCastException is thrown.
        if (context instanceof FragmentChangeInterface) {
            ((FragmentChangeInterface)context).changeFragment(this);
            ((MainActivity) context).changeKindOfMenu(3);
        }
        this.parent = context;
    }

    @Override
    public void onDetach() {
        this.parent = null;
        // Pairs with the registration done in onResume.
        getActivity().unregisterReceiver(myReceiver);
        super.onDetach();
    }

    /**
     * Null products are ignored; the product id is passed on only to a host that implements
     * ProcessProductListener, and any exception from that host is logged.
     */
    private void processProduct(Product pd) {
        if (pd != null) {
            try {
                if (this.parent != null && this.parent instanceof ProcessProductListener) {
                    ((ProcessProductListener)this.parent).processProduct(pd.getId());
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Holds a reference to the list it was given; refreshData swaps in a new list rather than
     * merging the two.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
        private List<Product> pds;

        /**
         * notifyDataSetChanged rebinds every visible row from the new list.
         */
        public void refreshData(List<Product> pds) {
            this.pds = pds;
            notifyDataSetChanged();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txt_product_name;
            public TextView txt_product_iva;
            public TextView txt_product_importe;
            public TextView txt_product_code;
            public TextView txt_product_stock;
            public ImageView product_img;
            public CardView _view;

            /**
             * Written by onBindViewHolder on each bind, so a recycled holder always points at the
             * row it currently shows.
             */
            public int position;

            public ViewHolder(View v) {
                super(v);
                txt_product_name = (TextView) v.findViewById(R.id.txt_product_name);
                txt_product_iva = (TextView) v.findViewById(R.id.txt_product_iva);
                txt_product_importe = (TextView) v.findViewById(R.id.txt_product_importe);
                txt_product_code = (TextView) v.findViewById(R.id.txt_product_code);
                txt_product_stock = (TextView) v.findViewById(R.id.txt_product_stock);
                product_img = (ImageView) v.findViewById(R.id.product_img);
                ((View)v.findViewById(R.id.layout_product_container)).setOnClickListener(this);
                _view = (CardView)v;
            }

            @Override
            public void onClick(View v) {
                // Looks the product up in the adapter's current list at the position recorded
                // during binding.
                processProduct(pds.get(position));
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public ProductListAdapter(List<Product> myDataset) {
            pds = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            float iva = (getDBHelper().getIva() != 0f) ? getDBHelper().getIva() : 12f;
            Product pd = pds.get(position);

                holder.txt_product_name.setText(pd.getNombre());
                // The tax badge is shown only for products flagged with IVA.
                if (pd.hasIva()) {
                    holder.txt_product_iva.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_product_iva.setVisibility(View.GONE);
                }
                // IVA is the database rate, or 12 when that rate is 0. The taxed price is importe
                // × (1 + iva/100), rounded half-even to two places: importe 10 with iva 12 gives
                // 0.12 × 10 + 10 = 11.2, shown as "11.20". Untaxed products show importe rounded
                // the same way.
                BigDecimal currentValue = new BigDecimal((iva / 100) * pd.getImporte() + pd.getImporte());
                BigDecimal value = new BigDecimal(pd.getImporte());
                holder.txt_product_importe.setText(pd.hasIva() ? (currentValue.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "") : (value.setScale(2, BigDecimal.ROUND_HALF_EVEN) + ""));
                holder.txt_product_code.setText(pd.getCodigo());
                holder.txt_product_stock.setText(pd.getStock() + "");
                // Stored image bytes are decoded on every bind; a null image falls back to the
                // placeholder. Both branches set the view visible because recycled holders may
                // carry an earlier state.
                if (pd.getImagen() != null) {
                    holder.product_img.setImageBitmap(BitmapFactory.decodeByteArray(pd.getImagen(), 0, pd.getImagen().length));
                    holder.product_img.setVisibility(View.VISIBLE);
                } else {
                    holder.product_img.setImageResource(R.drawable.ic_empty_product);
                    holder.product_img.setVisibility(View.VISIBLE);
                }
            // Read later by ViewHolder.onClick.
            holder.position = position;
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return pds.size();
        }
    }

    @Override
    public void filterData(String search) {
        try {
            QueryBuilder<Product, Integer> productQb = getDBHelper().getProductDao().queryBuilder();
            Where<Product, Integer> where = productQb.where();
            // An empty search restores the full list that getProducts loads, in the chosen order.
            if (TextUtils.isEmpty(search)) {
                ((ProductListAdapter)mAdapter).refreshData(getProducts());
            }
            else  {
                // bound as an argument so quotes in the search text stay literal
                where.like("nombre", new SelectArg("%" + search + "%"));
                // Uses the same preference mapping as getProducts except that "product_order" has
                // no branch here, so a filtered list with that setting is sorted by nombre. Unlike
                // getProducts, no id > 0 condition is added.
                if (preferences.getString("product", "product_name").equalsIgnoreCase("product_name"))
                    productQb.orderBy("nombre", true);
                else if (preferences.getString("product", "product_name").equalsIgnoreCase("product_price"))
                    productQb.orderBy("importe", true);
                else if (preferences.getString("product", "product_name").equalsIgnoreCase("product_code"))
                    productQb.orderBy("codigo", true);
                else
                    productQb.orderBy("nombre", true);
                ((ProductListAdapter)mAdapter).refreshData(productQb.query());
            }
        } catch (Exception e) {
            // On failure the adapter keeps its previous list.
            log.error("",e);
        }
    }
}

/*
 * Lists the auto products from the local database in a RecyclerView, sorted by the "product"
 * preference, and lets a search replace the list with name matches. onCreateView loads the list
 * through getProducts into a ProductListAdapter. A broadcast with the productupdated action,
 * registered in onResume, reloads the list the same way. filterData, from SearchClientListener,
 * runs its own query and hands the result to the same adapter through refreshData. Each row shows
 * the name, code, stock, an IVA badge, an image, and a price that includes IVA when the product
 * has it.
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
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.MainActivity;
import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.ProductAuto;
import net.lanvivik.tropicalimentos.interfaces.FragmentChangeInterface;
import net.lanvivik.tropicalimentos.interfaces.ProcessProductListener;
import net.lanvivik.tropicalimentos.interfaces.SearchClientListener;

import org.apache.log4j.Logger;

/**
 * The database helper is taken on first use and released in onDestroy; the host context is held
 * only between attach and detach.
 */
public class ProductAutoFragment extends Fragment implements SearchClientListener {
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private DatabaseHelper db;
	private Context parent;
	/**
	 * Default shared preferences, set in onCreateView and read for the sort order on every query.
	 */
	private SharedPreferences preferences;
	private final Logger log = Logger.getLogger(ProductAutoFragment.class.getSimpleName());
	
	public static ProductAutoFragment newInstance() {
	    ProductAutoFragment fragment = new ProductAutoFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_product, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A failure while building the list is logged and the view is still returned, leaving
		// mAdapter null.
		try {
		    mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.my_recycler_view_product_list);
			mRecyclerView.setHasFixedSize(true);
			// use a linear layout manager
			mLayoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
			mAdapter = new ProductListAdapter(getProducts());
			mRecyclerView.setAdapter(mAdapter);
		} catch (Exception e) {
			log.error("",e);
		}
		return fragmentView;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Each resume registers the receiver for the productupdated action; it is unregistered in
	    // onDetach.
	    getActivity().registerReceiver(myReceiver, new IntentFilter("net.lanvivik.tropicalimentos.productupdated"));
	}
	/**
	 * Returns every product with id above 0 in the preferred order. A query error leaves the empty
	 * list, so the adapter then shows no rows.
	 */
	private List<ProductAuto> getProducts(){
		List<ProductAuto> result = new LinkedList<ProductAuto>();
		try {
			QueryBuilder<ProductAuto, Integer> queryBuilder = getDBHelper().getProductAutoDao().queryBuilder();
			Where<ProductAuto, Integer> where = queryBuilder.where();
			where.gt("id", 0);
			// The "product" preference defaults to "product_name" and is compared
			// case-insensitively. "product_price" sorts by importe, "product_code" by codigo, and
			// any other value falls back to nombre, all ascending.
			if(preferences.getString("product","product_name").equalsIgnoreCase("product_name")){
				queryBuilder.orderBy("nombre", true);
			}else if(preferences.getString("product","product_name").equalsIgnoreCase("product_price")){
				queryBuilder.orderBy("importe", true);
			}else if(preferences.getString("product","product_name").equalsIgnoreCase("product_code")){
				queryBuilder.orderBy("codigo", true);
			}else{
				queryBuilder.orderBy("nombre", true);
			}
			result = queryBuilder.query();
		} catch (Exception e) {
			log.error("",e);
		}
		return result;
	}
	protected DatabaseHelper getDBHelper() {
		if (db == null) {
			// Taken on first use and kept until onDestroy.
			db = OpenHelperManager.getHelper(getActivity(),	DatabaseHelper.class);
		}
		return db;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released only when it was taken, matching OpenHelperManager's count of getHelper calls.
		if (db != null) {
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Only a FragmentChangeInterface host is told about this fragment, which then switches
		// MainActivity to menu kind 5.
		if (context instanceof FragmentChangeInterface){
			FragmentChangeInterface changeInterface = (FragmentChangeInterface) context;
			changeInterface.changeFragment(this);
			((MainActivity)context).changeKindOfMenu(5);
		}
		parent = context;

	}
	
	@Override
	public void onDetach() {
		parent = null;
		getActivity().unregisterReceiver(myReceiver);
		super.onDetach();
	}

	/**
	 * Reloads the whole product list on each productupdated broadcast; errors, including a null
	 * adapter, are logged.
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
	private void processProduct(ProductAuto product){
		try {
				
			if (product != null && parent != null && parent instanceof ProcessProductListener){
				ProcessProductListener    callback = (ProcessProductListener) parent;
				callback.processProduct(product.getId());
			}
			
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	/**
	 * Adapter over the list it is given, without copying it; refreshData swaps in a new list and
	 * redraws every row.
	 */
	public class ProductListAdapter extends
			RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
		private List<ProductAuto> pds;
		/**
		 * constructor about list of auto products
		 * @param pds
		 */
		public ProductListAdapter(List<ProductAuto> pds) {
			this.pds = pds;
		}
		
		public void refreshData(List<ProductAuto> ps) {
			pds = ps;
			notifyDataSetChanged();
		}
		
		@Override
		public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.product_auto_list_item, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// IVA percentage from the database, with 0 read as 12. For example, importe 10 at IVA
			// 12 gives 0.12 × 10 + 10 = 11.2, which is shown as 11.20.
			float iva = getDBHelper().getIva()!=0 ? getDBHelper().getIva() :12;
			ProductAuto pd = pds.get(position);
			holder.txt_product_name.setText(pd.getNombre());
			if(pd.hasIva()){
				holder.txt_product_iva.setVisibility(View.VISIBLE);
			}else{
				holder.txt_product_iva.setVisibility(View.GONE);
			}
			holder.txt_product_stock.setText(pd.getStock()+"");
			
			// BigDecimal takes the binary floating value, so setScale(2, HALF_EVEN) does the
			// rounding to cents; products without IVA show importe rounded the same way.
			BigDecimal result = new BigDecimal((iva / 100) * pd.getImporte() + pd.getImporte());
			BigDecimal result_no_iva = new BigDecimal(pd.getImporte());
			holder.txt_product_importe.setText(pd.hasIva()?result.setScale(2, RoundingMode.HALF_EVEN)+"":result_no_iva.setScale(2, RoundingMode.HALF_EVEN)+"");
			holder.txt_product_code.setText(pd.getCodigo());
			// Row position stored on the holder at bind time.
			holder.position=position;
			
			// Stored image bytes are decoded on each bind, and products without an image show the
			// empty placeholder. The image view is made visible in both cases.
			if(pd.getImagen() !=null){
				
				holder.product_img.setImageBitmap(BitmapFactory.decodeByteArray(pd.getImagen(), 0,
						pd.getImagen().length));
				holder.product_img.setVisibility(View.VISIBLE);
			}else{
				holder.product_img.setImageResource(R.drawable.ic_empty_product);
				holder.product_img.setVisibility(View.VISIBLE);
			}

		}
		@Override
		public int getItemCount() {
			return pds.size();
		}
		
		/**
		 * Holds the row's views. The row's root view is cast to CardView, so the root of the row
		 * layout must be a CardView.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public TextView txt_product_name;
			public TextView txt_product_iva;
			public TextView txt_product_importe;
			public TextView txt_product_code;
			public TextView txt_product_stock;
			public ImageView product_img;
			public int position;
			public CardView _view;
			public ViewHolder(View v) {
				super(v);
				txt_product_name = (TextView) v.findViewById(R.id.txt_product_name);
				txt_product_iva = (TextView) v.findViewById(R.id.txt_product_iva);
				txt_product_importe = (TextView) v.findViewById(R.id.txt_product_importe);
				txt_product_code = (TextView) v.findViewById(R.id.txt_product_code);
				txt_product_stock = (TextView) v.findViewById(R.id.txt_product_stock);
				product_img = (ImageView) v.findViewById(R.id.product_img);
				View _v=v.findViewById(R.id.layout_auto_product_container);
				_v.setOnClickListener(this);
				_view = (CardView) v;
			}

			@Override
			public void onClick(View v) {
		
			}
			
		}
	}
	/**
	 * metodo para buscar productos por nombre
	 */
	@Override
	public void filterData(String query) {
		// A null or empty query lists products with webId above 0. Otherwise nombre must contain
		// the text, which is bound through a SelectArg: "arroz" becomes "%arroz%", and a "%" typed
		// by the user also acts as a wildcard.
		try {
			QueryBuilder<ProductAuto, Integer> queryBuilder = getDBHelper().getProductAutoDao().queryBuilder();
			Where<ProductAuto, Integer> where = queryBuilder.where();
			if(TextUtils.isEmpty(query)){
				where.gt("webId", 0);
			}else{
				where.like("nombre", new SelectArg("%"+query+"%"));
			}
			// Uses the same sort choice as getProducts.
			if(preferences.getString("product","product_name").equalsIgnoreCase("product_name")){
				queryBuilder.orderBy("nombre", true);
			}else if(preferences.getString("product","product_name").equalsIgnoreCase("product_price")){
				queryBuilder.orderBy("importe", true);
			}else if(preferences.getString("product","product_name").equalsIgnoreCase("product_code")){
				queryBuilder.orderBy("codigo", true);
			}else{
				queryBuilder.orderBy("nombre", true);
			}
			// The result replaces the adapter's list; on a query error the current list stays on
			// screen.
			final List<ProductAuto> result = queryBuilder.query();
			((ProductListAdapter)mAdapter).refreshData(result);
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
}

/*
 * Shows an osmdroid map of clients together with the device's GPS position, and hands a tapped
 * client to the host activity. onCreateView centers the map on the last position saved in the
 * "app" preferences. It then adds one overlay of pending clients (MOVILSTATUS 0) and one of
 * visited clients (MOVILSTATUS 1 or 2), both limited to today's weekday when the "order"
 * preference is "day". onResume starts GPS updates; each fix passes through updateLocation into
 * showLocationInMap, which moves the user marker and stores the position back into the same
 * preferences. Tapping a client opens a ClientMapDialog, whose positive click returns to
 * onDialogPositiveClick and forwards the client id to the host.
 */
package net.lanvivik.tropicalimentos.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.MainActivity;
import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.dialogs.ClientMapDialog;
import net.lanvivik.tropicalimentos.helper.DistanceHelper;
import net.lanvivik.tropicalimentos.interfaces.FragmentChangeInterface;
import net.lanvivik.tropicalimentos.interfaces.ProcessClientListener;
import net.lanvivik.tropicalimentos.map.ClientOverlayItem;
import net.lanvivik.tropicalimentos.map.MyItemizedOverlayWithFocus;

import org.apache.log4j.Logger;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Acts as listener for the ClientMapDialog it opens. The map view, controller and overlays are
 * rebuilt with each view, while the location manager and the database helper belong to the
 * fragment itself.
 */
public class MapFragment extends Fragment implements ClientMapDialog.ClientListener {
	private final Logger log = Logger.getLogger(MapFragment.class.getSimpleName());
	protected MapView mMapView;
	protected IMapController mapController;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Overlay of pending clients; showClientsPorVisitar fills it when it is set and creates it
	 * when it is null.
	 */
	private ItemizedOverlayWithFocus<OverlayItem>  no_visited_items;
	/**
	 * Factory that attaches an empty arguments bundle; nothing in this class reads arguments.
	 */
	public static MapFragment newInstance() {
	    MapFragment fragment = new MapFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	public MapFragment(){
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View fragmentView = inflater.inflate(R.layout.fragment_map, container, false);
		// The resource proxy has to exist before the overlays below are built, because each
		// overlay constructor receives it.
		mResourceProxy = new DefaultResourceProxyImpl(getActivity().getApplicationContext());
		mMapView = (MapView) fragmentView.findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mapController = mMapView.getController();
		// Zoom 10 is only the starting level; the first GPS fix of a view raises it to 13.
		mapController.setZoom(10);
		//Cargar la ubicacion del ultimo punto visto
		GeoPoint gPt = getLastPointLocation();
		mapController.setCenter(gPt);
		// Pending clients are added first, so visited markers are drawn above them where they
		// overlap. A recreated view gets its own pending and user overlays.
		no_visited_items = null;
		user_location = null;
		showClientsPorVisitar();
		showClientsVisitados();
		
	    return fragmentView;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Runs on every resume, but startGPSActivity registers only while locationManager is still
	    // null.
	    startGPSActivity();
	}
	   /**
	    * Last accepted GPS position. Null means the current view has no fix yet, so the next fix
	    * creates the user overlay.
	    */
	   private GeoPoint user_location;
	   protected ResourceProxy mResourceProxy;
	   /**
	    * Overlay holding the single user marker; it is created on the first fix and refilled on
	    * later ones.
	    */
	   private ItemizedIconOverlay<OverlayItem> user_items;
	   /**
	    * Host context, kept for the client callback and cleared on detach so that no callback
	    * reaches a detached host.
	    */
	   private Context parent;
	   
	   @Override
	   public void onAttach(Context context) {
	       super.onAttach(context);
	       // Only a host that implements FragmentChangeInterface is told this fragment is shown;
	       // the same host is then cast to MainActivity to switch to menu kind 1.
	       if (context instanceof FragmentChangeInterface){
	               FragmentChangeInterface changeInterface = (FragmentChangeInterface) context;
	               changeInterface.changeFragment(this);
	               ((MainActivity)context).changeKindOfMenu(1);
	       }
	       parent = context;
	       
	   }
	   
	   @Override
	   public void onDetach() {
		   parent=null;
		   // The updates are removed whatever the permissions now are.
		   locationManager.removeUpdates(locationListener);
	       	super.onDetach();
	   }
	   /**
	    * Builds the location manager and listener, and asks for GPS updates at most every 5000 ms
	    * and 5 m of movement. Each fix reaches updateLocation as a GeoPoint.
	    */
	   public void startGPSActivity(){
		   if(locationManager==null){
			   locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			   locationListener = new LocationListener() {
			      @Override
			      public void onLocationChanged(Location location) {
			          GeoPoint gp = new GeoPoint(location);
			          updateLocation(gp);
			  	  }
			
			      @Override
			      public void onStatusChanged(String s, int i, Bundle bundle) {
			      }
			
			      @Override
			      public void onProviderEnabled(String s) {
			
			      }
			
			      @Override
			      public void onProviderDisabled(String s) {
			
			      }
			   };
			   // From API 23 the runtime permissions are checked; with neither fine nor coarse
			   // granted, nothing is requested and only an error is logged.
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			     	if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
			     		&&	getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)	!= PackageManager.PERMISSION_GRANTED) {
			     			log.error("No hay permiso para acceder al servicio de GPS");
		   			}else{
		   				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
		   			}
			     }
			   	else{
			   		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
				}
		   }
	   }

	/**
	 * A null fix is ignored. The first fix of a view creates the user marker, and later fixes
	 * redraw only after enough movement.
	 */
	public void updateLocation(GeoPoint gp){
		if(gp!=null){
			if(user_location==null){
				user_location=gp;
				showLocationInMap(true);
			}else{
				// actualizar la posicion cuando se mueve mas de 20 metros
				if(DistanceHelper.distance(gp, user_location)*1000>20.0){
					
					// The helper's result is multiplied by 1000 before it is compared with 20. A
					// result of 0.015 gives 15 and the fix is dropped; 0.025 gives 25 and becomes
					// the new position.
					user_location=gp;
					showLocationInMap(false);
				}
				
			}
		}
	}
	
	/**
	 * Puts the user marker in a one-item list. With first set, it centers at zoom 13 and adds a
	 * new overlay; otherwise it swaps the item inside user_items, so a false call needs an earlier
	 * true call on the same view.
	 */
	private void showLocationInMap(boolean first) {
		ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<OverlayItem>();
		OverlayItem user = new OverlayItem("user", "user location", user_location);
		Drawable myCurrentLocationMarker = getResources().getDrawable(R.drawable.user_location);
		user.setMarker(myCurrentLocationMarker);
		anotherOverlayItemArray.add(user);
		if(first){
			mapController.setCenter(user_location);
			mapController.setZoom(13);
			user_items =new ItemizedIconOverlay<OverlayItem>(anotherOverlayItemArray,myCurrentLocationMarker, user_item_listener, mResourceProxy);
			mMapView.getOverlays().add(user_items);
		}else{
			user_items.removeAllItems();
			user_items.addItems(anotherOverlayItemArray);
		}
		
		// Forces the map to redraw so the moved marker shows at once.
		mMapView.invalidate();
		//guardando la ubicacion actual en preferencias compartidas
		SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("app", 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		// Coordinates are stored as strings, the form that getLastPointLocation parses back.
		editor.putString("user_latitud", user_location.getLatitude()+"");
		editor.putString("user_longitude", user_location.getLongitude()+"");
		// commit writes the values before returning.
		editor.commit(); // commit changes
		
	}
	/**
	 * The user marker reacts to no gesture: both handlers return false.
	 */
	private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> user_item_listener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		@Override
	    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
			return false;
	    }
	   	@Override
	    public boolean onItemLongPress(final int index, final OverlayItem item) {
	        return false;
	    }
	};
	/**
	 * Returns the stored position, or a fixed default point when none is stored.
	 */
	public GeoPoint getLastPointLocation(){
		GeoPoint result= new GeoPoint(-0.024707, -79.776484);
		try {
			SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("app", 0); // 0 - for private mode
			double lat = Double.parseDouble(pref.getString("user_latitud", "0"));
			double lon = Double.parseDouble(pref.getString("user_longitude", "0"));
			// Missing keys read as "0", so either coordinate at exactly 0 keeps the default; a
			// stored latitude of 0.0 with longitude -79.5 still yields the default point.
			if(lat !=0 && lon!=0)
				result= new GeoPoint(lat, lon);
		} catch (Exception e) {
			// A stored value that is not a number, or a call made with no activity, ends here and
			// the default point is returned.
			log.error("", e);
		}
		return result;
	}
	private DatabaseHelper db;
	private ClientMapDialog clientMapDialog;

	/**
	 * Gets the ORMLite helper on first use and keeps it until onDestroy.
	 */
	protected DatabaseHelper getDBHelper() {
		if (db == null) {
			db = OpenHelperManager.getHelper(getActivity(),	DatabaseHelper.class);
		}
		return db;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only when a helper was taken, so OpenHelperManager's usage count stays matched
		// with the single getHelper call.
		if (db != null) {
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}
	/**
	 * Queries clients with MOVILSTATUS 0 and a latitud other than "0.0", builds one marker per
	 * client with the pending icon, and places them in the pending overlay.
	 */
	private void showClientsPorVisitar(){
		try {
			final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final Calendar now = Calendar.getInstance();
			QueryBuilder<Client, Integer> queryBuilder_cliente;
			queryBuilder_cliente = getDBHelper().getClientDao().queryBuilder();
			Where<Client, Integer> where = queryBuilder_cliente.where();
			where.eq("MOVILSTATUS", 0).and().ne("latitud", "0.0");
			// The "order" preference defaults to "day" and is compared case-insensitively. In that
			// mode only clients whose dia equals Calendar.DAY_OF_WEEK are kept, so on a Tuesday
			// (value 3) only dia 3 matches.
			if(defaultPreferences.getString("order","day").equalsIgnoreCase("day") )
				where.and().eq("dia", now.get(Calendar.DAY_OF_WEEK));
			List<Client> results = queryBuilder_cliente.query();
			List<OverlayItem> aux_items = new LinkedList<>();
			for(Client cl :results){
				// The item uid is the client id as text; the dialog receives it, and
				// onDialogPositiveClick parses it back to an int.
				OverlayItem item = new OverlayItem(""+cl.getId(),cl.getPropietario(),cl.getDireccionCompleta(),cl.getLocation());
				// From Lollipop on, the drawable is loaded with the activity theme; older versions
				// use the one-argument getDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			        item.setMarker(getActivity().getResources().getDrawable(R.drawable.user_marker_auto, getActivity().getTheme()));
				else
					item.setMarker(getActivity().getResources().getDrawable(R.drawable.user_marker_auto));
				aux_items.add(item);
			}
			// Reusing the overlay keeps one pending overlay per view instead of adding a new one
			// on each call.
			if (no_visited_items == null ){
				no_visited_items = new ItemizedOverlayWithFocus<OverlayItem>(aux_items,myOnItemGestureListener, mResourceProxy);
				mMapView.getOverlays().add(no_visited_items);
			}else{
				no_visited_items.removeAllItems();
				no_visited_items.addItems(aux_items);
			}
			mMapView.invalidate();
		} catch (Exception e) {
			// Any database or lookup error is logged, and the pending overlay is left untouched,
			// since items are added only after the loop ends.
			log.error("",e);
		}
	}
	/**
	 * Uses the same query shape as showClientsPorVisitar, but for MOVILSTATUS 1 or 2 and with the
	 * done icon. Each call adds a separate new overlay to the map.
	 */
	private void showClientsVisitados(){
		try {
			final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final Calendar now = Calendar.getInstance();
			QueryBuilder<Client, Integer> queryBuilder_cliente;
			List<Integer> lista = new LinkedList<>(Arrays.asList(1, 2));
			queryBuilder_cliente = getDBHelper().getClientDao().queryBuilder();
			Where<Client, Integer> where = queryBuilder_cliente.where();
			where.in("MOVILSTATUS", lista).and().ne("latitud", "0.0");
			if(defaultPreferences.getString("order","day").equalsIgnoreCase("day") )
				where.and().eq("dia", now.get(Calendar.DAY_OF_WEEK));
			List<Client> results = queryBuilder_cliente.query();
			List<OverlayItem> aux_items = new LinkedList<>();
			for(Client cl :results){
				OverlayItem item = new OverlayItem(""+cl.getId(),cl.getPropietario(),cl.getDireccionCompleta(),cl.getLocation());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					item.setMarker(getActivity().getResources().getDrawable(R.drawable.user_marker_done, getActivity().getTheme()));
				else
					item.setMarker(getActivity().getResources().getDrawable(R.drawable.user_marker_done));
				aux_items.add(item);
			}
			ItemizedOverlayWithFocus<OverlayItem>  itemized = new ItemizedOverlayWithFocus<OverlayItem>(aux_items, myOnItemGestureListener, mResourceProxy);
			mMapView.getOverlays().add(itemized);
			mMapView.invalidate();
		} catch (Exception e) {
			log.error("",e);
		}
	}
	private void showClientsData(boolean  visited, int resource){
		QueryBuilder<Client, Integer> queryBuilder_cliente;
		try {
			queryBuilder_cliente = getDBHelper().getClientDao().queryBuilder();
			if(!visited){
				Where<Client, Integer> where = queryBuilder_cliente.where();
				where.eq("MOVILSTATUS", 0).and().ne("latitud", "0.0");
			}
			List<Client> results = queryBuilder_cliente.query();
			List<OverlayItem> aux_items = new LinkedList<>();
			for(Client cl :results){
				ClientOverlayItem clientItem = new ClientOverlayItem(cl);
				aux_items.add(clientItem);
			}
			Drawable img=getActivity().getResources().getDrawable(resource);
			MyItemizedOverlayWithFocus<OverlayItem> overlay = new MyItemizedOverlayWithFocus<OverlayItem>(aux_items, img,  null, Color.rgb(117, 225, 250), myOnItemGestureListener, mResourceProxy);
			
			mMapView.getOverlays().add(overlay);
			
		} catch (Exception e) {
			log.error("",e);	
		}
	}
	// Dialog para tomar accion en un cliente
	ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			// Opens a dialog only when none is showing, so repeated taps don't stack dialogs. The
			// dialog goes through the activity's support fragment manager under one fixed tag.
			if(clientMapDialog==null || !clientMapDialog.isVisible()){
				clientMapDialog = ClientMapDialog.newInstace(item.getUid());
				clientMapDialog.setListener(MapFragment.this);
				clientMapDialog.show(getActivity().getSupportFragmentManager(), "client_map_dialog");
			}
		return false;
		}

		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}
	};
	//listener de clientMapDialog
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String client_id) {
		// Nothing is forwarded once the fragment is detached, or when the host does not implement
		// ProcessClientListener.
		if (parent != null){
			if ( parent instanceof ProcessClientListener){
				ProcessClientListener    callback = (ProcessClientListener) parent;
				callback.processClient(Integer.parseInt(client_id));
			}
		}
	}

}

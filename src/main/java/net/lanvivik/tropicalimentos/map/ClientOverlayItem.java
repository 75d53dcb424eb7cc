/*
 * Map marker for one client, with the local id as uid and the owner as title. The address is the
 * description, and the point is parsed from string coordinates. While selected, it shows a
 * separately set drawable.
 */
package net.lanvivik.tropicalimentos.map;

import android.graphics.drawable.Drawable;

import net.lanvivik.tropicalimentos.data.Client;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ClientOverlayItem extends OverlayItem {
	protected Drawable mMarkerSelected; 
	protected boolean selected = false;
	private int  client_id;
	public ClientOverlayItem(Client c) {
		// parseFloat throws on null or non-numeric coordinates.
		super(String.valueOf(c.getId()),c.getPropietario(),c.getDireccionCompleta(),new GeoPoint(Float.parseFloat(c.getLatitud()),Float.parseFloat(c.getLongitud())));
	}
	public void setSelected(boolean s){
		selected = s;
	}
	public Drawable getDrawable(){
		if(selected){
			// Null if setmMarkerSelected was never called.
			return mMarkerSelected;
		}
		else{
			return super.getDrawable();
		}
	}
	public void setmMarkerSelected(Drawable drawable) {
		this.mMarkerSelected = drawable;
	}

}

/*
 * Callback that receives a search string used to filter client data.
 */
package net.lanvivik.tropicalimentos.interfaces;

public interface SearchClientListener {
	public void filterData(String query);
}

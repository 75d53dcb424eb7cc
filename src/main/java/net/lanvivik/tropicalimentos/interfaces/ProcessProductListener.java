package net.lanvivik.tropicalimentos.interfaces;

/**
 * Position is the index of the product picked in the list.
 */
public interface ProcessProductListener {
	public void processProduct(int position);
}

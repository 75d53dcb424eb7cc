package net.lanvivik.tropicalimentos.interfaces;

/**
 * The int is the local id (Product.getId()) of the product picked in the list.
 */
public interface ProcessProductListener {
	public void processProduct(int productId);
}

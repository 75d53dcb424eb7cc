/*
 * Lets an object report its sender type as a string.
 */
package net.lanvivik.tropicalimentos.interfaces;

public interface ISenderData {
	public String getSenderType();
}

package net.lanvivik.tropicalimentos.initializer;

/**
 * Implemented by senders that report a type string; this copy duplicates the interfaces package
 * one.
 */
public interface ISenderData {
	public String getSenderType();
}

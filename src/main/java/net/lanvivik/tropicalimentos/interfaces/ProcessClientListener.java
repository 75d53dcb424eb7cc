package net.lanvivik.tropicalimentos.interfaces;

/**
 * Each position indexes the client list that the listener shows.
 */
public interface ProcessClientListener {
	public void processClient(int position);
	public void processClientExhibidor(int position);
	public void processClientDevolution(int position);
	public void showClientInfo(int position);
	public void processCobros(int position);
	/**
	 * The only action that takes no position, since no client exists yet.
	 */
	public void processNewClient();
	public void processChangeDirection(int position);
	public void print(int position);
	public void rePrint(int position);
}

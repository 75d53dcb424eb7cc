package net.lanvivik.tropicalimentos.interfaces;

/**
 * Each int is the local id (Client.getId()) of the client the action is for.
 */
public interface ProcessClientListener {
	public void processClient(int position);
	public void processClientExhibidor(int position);
	public void processClientDevolution(int position);
	public void showClientInfo(int position);
	public void processCobros(int position);
	/**
	 * The only action that takes no client, since none exists yet.
	 */
	public void processNewClient();
	public void processChangeDirection(int position);
	public void print(int position);
	public void rePrint(int position);
}

package net.lanvivik.tropicalimentos.interfaces;

/**
 * Each int is the local id (Client.getId()) of the client the action is for.
 */
public interface ProcessClientListener {
	public void processClient(int clientId);
	public void processClientExhibidor(int clientId);
	public void processClientDevolution(int clientId);
	public void showClientInfo(int clientId);
	public void processCobros(int clientId);
	/**
	 * The only action that takes no client, since none exists yet.
	 */
	public void processNewClient();
	public void processChangeDirection(int clientId);
	public void print(int clientId);
	public void rePrint(int clientId);
}

package braririo;

/**
 * A Peer that makes a request to a Client from a foregrouand thread, gets signals
 * when the client arrives.
 * Clients are to work on their own threads.
 */
public interface ClientListener {
	/**
	 * Each callback comes from the client thread.
	 */
	void clientConnectionsComplete();
	void clientSearchComplete();
	void clientBTInitializationFinished();
}

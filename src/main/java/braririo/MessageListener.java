/*
 * Callbacks carry the handler id; MessageArrived returning true (CONSUME) hides that message from
 * later listeners.
 */
package braririo;

public interface MessageListener {




	public void NetworkConnected (int handlerId);
	public void  NetworkDisconnected (int handlerId);
	public boolean  MessageArrived (Message m, int handlerId);

}

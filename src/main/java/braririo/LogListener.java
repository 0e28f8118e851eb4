package braririo;

/**
 * Each method receives the log lines of the peer, client or server respectively.
 */
public interface LogListener {
	/**
	 * A Log listener listens to a Logs for event and error events.
	 */
	void logPeerArrived(String log);
	void logClientArrived(String log);
	void logServerArrived(String log);
}

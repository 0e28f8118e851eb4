package braririo;

import java.util.Vector;

import javax.bluetooth.UUID;

/**
 * BtPeer is made for sharing data between your p2p devices.
 *
 */
public class BtPeer {
	private BtClient client=null;
	private BtServer server=null;
	private MessageHandlerManager manager;
	private Thread my_thread; 
	private Vector logListeners;
	private int NETWORK_ID;
	private PrivateMessageListener pml;
	private boolean connectionsEnded=false,searchCompleted=false;
	private PrivateClientListener pcl;
	/**
	 * Static and passed to client and server only when they are created, so setUUID must precede
	 * connectTop2p. Null keeps their default UUID.
	 */
	private static UUID BRARIRIO_UUID=null;
	
	/**
	 * This is the only constructor for a BtPeer.
	 * Use methods setUUID, and various Listeners if you want to include them.
	 * 
	 * @param message Message implementing object you shold provide.
	 */
	public BtPeer(Message message){
		initPeer(message);
	}

	void initPeer(Message message){
		manager=new MessageHandlerManager(message);
		pml=new PrivateMessageListener();
		pcl=new PrivateClientListener();
		manager.addListener(pml);
		logListeners=new Vector();
		connectionsEnded=false;
		searchCompleted=false;
	}
	
	/**
	 * This method is to be called by the implementing class
	 * when it wants to connect to the bluetooth network.
	 * <li>A thread begins searching for nearby devices offering the same service.
	 * <li>When search ends, it connects to all found services of this network.
	 * <li>Afterwards a server is started to accept connections from other peers.
	 * 
	 * @param bt_nework_id Gives you the ability to specify a serial of devices running your program.
	 */	
	public void connectTop2p(int bt_nework_id){
		// Any previous client and server are torn down first. Their failures are logged and
		// otherwise ignored. The search runs on a new thread, so the caller is not blocked.
		NETWORK_ID=bt_nework_id;
		connectionsEnded=false;
		searchCompleted=false;
		try{
			disconnect();
		}
		catch (Exception e){
			informLogListeners("peer: disonnected in connectTop2p Excpetion:"+e.getMessage());
			e.printStackTrace();
		}
		
		my_thread=new Thread(pcl);
		my_thread.start();
	}
	
	/**
	 * Stops client and server and closes all open connections.
	 * @throws Exception
	 */
	public void disconnect() throws Exception{
		// client.destroy() joins the client thread, so this call can block.
		if (client!=null)
			client.destroy();
		if (server!=null)
			server.destroy();
		manager.removeAllHandlers();
	}

	/**
	 * Sets the UUID used for the service of client and server.
	 * @param btUUID Bluetooth UUID of the service
	 */
	public void setUUID(UUID btUUID)
	{
		BRARIRIO_UUID = btUUID;
	}
			
	/**
	 * Adds a MessageListener
	 * @param ml Listener to forward messages after they are recieved
	 */
	public void addListener(MessageListener ml)
	{
		manager.addListener(ml);
	}
	
	/**
	 * @param m The message you want to send
	 * @param handlerId The id of the handler you wnat to send the message.
	 */
	public void sendMessage(Message m,int handlerId)
	{
		manager.sendMessage(m,handlerId);
	}

	public void sendMessageToAll(Message m){
		manager.sendMessageToAll(m);
	}
	
	public void addLogListener(LogListener l){
		logListeners.addElement(l);
	}
	
	private synchronized void informLogListeners(String s){
		int i,size=logListeners.size();
		LogListener l;
		for (i=0;i<size;i=i+1){
			l=(LogListener)logListeners.elementAt(i);
			l.logPeerArrived(s);
		}
	}
	
	public boolean isHandlerConected(int handlerId){
		return manager.isHandlerConnected(handlerId);
	}
	
	/**
	 * Returning true consumes the message. Only other messages reach later listeners.
	 */
	private class PrivateMessageListener implements MessageListener{
		public boolean MessageArrived(Message min,int handlerId){
			MessageHandler h=manager.getHandler(handlerId);
			if (h==null) return true;
			// The first message on an unconnected handler only marks its input as connected.
			if (h.isConnected()==false){
				h.inputConnected();
				informLogListeners("Peer:recieved first message from "+(handlerId)+"\nconsume event");
				return true;
			}
			if (min.getTagBool(Message.heartBit)==true){
				informLogListeners("Peer:recieved heartbit from "+(handlerId)+"\nconsume event");
				return true;
			}
			return false;
		}
		
		public void NetworkConnected(int handlerId) {}
		public void NetworkDisconnected(int handlerId) {
			manager.removeHandler(handlerId);
		}
	}
	
	/** This one listens to the client thread to be completed. Klassic rendezvous */
	public class PrivateClientListener implements ClientListener, Runnable{
		public synchronized void clientConnectionsComplete(){
			informLogListeners("peer:clientConnectionsComplete called");
			connectionsEnded=true;
			notify();
		}
		
		public synchronized void clientSearchComplete() {
			informLogListeners("peer:Found so far "+client.getNoServicesFound()+" services");
			searchCompleted=true;
			notify();
		} 
		
		public synchronized void clientBTInitializationFinished() {
			informLogListeners("peer:client BT Initialization Finished");
			notify();
		}

		public void run() {
			// client must be assigned before any callback, since clientSearchComplete reads it.
			client= new BtClient(manager,NETWORK_ID,BRARIRIO_UUID,logListeners);
			// Initialize BT.
			informLogListeners("peer:send bt initialization...");
			synchronized (this){
				// Requested under this monitor, so the client's callback cannot notify before
				// the wait below.
				client.requestBTInitialization(pcl);
				try{
					wait();
				}catch(Exception e){
					informLogListeners("peer:Unexpected interruption: "+e);
					e.printStackTrace();
					// if cannot initialize there is nothing we can do
					return;
				}
			}
			if (client.btInitialized()==false){
				informLogListeners("peer: Could not initialize Bluetooth for cliend exiting p2p connect");
				// if cannot initialize there is nothing we can do
				return;
			}
			
			informLogListeners("peer:peer initiated...\nstart searhing for peers nearby...");
			searchCompleted=false;
			synchronized (this){
				// Requested under this monitor, as above and as the connections below, so the
				// client's answer cannot notify before the wait.
				client.requestSearch(pcl);
				try{
					wait();
				}catch(Exception e){
					informLogListeners("peer:Exception waiting for search "+e.getMessage());
					e.printStackTrace();
				}
			}
			// Connects only when the search completed with at least one service of this network.
			// Otherwise it goes straight to starting the server.
			if (searchCompleted && client.getNoServicesFound()!=0) {
				// search succeeded
				connectionsEnded=false;
				informLogListeners("peer:search completed now try to connect to services");
				synchronized (this){
					try{
						client.requestConnections();
					}catch(Exception e){
						informLogListeners("peer: exception when requesting connections from client: "+e.getMessage());
					}
					// wait/lock until all connections complete
					informLogListeners("peer:I am waiting to get the connections");
					try{
						wait();
					}catch(Exception e){ 
						informLogListeners("peer:Exception waiting for connections "+e.getMessage());
					}
				}
				
				if (connectionsEnded){
					informLogListeners("peer: stoped waiting to get the connections");
				}
				else{
					informLogListeners("peer: stoped waiting to get the connections connections ended false");
				}
			}
			// The server is started in every case once the client phase ends. Its constructor
			// starts its own thread.
			server=new BtServer(manager,NETWORK_ID,BRARIRIO_UUID,logListeners);
		}
		/**
		 * Waits at most 1000 ms, or less if notified.
		 */
		synchronized void waitAcoupleOfSeconds(){
			try {this.wait(1000);}
			catch(Exception e) {informLogListeners("peer:Exception while waiting for bt initialization...");}
		}

	}
}

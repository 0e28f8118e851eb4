package braririo;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class BtClient implements java.lang.Runnable, DiscoveryListener
{
	/**
	 * Default service UUID. It must equal the UUID the BtServer registers, or the search never
	 * matches a server. It is static, so a UUID passed to any constructor replaces it for every
	 * later client.
	 */
	private static UUID BRARIRIO_SERVER_UUID = new UUID("F0E0D0C0B0A000107020109080102010", false);
	
	private static final int SERVICE_ID = 0x3;

	ClientListener clientListener;

	private DiscoveryAgent discoveryAgent;

	private Vector devices = new Vector();

	private Vector records = new Vector();

	private int discType;

	private int[] searchIDs;

	private boolean requestConnect;

	private boolean searchRequested;
	
	private UUID[] uuidSet;

	private int[] attrSet;
	
	MessageHandlerManager handlerManager;

	boolean isBTReady;

	private Thread clientThread;

	private boolean isClosed;

	Vector logListeners;
	private int NETWORK_ID;
	
	
	/**
	 * instantiates a bluetooth client.
	 *@param manager handles application behaviour for this client.
	 * @param bt_network_id Every bluetooth network is identified by this id. 
	 */
	BtClient(MessageHandlerManager manager,int bt_network_id,UUID uuid, Vector logList)
	{
		// A null uuid keeps whatever value the static field already holds, which may have been set
		// by an earlier client.
		if (uuid!=null) BRARIRIO_SERVER_UUID=uuid;
		NETWORK_ID=bt_network_id;
		logListeners=logList;
		handlerManager = manager;
		isBTReady = false;
		isClosed = false;
		requestConnect = false;
	}
	
	public boolean btInitialized(){
		return isBTReady;
	}

	/**
	 * client runs on this thread, initially running bluetooth initialization and then in a
	 * loop waits for clientListener to request searhc and connections to other devices.
	 */
	public void run()
	{
		informLogListeners("client:request bt initialization got");
		
		// isBTReady is set before clientBTInitializationFinished is called, because the peer reads
		// btInitialized() as soon as that callback wakes it.
		isBTReady = false;
		try
		{
			// Get the local device
			LocalDevice localDevice = LocalDevice.getLocalDevice();

			// Get the DiscoveryAgent
			discoveryAgent = localDevice.getDiscoveryAgent();

			isBTReady = true;
		}
		catch (Exception e)
		{
			informLogListeners("client:Can't initialize bluetooth: " + e);
		}
		// Called on failure too, so the peer waiting on this callback always wakes.
		clientListener.clientBTInitializationFinished();
		
		if (!isBTReady) return;

		uuidSet = new UUID[2];
		// search for serial port service
		uuidSet[0] = new UUID(0x1101L);
		uuidSet[1] = BRARIRIO_SERVER_UUID;

		attrSet = new int[1];
		attrSet[0] = SERVICE_ID; //serviceId

		// Blocks this thread until requestSearch is called. It returns after one complete search
		// and connect pass, or on close or interruption.
		searchDevicesAndServices();
	}

	
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		informLogListeners("client:device discovered with hashCode:"+btDevice.hashCode());
		// Relies on RemoteDevice.equals, so a device reported twice in one inquiry is kept once.
		if (devices.indexOf(btDevice) == -1)
		{	
			devices.addElement(btDevice);
		}
	}

	
	public void inquiryCompleted(int discType)
	{
		informLogListeners("client:inquiryCompleted called");
		// Stored before notify, because searchDevices reads discType only after waking.
		this.discType = discType;
		synchronized (this)
		{
			notify();
		}
	}

	
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		informLogListeners("client:servicesDiscovered called");

		for (int i = 0; i < servRecord.length; i++)
		{
			informLogListeners("client:Found a service on device:"+servRecord[i].getHostDevice().hashCode());
			informLogListeners("client:  ServiceId is :"+servRecord[i].getAttributeValue(SERVICE_ID).getLong());

			//only keep services of our own network
			if(servRecord[i].getAttributeValue(SERVICE_ID).getLong()== NETWORK_ID)
				addRecord(servRecord[i]);
		}
	}

	//synchronized for add, refuses a second record of the same device
	public synchronized void addRecord(ServiceRecord servRecord){
		int i;
		for (i=0; i<records.size(); i++){
			ServiceRecord s;
			s=(ServiceRecord)records.elementAt(i);
			if( s.getHostDevice().getBluetoothAddress().equals(servRecord.getHostDevice().getBluetoothAddress()) )
				return;
		}
		records.addElement(servRecord);
	}
	boolean servicesSearchCompleted;
	
	/**
	 * Each finished transaction marks its slot -1. It runs under the monitor, so only once
	 * searchServices has set every slot and waits; slots whose search failed to start are then
	 * already -1. The waiting thread is notified only when every slot is -1.
	 */
	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		informLogListeners("client:serviceSearchCompleted called");
		int i,index = -1;
		for (i = 0; i < searchIDs.length; i++)
		{
			if (searchIDs[i] == transID)
			{
				index = i;
				break;
			}
		}

		if (index == -1)
		{
			informLogListeners("Unexpected transaction index: " + transID);
		}
		else
		{
			searchIDs[index] = -1;
		}

		//if all services search is complete then notify the other looping thread
		for (i=0; i<searchIDs.length; i=i+1){
			if( searchIDs[i] != -1 )
				return; //if some search not completed yet, do not proceed
		}
		servicesSearchCompleted = true;
		synchronized (this)
		{
			notify();
		}
	}

	void requestBTInitialization(ClientListener client_listener){
		clientListener=client_listener;
		clientThread = new Thread(this);
		clientThread.start();
	}
	
	/**
	 * explicitly sets client in search mode. The request is kept until the client thread waits
	 * for it, so it can be called from clientListener.clientBTInitializationFinished()
	 * @param client_listener The client listener of this Client.
	 */
	void requestSearch(ClientListener client_listener){
		informLogListeners("client:request search called");
		clientListener=client_listener;
		synchronized (this) {
			searchRequested = true;
			notify();
		} 
	}
	
	/**
	 * The flag is set under the monitor before notify, so the waiting loop can tell a connection
	 * request from other wake-ups.
	 */
	void requestConnections() { 
		synchronized (this)
		{
			try
			{
				requestConnect = true; //go ahead and read the data from all services
				notify();
			}
			catch (Exception e)
			{
				informLogListeners("client:Exception in requestConnections:" +e.getMessage());
			}
		}
	}
	/**
	 * join() blocks the caller until the client thread leaves run().
	 */
	void destroy()
	{
		synchronized(this){
			isClosed = true; //now the loop will exit
			notify();
		}
		try{
			clientThread.join();
		}catch(InterruptedException ie){}
	}
	
	/**
	 * The monitor is held for the whole loop. Each wait() releases it, so discovery callbacks and
	 * the request methods can enter and notify. The loop ends once servicesSearchCompleted is
	 * true, so only one full search and connect cycle runs.
	 */
	private synchronized void searchDevicesAndServices(){
		informLogListeners("client:searchDevicesAndServices called");
		servicesSearchCompleted=false;
		while(servicesSearchCompleted==false){
			try{
				if (!searchRequested) wait();
			}catch(InterruptedException ie){
				informLogListeners("client:Unexpected interruption: "+ie);
				return;
			}
			searchRequested = false;
			informLogListeners("client:stop waiting for search");
			if (isClosed){
				informLogListeners("client:closed found");
				return;
			}
			// searchDevices returns false only on interruption, close or an unknown inquiry code.
			// A failed inquiry start returns true with no devices, so the loop waits for another
			// request.
			if (searchDevices()==false) return; //no bluetooth, no search possible
			if (devices.size()==0) continue; //no nearby devices, no search possible
			informLogListeners("client: passed searching devices");
			try{
				if (searchServices()==false) {
					informLogListeners("client:searchServices return false...");
					clientListener.clientSearchComplete();
					return; //no bluetooth, no search possible
				} else if (records.size()==0) {
					informLogListeners("client: services records size 0...");
					if (servicesSearchCompleted==false) {
						informLogListeners("client: services search did not complete yet...");
						continue; //no networks nearby.
					}
				} 
			}catch(Exception e){
				informLogListeners("client:excpetion "+e.getMessage());
				e.printStackTrace();
			}
			informLogListeners("client: passed searching services");
			clientListener.clientSearchComplete();
			requestConnect = false;
			informLogListeners("client:waiting for connection request...");
			try{ 
				wait(); //now allow for read... 
			}catch(InterruptedException ie){
				informLogListeners("client:Unexpected interruption: "+ie);
				return;
			}
			informLogListeners("client:start connecting...");
			// Any notify other than requestConnections (for example destroy) wakes this wait with
			// the flag still false. Connecting is then skipped, and the loop exits because the
			// search already completed.
			if (requestConnect==false) {
				informLogListeners("client:request connect found false!!!...");
				continue;
			}
			readServersData();
		}
	}
	
	private boolean searchDevices()
	{
		informLogListeners("client:searching for devices...");
		devices.removeAllElements();
		
		try
		{
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (BluetoothStateException e)
		{
			informLogListeners("client:Can't start inquiry now: " + e);
			return true;
		}

		// Wait for the asynchronous search to end.
		synchronized (this)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				informLogListeners("client:Unexpected interruption: " + e);
				return false;
			}
		}

		if (isClosed) return false;


		switch (discType)
		{
			case DiscoveryListener.INQUIRY_COMPLETED:
				// With no devices the listener is told the search is complete, so the peer stops
				// waiting. The loop then continues and waits again.
				if (devices.size() == 0) //No devices in range
				{ 
					informLogListeners("client:No devices in range");
					clientListener.clientSearchComplete();
				}
				break;
			// Falls through, so an inquiry error also leaves the device list empty and the outer
			// loop waits for a retry.
			case DiscoveryListener.INQUIRY_ERROR:
				informLogListeners("client:Device discovering error...");
				//falls through: give ability to retry for devices
			case DiscoveryListener.INQUIRY_TERMINATED:
				devices.removeAllElements();
				informLogListeners("client:devices search terminated");
				break;

			default:
				informLogListeners("client:system error: unexpected device discovery code: " + discType);
				destroy();
				return false;
		}
		return true;
	}

	/**
	 * Called from the synchronized loop, so wait() here releases the same monitor that
	 * serviceSearchCompleted notifies on.
	 */
	private synchronized boolean searchServices() throws Exception{
		boolean isSearchStarted;

		records.removeAllElements();
		
		searchIDs = new int[devices.size()];

		isSearchStarted = false;
		for (int i = 0; i < devices.size(); i++)
		{
			RemoteDevice rd = (RemoteDevice) devices.elementAt(i);
			try
			{
				searchIDs[i] = discoveryAgent.searchServices(attrSet, uuidSet, rd, this);
				informLogListeners("client:searching services for device "+rd.getBluetoothAddress());
				isSearchStarted = true;
			} catch(Exception e){
				informLogListeners("client:Can't search services for: " + rd.getBluetoothAddress()+" due to "+e);
				// Marked finished at once, so the completion check never waits for a search that
				// never started.
				searchIDs[i] = -1;
				e.printStackTrace();
			}
		}

		if (isSearchStarted == false)
		{
			informLogListeners("Client:Can't search services.");
			return false; //no bluetooth radio then no search possible
		}

		// Wait for service search to end.
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			informLogListeners("client:Unexpected interruption: " + e);
			return false;
		}
		
		//Found devices but not services
		if (records.size()==0){
			informLogListeners("client:records size 0");
			// Returns false both when no search could start and when no service of this network
			// was found. The caller treats both as the end of the search.
			return false; //no services found, no search possible... be patient
		}

		return true;
	} 

	public int getNoServicesFound(){
		return records.size();
	}
	
	/**
	 * serviceId is an index into records, not the network attribute. Valid range is 0 to
	 * getNoServicesFound()-1.
	 */
	public void connectToService(int serviceId ){
		informLogListeners("client:trying ot connect to service "+serviceId);
		StreamConnection conn;
		ServiceRecord sr = (ServiceRecord) records.elementAt(serviceId);
		conn = null;
		String url=null;
		try
		{
			// Connection parameters: no authentication or encryption, and the master role is not
			// required.
			url = sr.getConnectionURL(0, false); //auth disabled
			conn = (StreamConnection) Connector.open(url);
		}
		catch (IOException e)
		{
			informLogListeners("client:Note: can't connect to: "+url);
		}
		MessageHandler mh= handlerManager.addHandler();
		
		if (mh!=null){
			mh.setConnection(conn);
			if(mh.connect()){
				informLogListeners("client: ok connected to service "+serviceId+" url:"+url);
			}else{
				informLogListeners("client: mh returned false for service "+serviceId+" url:"+url);
			}
		}
		else{
			informLogListeners("client: manager did not gave handler");
		}
	}
	
	/**
	 * Connects to records in list order, then tells the listener. This runs once per search.
	 */
	void readServersData()
	{
		for (int it=0; it<records.size();it++){
			connectToService(it);
		}
		clientListener.clientConnectionsComplete();
	}
	

	/**
	 * A null listener list disables logging.
	 */
	private void informLogListeners(String s){
		if(logListeners==null) return;
		int i,size=logListeners.size();
		LogListener l;
		for (i=0;i<size;i=i+1){
			l=(LogListener)logListeners.elementAt(i);
			l.logClientArrived(s);
		}
	}
}

/*
 * Publishes a Bluetooth serial-port service tagged with the network id and accepts incoming
 * connections on its own thread, giving each one a new handler from the shared
 * MessageHandlerManager. Closing the notifier in destroy makes the blocked accept fail, so the
 * loop re-checks the closed flag and exits.
 */
package braririo;

import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class BtServer implements java.lang.Runnable{
	/**
	 * Static, so a non-null uuid given to any constructor replaces it for every later server.
	 */
	private static UUID BRARIRIO_SERVER_UUID = new UUID("F0E0D0C0B0A000107020109080102010", false);
	/**
	 * Attribute id that carries the network id; BtClient keeps only records whose value at this
	 * same id matches its own network.
	 */
	private static final int SERVICE_ID = 0x3;
	
	private LocalDevice localDevice; //for bt
	private StreamConnectionNotifier notifier;
	private ServiceRecord record;
	private boolean isClosed;
	
	private int NETWORK_ID;
	MessageHandlerManager handlerManager;
	Vector logListeners;
	
	/**
	 * Creates the server and starts it on its own thread.
	 * @param hManager
	 */
	public BtServer(MessageHandlerManager hManager,int bt_network_id,UUID uuid, Vector logList){
		if (uuid!=null) BRARIRIO_SERVER_UUID=uuid;
		NETWORK_ID=bt_network_id;
		logListeners=logList;
		handlerManager = hManager;
		// All fields are set before start, so the new thread sees them.
		Thread t=new Thread(this);
		t.start();
	}
	
	public void run(){
		boolean isBTReady = false;
		try
		{
			// Retrieve the local device and try make it discoverable.
			localDevice = LocalDevice.getLocalDevice();
			if (localDevice.setDiscoverable(DiscoveryAgent.GIAC) == false)
			{
				// not discoverable: carry on anyway
			}

			StringBuffer url = new StringBuffer("btspp://");
			url.append("localhost").append(':');
			url.append(BRARIRIO_SERVER_UUID.toString());
		
			url.append(";name=braririo Server");
			url.append(";authorize=false");
		  
			notifier= (StreamConnectionNotifier) Connector.open(url.toString());

			// Get the service record of this notifier
			record = localDevice.getRecord(notifier);
			
			// We will build a serial of devices using the same bt network try setting an attribute for it.
			DataElement base=new DataElement(DataElement.U_INT_2, NETWORK_ID);
			// U_INT_2 covers 0 to 65535; an id outside that range makes the DataElement
			// constructor throw, and run ends as unavailable.
			record.setAttributeValue(SERVICE_ID, base);
			
			isBTReady = true;
		}
		catch (Exception e)
		{
			System.err.println("server: Can't initialize bluetooth: " + e);
		}
		
		if (!isBTReady)
		{
			informLogListeners("server: Unavailable Bluetooth");
			return;
		}
		informLogListeners("server: Bluetooth Available");
		while (!isClosed)
		{
			StreamConnection conn =null;
			informLogListeners("server: server waiting for conns");
			try
			{
				conn = notifier.acceptAndOpen();
			}
			catch (Exception e)
			{
				// A failed accept, including one caused by destroy, loops back to check isClosed.
				continue;
			}
			
			// A null handler leaves the accepted connection unattached.
			MessageHandler mh= handlerManager.addHandler();
			if( mh != null){
				mh.setConnection( conn);
				if (mh.connect()){
					informLogListeners("server: ok got a mh for a new client");
				}else{
					informLogListeners("server: mh returned false for new client");
				}
	        }else{
	        	informLogListeners("server: handler got from manager");
	        }
		}
	}
	
	void destroy()
	{
		// Set before closing, so the accept failure that close triggers ends the loop instead of
		// retrying.
		isClosed = true;
		if (notifier != null)
		{
			try
			{
				notifier.close();
			}
			catch (Exception e)
			{
				informLogListeners("server: Exception in destroy "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private void informLogListeners(String s){
		if (logListeners==null) return;
		int i,size=logListeners.size();
		LogListener l;
		for (i=0;i<size;i=i+1){
			l=(LogListener)logListeners.elementAt(i);
			l.logServerArrived(s);
		}
	}
}

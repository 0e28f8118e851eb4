/*
 * Runs one two-way link over a StreamConnection. connect opens the data streams and starts a
 * writer thread and a reader thread, which share this object's flags, output queue, base messages
 * and no-response counter. The writer sends the queue, or a heartbeat when the queue is empty,
 * every four seconds. The reader decodes each arrival and passes it to the listeners. Both threads
 * loop only while connected is true, which needs both halves set; a stream error clears all three
 * flags and tells listeners.
 */
package braririo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class MessageHandler {




	Vector listeners;
	DataOutputStream  outStream;
	DataInputStream  inStream;
	boolean connected;
	boolean inputConnected;
	boolean outputConnected;
	Message inputMessage;
	Message inputBaseMessage = null;
	Message outputBaseMessage = null;
	BtQueue outputQueue;
	StreamConnection conn;
	InputStreamHandler inHandler;
	OutputStreamHandler  outHandler;
	/**
	 * Number of writer cycles allowed with no arrival in between; run checks it before each send.
	 */
	final int MESSAGES_SEND_WITHOUT_RESPONSE_NO = 2;
	int current_messages_send_without_response = 0;
	int serieMessagesNo=0;

	//flags
	static public final boolean NORMAL =false;
	static public final boolean CONSUME =true;

	/**
	 * Slot index set by MessageHandlerManager and passed to every listener callback.
	 */
	private int handlerId;

	public MessageHandler(Vector the_listeners,  Message input_message)
	{


		listeners = the_listeners; 
		// One Message per handler, refilled by every read and also used as the template for the
		// heartbeat.
		this.inputMessage = new Message (input_message); 
		outputQueue = new BtQueue();
		this.inputConnected =false;
		this.connected =false;
		this.outputConnected =false;
		this.inHandler = null;	
		this.outHandler = null;	  
		this.conn =  null;

	}


	public void setConnection (StreamConnection connection)
	{
		conn = connection;
	}


	public void regetStreams (StreamConnection conn) throws Exception
	{
		outStream = conn.openDataOutputStream();
		inStream  = conn.openDataInputStream();

	}

	boolean isConnected ()
	{
		return connected;
	}


	/**
	 * connected becomes true, and listeners hear NetworkConnected, only when both halves are set,
	 * whichever of the two calls comes second.
	 */
	public void inputConnected ()
	{ 
		inputConnected =true;

		if (inputConnected && this.outputConnected)
		{ 
			this.connected = true;
			informListenersNetworkConnected () ;
		}

	}


	private void outputConnected ()
	{ 
		outputConnected =true;

		if (inputConnected && this.outputConnected)
		{ 
			this.connected = true;
			informListenersNetworkConnected () ;
		}

	}


	/**
	 * Guarded by its own flag, then clears both halves, so when both sides fail or stopStreams
	 * calls both methods, listeners hear NetworkDisconnected only once.
	 */
	private void inputDisconnected ()
	{

		if (!inputConnected)
			return;

		inputConnected =false;

		this.connected=false;
		outputConnected =false;
		informListenersNetworkDisconnected () ;

	}

	private void outputDisconnected ()
	{

		if (!outputConnected)
			return;

		inputConnected =false;

		this.connected=false;
		outputConnected =false;
		informListenersNetworkDisconnected () ;

	}


	public void stopStreams ()
	{
		this.inputDisconnected ();
		this.outputDisconnected ();

		// Closing ends the reader and writer threads and frees the link, so the same peers can
		// connect again.
		try
		{
			if (inStream != null) inStream.close ();
			if (outStream != null) outStream.close ();
			if (conn != null) conn.close ();
		} catch (Exception e)
		{
			System.out.println ("MH: failed to close the connection: "+e.getMessage ());
		}

	}

	/**
	 * Flags are reset and the writer starts before the reader; a null conn makes regetStreams
	 * throw, so the method reports a disconnect and returns false without starting any thread.
	 */
	public boolean connect ()
	{



		connected=false;
		inputConnected =false;
		outputConnected =false;

		if (this.conn==null)
			System.out.println ("MH: connection is null... use setConnection first");
		try
		{
			regetStreams (this.conn);
		} catch (Exception e)
		{
			System.out.println ("MH: failed to get streams");
			informListenersNetworkDisconnected ();
			return false;
		} 




		inHandler= new InputStreamHandler (this);
		outHandler = new OutputStreamHandler(this);
		this.outHandler.start();




		inHandler.start();

		return true;
	}


	/**
	 * Listeners are asked in Vector order, and the first to return CONSUME stops the rest.
	 * serieMessagesNo restarts at each consumption, so the sequence consumed, not consumed,
	 * consumed prints 2 at the third message.
	 */
	void informListenersMessageArrived (Message m)
	{
		for (int i = 0; i < listeners.size(); i++)
		{ 
			MessageListener listener = 
					(MessageListener) listeners.elementAt(i);
			if (listener.MessageArrived(m, handlerId) == MessageHandler.CONSUME)
			{
				System.out.println ("INPUT serie Messages No="+serieMessagesNo);
				serieMessagesNo=0;
				break;
			}
		}
		serieMessagesNo++;


	}



	void informListenersNetworkDisconnected ()
	{
		for (int i = 0; i < listeners.size(); i++)
		{ 
			MessageListener listener = 
					(MessageListener) listeners.elementAt(i);
			listener.NetworkDisconnected( handlerId);

		}

	}



	void informListenersNetworkConnected ()
	{

		for (int i = 0; i < listeners.size(); i++)
		{
			MessageListener listener = 
					(MessageListener) listeners.elementAt(i);
			listener.NetworkConnected(handlerId) ;

		}


	}



	void sendMessage (Message mes)
	{


		synchronized (this)
		{


			// A copy is queued, so later changes the caller makes to mes don't reach the queued
			// message.
			outputQueue.push(new Message(mes));
		}


	}

	public void setHandlerId (int hid)
	{
		handlerId = hid;

	}


	public class InputStreamHandler implements Runnable
	{
		Thread me;
		MessageHandler handler;

		public InputStreamHandler (MessageHandler h)
		{
			handler = h;

		}

		public synchronized void run ()
		{
			do
			{
				try
				{

					// Each read is decoded against the latest base message received, and a new
					// base message replaces it.
					inputMessage.setBaseMessage(inputBaseMessage);
					inputMessage.readMessageFromInputStream(inStream);
					if (inputMessage.isBaseMessage())
					{     
						//if it is a base message copy it
						inputBaseMessage = new Message (inputMessage);         

					}
					// Any arrival shows the peer is alive, so the writer's no-response count
					// starts over.
					current_messages_send_without_response = 0;
					System.out.println ("ISH:<RECIEVED>");
					inputMessage.printMessage();
					System.out.println ("    </RECIEVED>");
					// Listeners get the same object on every read, so a listener must copy it to
					// keep it past the call.
					informListenersMessageArrived(inputMessage);
					Thread.sleep(200);
				}
				catch (Exception e)
				{
					System.out.println ("ISH:connection interrupted: "+e.getMessage());
					e.printStackTrace();
					inputDisconnected();
					break;
				}
			}
			while (connected);
			System.out.println("ISH: WARNING DISCONNECTED");
		}
		public void start ()
		{

			me = new Thread(this);
			me.start();

		}
		public void stop ()
		{

			me = null;

		}
	}

	public class OutputStreamHandler implements Runnable
	{
		Thread me;
		MessageHandler handler;
		Message heartBit;


		public OutputStreamHandler (MessageHandler h)
		{
			// Built from the input template with the heartBit tag set; it goes out when nothing is
			// queued, so the peer still receives something each cycle.
			heartBit = new Message (inputMessage);
			heartBit.setTagBool(Message.heartBit,true);

			handler = h;

		}

		public void start ()
		{
			me = new Thread(this);
			me.start();
		}
		public void stop ()
		{

			me = null;

		}

		/**
		 * Drains the whole queue in one go; a write failure propagates to run, which disconnects.
		 */
		public void emptyTheQueueOnTheOutputSteam () throws Exception
		{
			if (outputQueue.isEmpty())
			{

				heartBit.writeMessageToOutputStream(outStream);
				System.out.println ("OSH:<HB send>");
				heartBit.printMessage();
				System.out.println ("    </HB send>");

			}

			while (!outputQueue.isEmpty())
			{

				Message tempOutput;
				// Popped under the lock that sendMessage pushes under.
				synchronized (handler) { tempOutput = (Message)outputQueue.pop(); }

				// Written against the last base message sent; a base message becomes the reference
				// for the messages after it.
				tempOutput.setBaseMessage(outputBaseMessage);
				tempOutput.writeMessageToOutputStream(outStream);
				if (tempOutput.isBaseMessage())
				{
					//if it is a base message keep it as the new base
					  outputBaseMessage= tempOutput;

				}

				System.out.println ("OSH:<DATA>");
				tempOutput.printMessage();
				System.out.println ("    </DATA>");
			}


		}
		public synchronized void run ()
		{

			//big loop
			do
			{


				try
				{	
					// With 4 s sleeps the writer sends at count 0, then at count 1, and throws at
					// count 2, so roughly 8 s without an arrival drops the link.
					if (current_messages_send_without_response==MESSAGES_SEND_WITHOUT_RESPONSE_NO)
					{
						//there is a broken connection???
						throw new Exception ("MH: too many messages send("+current_messages_send_without_response+") without response");

					}

					//first empty the queue
					emptyTheQueueOnTheOutputSteam ();

					current_messages_send_without_response++;
					// The first finished cycle marks the output half connected; connected turns
					// true only if the input half is already set, otherwise the do-while ends
					// after this cycle.
					if (!connected)
						outputConnected();

					Thread.sleep(4000);

				}


				catch (Exception e)
				{
					System.out.println ("OSH:connection interrupted: "+e.getMessage()+"\n e.printStackTrace()=");
					e.printStackTrace();
					outputDisconnected ();
					break;
				}
			}
			while (connected);

			System.out.println("OSH: WARNING DISCONNECTED");


		}
	}






}

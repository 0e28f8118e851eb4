/*
 * Keeps MessageHandlers in a Vector indexed by handler id, where a null slot is a freed id that
 * addHandler fills before appending. Every handler shares this manager's listener Vector and input
 * template, so a listener added later still hears all existing handlers. Sends and connection
 * checks are routed by id, and bad or freed ids are logged rather than thrown.
 */
package braririo;

import java.util.Vector;

final class MessageHandlerManager {

    private Vector handlers;
    private Vector listeners;
    private Message inputMessage;

    public MessageHandlerManager (Message input_message)
    {
    	this.handlers = new Vector();
    	this.inputMessage = input_message; 
    	this.listeners = new Vector ();

    }

    /**
     * Returns null for a freed id; an id past the end makes elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public MessageHandler getHandler (int handlerId)
    {

    	return (MessageHandler)handlers.elementAt(handlerId);

    }

    /**
     * Example: slots [h0, null, h2] give the new handler id 1; with no free slot it gets id size()
     * and is appended.
     */
    public MessageHandler addHandler()
    {

    	int handlersNo = handlers.size();

    	for (int i=0; i < handlersNo; i++)
    	{
    		if (handlers.elementAt(i)==null)
    		{

    			MessageHandler handler = new MessageHandler( this.listeners,this.inputMessage);
    			handler.setHandlerId (i);
    			handlers.setElementAt(handler, i);
    			System.out.println ("MANAGER: returned handler");
    			return handler;

    		}

    	} 

    	MessageHandler handler = new MessageHandler( this.listeners,this.inputMessage);

    	handler.setHandlerId (handlers.size());
    	handlers.addElement (handler);
    	System.out.println ("MANAGER: pushed handler");

    	return handler;

    }

    public void removeAllHandlers ()
    {
    	MessageHandler h;

    	// Streams are stopped and slots freed, so their ids are reused.
    	for (int i=0; i< handlers.size(); i++)
    	{
    		h =(MessageHandler) handlers.elementAt(i);
    		if (h!=null)
    		{
    			h.stopStreams();
    			handlers.setElementAt(null, i);
    		}
    	}

    }


    /**
     * An id past the end throws from elementAt here; a freed id only logs and stays null.
     */
    public void removeHandler (int handlerId)
    {
    	MessageHandler h = (MessageHandler) handlers.elementAt(handlerId);
    	if (h!=null) h.stopStreams();

    	System.out.println ( "MANAGER: handler removed with handlerId:"+handlerId);
    	handlers.setElementAt(null, handlerId);

    }


    /**
     * A freed slot yields null and an out-of-range id throws; both land in the catch and are only
     * logged.
     */
    public void sendMessage (Message mes, int handlerId)
    {

    	try
    	{
    		((MessageHandler)handlers.elementAt(handlerId)).sendMessage(mes);
    	} catch (Exception e)
    	{

    		System.out.println ( "Couldn't find a handler with handler id "+handlerId);

    	}

    }

    /**
     * Freed slots are visited too and only produce a log line from sendMessage.
     */
    public void sendMessageToAll (Message mes)
    {

    	for (int i=0; i < handlers.size(); i++)
    		try { sendMessage (mes, i);} 
    		catch (Exception e) 
    		{ 
    			System.out.println ("MANAGER:Exception "+ e.getMessage());
    			e.printStackTrace();
    		}


    }

    public void addListener (MessageListener ml)
    {

    	this.listeners.addElement (ml);

    }

    /**
     * Returns false for a freed or out-of-range id instead of throwing.
     */
    public  boolean isHandlerConnected (int handlerId)
    {
    	try { 
    		MessageHandler h = ((MessageHandler)handlers.elementAt(handlerId));
    		if (h==null)
    		{
    			return false;
    		}
    		return h.isConnected();

    	} catch (Exception e)
    	{
    		System.out.println ("MANAGER:Exception in ishandler connected "+ e.getMessage());
    		e.printStackTrace();
    		return false;
    	}
    }


}

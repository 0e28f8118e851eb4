package braririo;

/**
 * Message is an implementation of the AbstractMessage object.
 */
public class Message extends AbstractMessage{
	/**
	 * Shared by every Message. A message whose tag is true is consumed by the peer as a heartbit.
	 */
	protected static final BtTag heartBit=new BtTag("HEARTBIT",BtTag.BIT_FLAG,new Boolean(false));
	
	/**
	 * Contructs a message object with a heartbit bit inside.
	 */
	public Message(){
		try{
			// Every Message built this way carries the heartbit tag, set to false.
			addTag(heartBit,false);
		}catch(Exception e){
			System.out.println("Message: exception in constructor "+e.getMessage());
		}
	}
	
	public Message(Message mes){
		super(mes);
	}
}

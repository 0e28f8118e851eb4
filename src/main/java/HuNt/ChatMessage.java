/*
 * Defines the chat message type that peers exchange. It carries two string tags, the message text
 * and the sender's nickname, each with a default value. The second constructor builds one from a
 * received message.
 */
package HuNt;

import braririo.BtTag;
import braririo.Message;

public class ChatMessage extends Message {

    public static final BtTag chatMessage = new BtTag("STRING_MESSAGE", BtTag.STRING, "nothing yet");
    public static final BtTag nickName = new BtTag("NICKNAME", BtTag.STRING, "Unamed");

    public ChatMessage() {
    
	super();
        
        try {
            addTag( chatMessage, true);
            addTag( nickName, true);
        } catch (Exception ex) {
            System.out.println("ChatMessage: exception in constructor "+ex.getMessage());
        }
    }

 
    /**
     * Wraps a message that has already been received, so its tags can be read through the static
     * tags above.
     */
    public ChatMessage(Message mes) {
        super(mes);
    }

}

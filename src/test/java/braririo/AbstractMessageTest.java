/*
 * Checks how messages go to and from a byte stream. The write and read helpers set a base message
 * before each transfer, as a MessageHandler does. Tests fill a ChatMessage or a hand-built
 * Message, write it, read the bytes into a fresh Message of the same tags, and compare values. The
 * byte counts show the wire layout: flag bytes first, then only the values that differ from their
 * default or the base, each in its DataOutput form.
 */
package braririo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import HuNt.ChatMessage;

public class AbstractMessageTest {

    /** Writes m as a MessageHandler does: control flags first worked out against the base. */
    static byte[] write(AbstractMessage m, AbstractMessage base) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null base makes values compare against the tag defaults, so only non-default values
        // are written.
        m.setBaseMessage(base);
        m.writeMessageToOutputStream(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Reads with the same base the writer used, since what is absent from the wire is taken from
     * it.
     */
    static void read(AbstractMessage m, AbstractMessage base, byte[] wire) throws Exception {
        m.setBaseMessage(base);
        m.readMessageFromInputStream(new DataInputStream(new ByteArrayInputStream(wire)));
    }

    @Test
    public void chatMessageKeepsItsValuesOverTheWire() throws Exception {
        ChatMessage sent = new ChatMessage();
        sent.setTagString(ChatMessage.nickName, "ann");
        sent.setTagString(ChatMessage.chatMessage, "hello there");
        sent.setBase(true);
        // The receiver wraps a fresh ChatMessage so it knows the same tags as the sender.
        Message got = new Message(new ChatMessage());
        read(got, null, write(sent, null));
        assertEquals("ann", got.getTagString(ChatMessage.nickName));
        assertEquals("hello there", got.getTagString(ChatMessage.chatMessage));
        // isBase travels as a flag; heartbit was never set and comes back false.
        assertEquals(true, got.isBaseMessage());
        assertEquals(false, got.getTagBool(Message.heartBit));
    }

    @Test
    public void valuesEqualToDefaultOrBaseStayOffTheWire() throws Exception {
        ChatMessage m = new ChatMessage();
        m.setTagString(ChatMessage.chatMessage, "yo");
        byte[] wire = write(m, null);
        // One flag byte, then writeUTF of "yo": a 2-byte length and 2 bytes of text.
        assertEquals(1 + 2 + 2, wire.length); // flags, then only the text as UTF
        Message got = new Message(new ChatMessage());
        // Set before reading to show that a value left off the wire is reset to its default, not
        // kept.
        got.setTagString(ChatMessage.nickName, "stale");
        read(got, null, wire);
        assertEquals("Unamed", got.getTagString(ChatMessage.nickName));
        assertEquals("yo", got.getTagString(ChatMessage.chatMessage));

        ChatMessage base = new ChatMessage();
        base.setTagString(ChatMessage.nickName, "ann");
        base.setTagString(ChatMessage.chatMessage, "yo");
        m.setTagString(ChatMessage.nickName, "ann");
        // The base holds the same nickname and text, so nothing differs and only the flag byte is
        // written.
        assertEquals(1, write(m, base).length);
        // The reader gets the same base, wrapped in a Message, and takes both values from it.
        read(got, new Message(base), write(m, base));
        assertEquals("ann", got.getTagString(ChatMessage.nickName));
        assertEquals("yo", got.getTagString(ChatMessage.chatMessage));
    }

    /**
     * The defaults are 0 for count and 1.0 for ratio, so writing 7 and 2.5 puts both on the wire.
     */
    static final BtTag count = new BtTag("COUNT", BtTag.INT_VALUE, new Integer(0));
    static final BtTag ratio = new BtTag("RATIO", BtTag.FLOAT_VALUE, new Float(1f));
    /**
     * Filled on first use by manyFlags, so writer and reader messages hold the very same tag
     * objects.
     */
    static final BtTag[] flags = new BtTag[5];

    static Message manyFlags() throws Exception {
        Message m = new Message();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == null) flags[i] = new BtTag("F" + i, BtTag.BIT_FLAG, new Boolean(false));
            // The flags are added with false, and count and ratio with true; by the count in
            // moreThanEightFlagsSpanTwoBytes, the latter two each take a control flag.
            m.addTag(flags[i], false);
        }
        m.addTag(count, true);
        m.addTag(ratio, true);
        return m;
    }

    @Test
    public void moreThanEightFlagsSpanTwoBytes() throws Exception {
        Message m = manyFlags(); // isBase, heartbit, 5 flags and 2 control flags: 9 flags
        m.setTagBool(flags[4], true);
        m.setTagInt(count, 7);
        m.setTagFloat(ratio, 2.5f);
        byte[] wire = write(m, null);
        // Two flag bytes, then count as a 4-byte int and ratio as a 4-byte float.
        assertEquals(2 + 4 + 4, wire.length);
        assertEquals(1, wire[1]); // ninth flag: ratio's control flag, first bit of the second byte
        Message got = manyFlags();
        read(got, null, wire);
        assertEquals(true, got.getTagBool(flags[4]));
        // Only flags[4] was set, so its neighbour must come back false.
        assertEquals(false, got.getTagBool(flags[3]));
        assertEquals(7, got.getTagInt(count));
        assertEquals(2.5f, got.getTagFloat(ratio), 0f);
    }

    @Test
    public void setValuesAreWrittenWithoutSetBaseMessage() throws Exception {
        // Unlike the write helper, no setBaseMessage call is made here; values set through setTag
        // and setTagFloat must still reach the wire.
        Message m = manyFlags();
        m.setTag(count, new Integer(7));
        m.setTagFloat(ratio, 2.5f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        m.writeMessageToOutputStream(new DataOutputStream(bytes));
        Message got = manyFlags();
        read(got, null, bytes.toByteArray());
        assertEquals(7, got.getTagInt(count));
        assertEquals(2.5f, got.getTagFloat(ratio), 0f);
    }
}

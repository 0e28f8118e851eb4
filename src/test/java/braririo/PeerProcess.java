/*
 * Runs one BtPeer for BtPeerTest, taking commands from stdin and printing its connection, message
 * and log events to stdout as lines prefixed with "@@ ". main registers the process as both
 * message and log listener, then loops over input lines. connect and disconnect map to the peer's
 * calls, while send and sendto build a ChatMessage from a nickname and text and send it to all or
 * to handler 0. End of input exits the JVM.
 */
package braririo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.bluetooth.UUID;

import HuNt.ChatMessage;

/**
 * One BtPeer in a JVM of its own (BlueCove's emulated stack is per thread, and BtPeer's threads
 * don't inherit it), driven by lines on stdin, telling its events on stdout.
 */
public class PeerProcess implements MessageListener, LogListener {

    /**
     * Both peer processes set this same UUID, so each looks for and offers the same service.
     */
    static final UUID TEST_UUID = new UUID("0E0D0C0B0A0009080706050403020100", false);

    final BtPeer peer = new BtPeer(new ChatMessage());

    public static void main(String[] args) throws Exception {
        PeerProcess p = new PeerProcess();
        p.peer.setUUID(TEST_UUID);
        p.peer.addListener(p);
        p.peer.addLogListener(p);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splitting into at most three parts keeps the spaces in the message text after the
            // nickname.
            String[] w = line.split(" ", 3);
            if (w[0].equals("connect")) p.peer.connectTop2p(665);
            if (w[0].equals("disconnect")) p.peer.disconnect();
            if (w[0].equals("send") || w[0].equals("sendto")) {
                ChatMessage m = new ChatMessage();
                m.setTagString(ChatMessage.nickName, w[1]);
                m.setTagString(ChatMessage.chatMessage, w[2]);
                if (w[0].equals("send")) p.peer.sendMessageToAll(m);
                else p.peer.sendMessage(m, 0);
            }
        }
        // exit ends the process even while BtPeer threads are still running.
        System.exit(0);
    }

    public void NetworkConnected(int handlerId) {
        say("CONNECTED " + handlerId + " " + peer.isHandlerConected(handlerId));
    }

    public void NetworkDisconnected(int handlerId) {
        say("DISCONNECTED " + handlerId);
    }

    public boolean MessageArrived(Message m, int handlerId) {
        say("MESSAGE " + m.getTagString(ChatMessage.nickName) + ":" + m.getTagString(ChatMessage.chatMessage));
        return false;
    }

    public void logPeerArrived(String log) { say("LOG " + log); }
    public void logClientArrived(String log) { say("LOG " + log); }
    public void logServerArrived(String log) { say("LOG " + log); }

    /**
     * Synchronized so lines from different threads don't interleave; newlines are flattened so
     * each event stays one line the reader can match.
     */
    static synchronized void say(String s) {
        System.out.println("@@ " + s.replace('\n', ' '));
    }
}

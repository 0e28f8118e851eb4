/*
 * Runs two chat peers as PeerProcess JVMs linked through an emulated Bluetooth radio served from
 * this JVM on a free port, and drives them through their stdin. Each Peer reads the child's merged
 * stdout and stderr on a daemon thread and queues the lines tagged "@@ ". await consumes that
 * queue until a matching event arrives. The static linked flag lets whichever chat test runs first
 * set up the link, and later tests reuse it. The last test also uses the radio from this JVM,
 * pointing BlueCove at it before building a BtClient.
 */
package braririo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

/** Two peers, each a PeerProcess JVM, on one emulated Bluetooth radio served from this JVM. */
public class BtPeerTest {

    static int port;
    static Peer a, b;
    /**
     * Set once link succeeds; either chat test may run first, so each links only if this is still
     * false.
     */
    static boolean linked;

    static class Peer {
        final Process process;
        final PrintStream in;
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        Peer(int port) throws Exception {
            // Starts the same java binary with this test's class path and points BlueCove's
            // emulator stack at the registry on the chosen port.
            process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
                    "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                    PeerProcess.class.getName()).redirectErrorStream(true).start();
            in = new PrintStream(process.getOutputStream(), true);
            // Read on its own thread so the child never blocks on a full pipe and events queue up
            // while the test waits.
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Thread reader = new Thread() {
                public void run() {
                    try {
                        // Untagged lines are dropped; the loop ends at end of stream, when the
                        // child exits.
                        for (String line; (line = out.readLine()) != null; )
                            if (line.startsWith("@@ ")) events.add(line.substring(3));
                    } catch (Exception e) {
                    }
                }
            };
            // Daemon, so a reader still blocked on a running child does not keep this JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void await(String event) throws InterruptedException {
            // Non-matching events are consumed and lost, so an event that was already passed
            // cannot be awaited later; failure comes only after a 90-second poll with nothing new.
            for (String e; (e = events.poll(90, TimeUnit.SECONDS)) != null; )
                if (e.startsWith(event)) return;
            throw new AssertionError("no " + event);
        }
    }

    @BeforeClass
    public static void startRadioAndPeers() throws Exception {
        // Binding port 0 picks a free port, which is then released for the emulator server to
        // bind.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        EmuServer.main(new String[] {"--port", String.valueOf(port)});
        a = new Peer(port);
        b = new Peer(port);
    }

    @AfterClass
    public static void stopPeers() {
        a.process.destroy();
        b.process.destroy();
    }

    /** The first peer finds nobody and serves; the second finds it and links. */
    static void link(Peer first, Peer second) throws Exception {
        // The first peer must reach its server-waiting log before the second connects, so the
        // second finds a server instead of also serving.
        first.in.println("connect");
        first.await("LOG server: server waiting for conns");
        second.in.println("connect");
        // Both sides must report handler 0 as connected before the link counts as made.
        first.await("CONNECTED 0 true");
        second.await("CONNECTED 0 true");
        linked = true;
    }

    @Test
    public void connectedPeersChat() throws Exception {
        if (!linked) link(a, b);
        a.in.println("send ann hello b");
        b.await("MESSAGE ann:hello b");
        b.in.println("sendto bob hello a");
        a.await("MESSAGE bob:hello a");
    }

    @Test
    public void disconnectedPeersLinkAgain() throws Exception {
        if (!linked) link(a, b);
        // b's disconnect must show on a as handler 0 going away, and b's new connect links both on
        // handler 0 again.
        b.in.println("disconnect");
        a.await("DISCONNECTED 0");
        b.in.println("connect");
        a.await("CONNECTED 0 true");
        b.await("CONNECTED 0 true");
        b.in.println("send bob again");
        a.await("MESSAGE bob:again");
    }

    /** A search asked for from the client's initialization callback, as its javadoc offers. */
    @Test
    public void clientSearchesWhenAskedFromItsInitializationCallback() throws Exception {
        // Set in this JVM so a BtClient made here uses the same emulated radio as the peer
        // processes.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
        final BtClient client = new BtClient(new MessageHandlerManager(new Message()), 665, null, null);
        client.requestBTInitialization(new ClientListener() {
            // The search is requested from inside the initialization callback itself, with the
            // same listener.
            public void clientBTInitializationFinished() { client.requestSearch(this); }
            public void clientSearchComplete() { done.add("search complete"); }
            public void clientConnectionsComplete() {}
        });
        // poll returns null after 60 seconds without completion, which fails the assert.
        assertEquals("search complete", done.poll(60, TimeUnit.SECONDS));
        client.destroy();
    }
}

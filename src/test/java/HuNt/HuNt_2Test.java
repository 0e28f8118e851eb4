/*
 * Drives the HuNt_2 MIDlet inside a headless MicroEmulator and checks its forms, chat box and
 * connect behaviour. startPhone launches the emulator once and keeps the running MIDlet in the
 * static hunt field. Every test then feeds commands through commandAction. Screen changes are
 * applied later by the emulator, so tests poll with waitForScreen instead of reading the display
 * at once. All tests share one MIDlet, so the current form and the chat box text carry over from
 * one test to the next.
 */
package HuNt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import braririo.LogListener;
import braririo.Message;

/** Runs HuNt_2 in MicroEmulator without a window, in a JVM of its own (see the pom). */
public class HuNt_2Test {

    static HuNt_2 hunt;
    static Displayable firstScreen;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Headless AWT lets the emulator start with no display attached.
        System.setProperty("java.awt.headless", "true");
        // Loading the app through the system class loader keeps HuNt_2 the same class as the one
        // cast to on the next line.
        Headless.main(new String[] {"--appclassloader", "system", "HuNt.HuNt_2"});
        hunt = (HuNt_2) MIDletBridge.getCurrentMIDlet();
        // firstScreen keeps whatever is shown after the wait, so if the license form never
        // appears, licenseFormShowsFirst reports the mismatch.
        firstScreen = waitForScreen(hunt.licenseForm);
    }

    /** Display.setCurrent is served by the emulator's event thread, so the change comes later. */
    static Displayable waitForScreen(Displayable expected) throws InterruptedException {
        Display display = Display.getDisplay(hunt);
        // Polls at most 50 times, 100 ms apart, which is about five seconds; on timeout the
        // current screen is still returned so the caller's assert shows what was there.
        for (int i = 0; i < 50 && display.getCurrent() != expected; i++) Thread.sleep(100);
        return display.getCurrent();
    }

    @Test
    public void licenseFormShowsFirst() {
        assertSame(hunt.licenseForm, firstScreen);
        assertEquals("HuNt License", firstScreen.getTitle());
    }

    @Test
    public void licenseAndDebugCommandsSwitchForms() throws Exception {
        // The license command flips between the license and options forms in both directions, and
        // debugToggle below flips between options and debug.
        hunt.commandAction(hunt.license, waitForScreen(hunt.licenseForm));
        assertSame(hunt.optionsForm, waitForScreen(hunt.optionsForm));
        hunt.commandAction(hunt.license, hunt.optionsForm);
        assertSame(hunt.licenseForm, waitForScreen(hunt.licenseForm));
        hunt.commandAction(hunt.license, hunt.licenseForm);
        waitForScreen(hunt.optionsForm);
        hunt.commandAction(hunt.debugToggle, hunt.optionsForm);
        assertSame(hunt.debugForm, waitForScreen(hunt.debugForm));
        hunt.commandAction(hunt.debugToggle, hunt.debugForm);
        assertSame(hunt.optionsForm, waitForScreen(hunt.optionsForm));
    }

    @Test
    public void sendShowsOwnMessageOnlyWithNickname() {
        // With an empty nickname, ok must leave the chat box untouched; with one set, the text is
        // appended as a new line of the form nick says:text.
        hunt.nickname.setString("");
        hunt.boxSend.setString("nobody");
        String before = hunt.box.getString();
        hunt.commandAction(hunt.ok, hunt.optionsForm);
        assertEquals(before, hunt.box.getString());

        hunt.nickname.setString("ann");
        hunt.boxSend.setString("hello");
        hunt.commandAction(hunt.ok, hunt.optionsForm);
        assertEquals(true, hunt.box.getString().endsWith("\nann says:hello"));
    }

    @Test
    public void arrivedMessageShowsOnceAndItsCopyIsDropped() {
        ChatMessage m = new ChatMessage();
        m.setTagString(ChatMessage.nickName, "bob");
        m.setTagString(ChatMessage.chatMessage, "hi there");
        // The second delivery wraps m in a new Message, and the box must not change, so that copy
        // is not shown again.
        hunt.MessageArrived(m, 0);
        String shown = hunt.box.getString();
        assertEquals(true, shown.endsWith("\nbob says:hi there"));
        hunt.MessageArrived(new Message(m), 0);
        assertEquals(shown, hunt.box.getString());
    }

    /**
     * Incremented in the log listener, which may run on another thread, and read by the polling
     * test thread, hence volatile.
     */
    static volatile int searches;

    /**
     * Waits about five seconds at most, then asserts an exact match, so an extra search fails as
     * surely as a missing one.
     */
    static void awaitSearches(int n) throws InterruptedException {
        for (int i = 0; i < 50 && searches < n; i++) Thread.sleep(100);
        assertEquals(n, searches);
    }

    @Test
    public void connectStartsOneSearchUntilDisconnect() throws Exception {
        // Each search start is recognised by its peer log line beginning with the bt
        // initialization text.
        hunt.peer.addLogListener(new LogListener() {
            public void logPeerArrived(String s) { if (s.startsWith("peer:send bt initialization")) searches++; }
            public void logClientArrived(String s) {}
            public void logServerArrived(String s) {}
        });
        hunt.commandAction(hunt.connect, hunt.optionsForm);
        awaitSearches(1);
        // A second connect during an active one must not start another search; the two-second
        // sleep leaves time for a wrong extra search to show up before counting.
        hunt.commandAction(hunt.connect, hunt.optionsForm);
        Thread.sleep(2000);
        awaitSearches(1);
        // After disconnect, connect is expected to search again, bringing the count to two.
        hunt.commandAction(hunt.dis, hunt.optionsForm);
        hunt.commandAction(hunt.connect, hunt.optionsForm);
        awaitSearches(2);
    }
}

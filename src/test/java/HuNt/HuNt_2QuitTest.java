/*
 * Checks that the quit command, given from the license form, ends the MIDlet that
 * HuNt_2Test.startPhone launches in the emulator.
 */
package HuNt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HuNt_2QuitTest {

    @Test
    public void quitEndsTheMidlet() throws Exception {
        HuNt_2Test.startPhone();
        HuNt_2 hunt = HuNt_2Test.hunt;
        assertSame(hunt, MIDletBridge.getCurrentMIDlet());
        hunt.commandAction(hunt.quit, hunt.licenseForm);
        // Once the MIDlet has ended, the emulator is expected to hold no context for it.
        assertNull(MIDletBridge.getMIDletContext(hunt));
    }
}

package HuNt;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad service, which cannot be had: it shows no ad. showAtStart hands
 * control to the MIDlet at once and showAtEnd ends it, as HuNt_2 expects of the real service.
 */
public class VservManager {

    /** Set once the start ad is done; HuNt_2 then forwards startApp and pauseApp. */
    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((HuNt_2) midlet).constructorMainApp();
        ((HuNt_2) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}

/*
 * Runs a chat MIDlet that sends and receives nickname-tagged text through a BtPeer. It also
 * forwards each new incoming message to all peers, so a message can travel past direct neighbours.
 * constructorMainApp builds the three forms, the commands and the peer, and every other method
 * relies on those fields. Sent and forwarded lines are stored in a ring of ten slots
 * (beenhere1..beenhere10), with shomar as the next slot. MessageArrived drops any line that
 * matches a slot, which stops a relayed message from circulating forever. startApp, pauseApp and
 * destroyApp go through VservManager, and the main-app hooks run only once its startMainApp flag
 * is set.
 */
package HuNt;

import braririo.AbstractMessage;
import braririo.BtPeer;
import braririo.LogListener;
import braririo.Message;
import braririo.MessageListener;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HuNt_2 extends MIDlet 
        implements CommandListener, MessageListener,
        LogListener {
     /**
      * Holds the "<nickname> says:<text>" form of the latest sent or received message. This is the
      * key compared against the ring slots.
      */
     public String chatLine;
    public String beenhere1;
    public String beenhere2;
    public String beenhere3;
    public String beenhere4;
    public String beenhere5;
    public String beenhere6;
    public String beenhere7;
    public String beenhere8;
    public String beenhere9;
    public String beenhere10;
    /**
     * Gives the index of the next ring slot to overwrite, from 1 to 10. It is 0 only before the
     * first write, and both writers turn 0 into 1 first.
     */
    public int shomar=0;
    public Form optionsForm;
    public Form debugForm;
    public Form licenseForm;
    public Command back,quit,undo,pause;
    public TextField nickname;
        public Command startIcon;
    Display thisDisplay;

    
    public Command ok,dis,connect,debugToggle, license;
    public Alert al1;
    
    BtPeer peer;
    TextField box, clientBox,serverBox,peerBox,boxSend,connectedBox;
    /**
     * Is true while a connect attempt is in progress. The connect command ignores presses while it
     * is set.
     */
    boolean searching;
    /**
     * Counts NetworkConnected calls minus NetworkDisconnected calls, shown in connectedBox.
     */
    int connectedNo;
    
    AbstractMessage baseMessage;
    /**
     * Is true until the first message this instance sends. Only that message gets setBase(true).
     */
    boolean first;
    int counter;

    
    /**
     * The Hashtable configHashTable contains all the configurations of VservManager
     */
    static Hashtable configHashTable;
    /**
     * vservMidlet used to save the reference of Midlet
     */
    static MIDlet vservMidlet;
    /**
     * isStartInstanceRunning is the flag to verify that the start ad has already been requested
     */
    static boolean isStartInstanceRunning=false;
    /**
     * isEndInstanceRunning is the flag to verify that the end ad has already been requested
     */
    static boolean isEndInstanceRunning=false;
    public void startMainApp(){
    }

    public void pauseMainApp(){


    }
    /**
     * Requests the end ad instead of tearing anything down directly. It records this MIDlet in
     * vservMidlet and builds a fresh configuration table for VservManager.
     */
    public void destroyApp(boolean b) {
     
        vservMidlet=this;
        //start the AdVserv
        if(isEndInstanceRunning){
            return;
        }
        // The flag is set before the ad request, so any later destroyApp call, for example a
        // second quit, returns early and requests no second end ad.
        isEndInstanceRunning=true;

        //configHashTable will store all the configurations
        configHashTable = new Hashtable();

        // These keys differ from the startApp table only in staticAdTemplate, which names the end
        // template here.
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");

        //create your VservManager object
        new VservManager(vservMidlet,configHashTable).showAtEnd();
     
    }

  
    /**
     * Dispatches every command from the options and debug forms, and the license command from the
     * license form. List.SELECT_COMMAND is ignored because no List uses this listener.
     */
    public void commandAction(Command c, Displayable s) {
       
        if (c != List.SELECT_COMMAND) {
                // Disconnect and quit share the teardown: the peer is disconnected (errors only
                // logged) and searching is cleared, so a later connect press can start a new
                // attempt.
                if(c==dis || c==quit){
                    System.out.println("disconnected pressed");
                    try{
                        if(peer!=null)
                            peer.disconnect();
                    }
                    catch(Exception e){
                        System.out.println("Exception in disconnected "+e.getMessage());
                        e.printStackTrace();
                    }
                    searching=false;

                    // After quit() returns, control still falls through to show the options form.
                    if(c==quit) quit();
                    thisDisplay.setCurrent(optionsForm);
                    return;
                }

                if(c==ok){

                    // With an empty nickname nothing is built or sent; only a console line is
                    // printed.
                    if(nickname.size()==0){
                    System.out.println("Please set your nickname");
                    }
                    else{
                        System.out.println("Hello " + nickname.getString());
                        System.out.println("I am going to send :"+
                                boxSend.getString());
                        // Sets both tags on a new ChatMessage before sending, because receivers
                        // build the display line from the nickname and text tags.
                        ChatMessage m = new ChatMessage();
                        m.setTagString(ChatMessage.chatMessage,
                                boxSend.getString());
                        m.setTagString(ChatMessage.nickName,
                                nickname.getString());
                        addStringToBox(nickname.getString()+" says:"+
                                boxSend.getString());
                                chatLine=nickname.getString()
                                +" says:"+boxSend.getString();
                                // The sent line goes into the ring as well, so when a neighbour
                                // relays our own message back, MessageArrived treats it as seen.
                                if(shomar==0){
                                    shomar=1;
                                }
                                if(shomar==1){
                                    beenhere1=chatLine;
                                }
                                if(shomar==2){
                                    beenhere2=chatLine;
                                }
                                if(shomar==3){
                                    beenhere3=chatLine;
                                }
                                if(shomar==4){
                                    beenhere4=chatLine;
                                }
                                if(shomar==5){
                                    beenhere5=chatLine;
                                }
                                if(shomar==6){
                                    beenhere6=chatLine;
                                }
                                if(shomar==7){
                                    beenhere7=chatLine;
                                }
                                if(shomar==8){
                                    beenhere8=chatLine;
                                }
                                if(shomar==9){
                                    beenhere9=chatLine;
                                }
                                if(shomar==10){
                                    beenhere10=chatLine;
                                }
                                // Advances the ring and wraps after slot 10. Example: after
                                // writing slot 10, shomar becomes 11 and then 1, so the eleventh
                                // line overwrites beenhere1.
                                shomar++;
                                if(shomar==11){
                                    shomar=1;
                                }
                        System.out.println("SENDING:");
                        m.printMessage();
                        // The flag is cleared right after the first send, so later messages keep
                        // the default base setting.
                        if(first){
                            m.setBase(true);
                            first=false;
                        }
                        // Sends to every connected peer. peer is created in constructorMainApp,
                        // which must have run before this.
                        peer.sendMessageToAll(m);
                    }
                }
                else if(c == connect){
                    // Connecting is only started while no search is flagged as running; the flag
                    // falls when a link comes or goes, or on disconnect.
                    if(!searching){
                        searching=true;
                        // The searching flag stays set until NetworkConnected or
                        // NetworkDisconnected clears it, or the user disconnects.
                        peer.connectTop2p(665);
                    }
                }
                else if(c==debugToggle){
                    // Switches between the debug and options forms on each press.
                    if(thisDisplay.getCurrent()==debugForm)
                        thisDisplay.setCurrent(optionsForm);
                    else
                        thisDisplay.setCurrent(debugForm);
                }
                else if (c == license){
                    // Shows the license form, or returns to the options form if it is already
                    // showing. The license form has this command, so the user can leave it.
                    if (thisDisplay.getCurrent()!=licenseForm)
                        thisDisplay.setCurrent(licenseForm);
                    else
                        thisDisplay.setCurrent(optionsForm);
                }

        }

  
    }

    /**
     * Disconnects the peer, logging any error, then goes through destroyApp, which requests the
     * end ad.
     */
    public void quit(){
        try{
            if(peer!=null)
                peer.disconnect();
        }
        catch(Exception e){
            System.out.println("Exception in disconnected "+e.getMessage());
            e.printStackTrace();
        }
        this.destroyApp(false);
    }
    public void completeInitialization(boolean isBTReady) {
        System.out.println("isBTReady is"+isBTReady);
    }

    /**
     * Appends a line to the received-messages box and keeps the text bounded. Once the combined
     * text passes 80 characters, only its last 60 are kept. Example: 70 existing characters plus
     * "\n" and a 14-character line give 85, so characters 25 to 84 remain. The result never
     * exceeds 80, which stays under the box's 100-character limit.
     */
    void addStringToBox(String s){
        try{
        String log = box.getString();
        log = log+"\n"+s;
        if(log.length() > 80)
            log = log.substring(log.length()-60,log.length());
        box.setString(log);
        }
        catch(Exception e){
            System.out.println("Exception in addString "+e.getMessage());

            e.printStackTrace();


        }
    }

    /**
     * Uses the same trim rule (over 80 keeps the last 60) for the peer debug box.
     */
    void addStringToPeerBox(String s){
        try{
        String log = peerBox.getString();
        log = log+"\n"+s;
        if(log.length() > 80)
            log = log.substring(log.length()-60,log.length());
        peerBox.setString(log);
        }
        catch(Exception e){
            System.out.println("Exception in addString "+e.getMessage());
            e.printStackTrace();


        }
    }

        /**
         * Uses the same trim rule for the server debug box.
         */
        void addStringToServerBox(String s){
        try{
        String log = serverBox.getString();
        log = log+"\n"+s;
        if(log.length() > 80)
            log = log.substring(log.length()-60,log.length());
        serverBox.setString(log);
        }
        catch(Exception e){
            System.out.println("Exception in addString "+e.getMessage());
            e.printStackTrace();


        }
    }

    /**
     * Uses the same trim rule for the client debug box.
     */
    void addStringToClientBox(String s){
        try{
        String log = clientBox.getString();
        log = log+"\n"+s;
        if(log.length() > 80)
            log = log.substring(log.length()-60,log.length());
        clientBox.setString(log);
        }
        catch(Exception e){
            System.out.println("Exception in addString "+e.getMessage());
            e.printStackTrace();


        }
    }


    public void informLoadError(String errorMsg) {
        System.out.println(errorMsg);
    }

    public void informSearchError(String errorMsg) {
        System.out.println(errorMsg);
    }

    /**
     * Handles a message delivered by the peer. If its nickname and text match none of the ten
     * stored lines, it shows the line, rebroadcasts the message to every peer and records the line
     * in the ring. Otherwise it does nothing.
     */
    public boolean MessageArrived(Message min,int handlerId) {

        System.out.println("IN BLUEMAT message arrived");
        min.printMessage();

                                // Ensures a valid slot index (1 to 10) before any write, for the
                                // case where a message arrives before anything was sent.
                                if(shomar==0){
                                    shomar=1;
                                }            
    boolean seen=false;
    // Builds the key in the same format the send path uses, so an echo of our own message matches
    // its slot. A repeat of the same nickname and text within the last ten recorded lines is also
    // treated as seen.
    chatLine=min.getTagString(ChatMessage.nickName)+" says:"+min.getTagString(ChatMessage.chatMessage);

    // skip messages already seen recently
    if(chatLine.equals(beenhere1)){
        seen=true;
    }
        if(chatLine.equals(beenhere2)){
        seen=true;
    }
            if(chatLine.equals(beenhere3)){
        seen=true;
    }
                if(chatLine.equals(beenhere4)){
        seen=true;
    }
                    if(chatLine.equals(beenhere5)){
        seen=true;
    }
                        if(chatLine.equals(beenhere6)){
        seen=true;
    }
                            if(chatLine.equals(beenhere7)){
        seen=true;
    }
                                if(chatLine.equals(beenhere8)){
        seen=true;
    }
                                    if(chatLine.equals(beenhere9)){
        seen=true;
    }
                    if(chatLine.equals(beenhere10)){
        seen=true;
    }
 


    
    // Only unseen lines are shown, forwarded and recorded, so each distinct line is relayed once
    // while it stays in the ring.
    if(seen==false){
        addStringToBox(min.getTagString(ChatMessage.nickName)+" says:"+min.getTagString(ChatMessage.chatMessage));
        // Rebroadcasts the received message object itself, with its tags as they arrived, so nodes
        // beyond this one receive it too.
        peer.sendMessageToAll(min);
                                    if(shomar==1){
                                    beenhere1=chatLine;
                                }
                                if(shomar==2){
                                    beenhere2=chatLine;
                                }
                                if(shomar==3){
                                    beenhere3=chatLine;
                                }
                                if(shomar==4){
                                    beenhere4=chatLine;
                                }
                                if(shomar==5){
                                    beenhere5=chatLine;
                                }
                                if(shomar==6){
                                    beenhere6=chatLine;
                                }
                                if(shomar==7){
                                    beenhere7=chatLine;
                                }
                                if(shomar==8){
                                    beenhere8=chatLine;
                                }
                                if(shomar==9){
                                    beenhere9=chatLine;
                                }
                                if(shomar==10){
                                    beenhere10=chatLine;
                                }
                                // Advances and wraps the ring the same way as the send path, so
                                // both paths share the one rotation.
                                shomar++;
                                        if(shomar==11){
                                    shomar=1;
                                }
     
                
    }
        // Returns false for every message, seen or not.
        return false;
    }

    /**
     * A new link ends the current search, brings up the options form and raises the peer count.
     */
    public void NetworkConnected(int handlerId) {
        searching = false;
        System.out.println("NetworkConnected called with handlerId:"+handlerId);
        Display.getDisplay(this).setCurrent(optionsForm);
        connectedNo++;
        connectedBox.setString(connectedNo+"");
    }

    /**
     * Clears searching so connect works again and lowers the peer count. The current screen stays
     * as it is.
     */
    public void NetworkDisconnected(int handlerId) {
        searching = false;
        System.out.println("NetworkDisconnected called with handlerId:"+handlerId);

        connectedNo--;
        connectedBox.setString(connectedNo+"");
    }
     /**
      * Log callbacks print to the console and append, with trimming, to the matching debug box.
      */
     public void logPeerArrived(String s){
     System.out.println(s);
     addStringToPeerBox(s);
     }
     
     public void logClientArrived(String s){
     System.out.println(s);
     addStringToClientBox(s);
     }

     public void logServerArrived(String s){
     System.out.println(s);
     addStringToServerBox(s);
     }

       /**
        * Forwards to pauseMainApp only after VservManager has set startMainApp; before that, a
        * pause does nothing.
        */
       public void pauseApp(){
        if(!VservManager.startMainApp){
            return;
        }
        pauseMainApp();
    }
    
    /**
     * Resets the connection state and builds the whole UI and the peer. The ring fields and shomar
     * are not reset here.
     */
    public void constructorMainApp(){
        al1=null;
    peer=null;
    searching = false;
    connectedNo=0;
    baseMessage = null;
    first = true;
    counter=0;

    System.out.println("CONSTRUCTOR has run...");
    thisDisplay = Display.getDisplay(this);
        optionsForm = new Form("HuNt");
        debugForm = new Form("HuNt DEBUG");
        licenseForm = new Form("HuNt License");




        nickname = new TextField("Type your Nickname:","",20,
                TextField.ANY);
        connectedBox = new TextField("connected peers #","0",5,TextField.ANY);
        // Display-only fields are made uneditable so users cannot type into status or log areas.
        connectedBox.setConstraints(TextField.UNEDITABLE);

            boxSend = new TextField("Message send:","",50,
                    TextField.ANY);

            // With a maximum size of 100, text trimmed by addStringToBox (never over 80) always
            // fits.
            box = new TextField("Messages recieved",
                        "messages got",100,
                        TextField.ANY);
            box.setConstraints(TextField.UNEDITABLE);

            clientBox = new TextField("client debug","",100,TextField.ANY);
            serverBox= new TextField("server debug","",100,TextField.ANY);
            peerBox= new TextField("peer debug","",100,TextField.ANY);
            clientBox.setConstraints(TextField.UNEDITABLE);
            serverBox.setConstraints(TextField.UNEDITABLE);
            peerBox.setConstraints(TextField.UNEDITABLE);
            box.setConstraints(TextField.UNEDITABLE);

            // All commands share type SCREEN and priority 1, so the device decides their order in
            // the menu.
            ok = new Command("send", Command.SCREEN, 1);
            dis = new Command("disconnect", Command.SCREEN, 1);
            connect = new Command("connect", Command.SCREEN, 1);
            debugToggle = new Command("debug/toggle",Command.SCREEN,1);
            quit = new Command("quit",Command.SCREEN,1);
            license = new Command("HuNt", Command.SCREEN, 1);

            optionsForm.append(connectedBox);
            optionsForm.append(nickname);
            optionsForm.append(boxSend);
            optionsForm.append(box);
            optionsForm.append("\n");
            
            
            String s = "LONG DISTANCE BLUETOOTH CHAT\n"+
        "Copyright (c) 7.16.2008Jane Roe jane.roe@mail.example (Adding long distances)\n"+
        "Special thanks To:John Doe - john.doe@mail.example\n"+

        "The Main programer";
            TextField field = new TextField("LICENSE",s,s.length(),TextField.ANY);
            field.setConstraints(TextField.UNEDITABLE);
            licenseForm.append(field);
            
            // The options form offers every command, so it is the hub the other screens return to.
            optionsForm.addCommand(ok);
            optionsForm.addCommand(dis);
            optionsForm.addCommand(connect);
            optionsForm.addCommand(debugToggle);
            optionsForm.addCommand(this.quit);
            optionsForm.addCommand(license);

            // The license form gets only the license command, which leads back to the options
            // form.
            licenseForm.addCommand(license);
            
            debugForm.append(peerBox);
            debugForm.append(clientBox);
            debugForm.append(serverBox);
            debugForm.addCommand(quit);
            debugForm.addCommand(dis);
            debugForm.addCommand(connect);
            debugForm.addCommand(debugToggle);
            debugForm.addCommand(license);
            

            
            // Both main forms use this MIDlet as their listener, and commandAction tells them
            // apart by the command alone.
            optionsForm.setCommandListener(this);
            debugForm.setCommandListener(this);
            // The app opens on the license form, and the user reaches the options form through the
            // license command.
            thisDisplay.setCurrent(licenseForm);
            licenseForm.setCommandListener(this);
            
            // The peer is built last and registers this MIDlet for log and message callbacks,
            // which land in the log* methods and
            // MessageArrived/NetworkConnected/NetworkDisconnected.
            peer = new BtPeer(new ChatMessage());
            peer.addLogListener(this);
            peer.addListener(this);


    }
    
           /**
            * On the first start it requests the start ad. Once VservManager sets startMainApp,
            * later starts call startMainApp instead.
            */
           protected void startApp()
    {
        if(VservManager.startMainApp){
            startMainApp();
            return;
        }
        // Keeps a second startApp call, such as a resume before the ad finishes, from requesting
        // the start ad again.
        if(isStartInstanceRunning){
            return;
        }
        //start the AdVserv
        isStartInstanceRunning=true;

        //configHashTable will store all the configurations
        configHashTable = new Hashtable();

                                                  configHashTable.put("showAds", "true");
                                                  configHashTable.put("viewMandatory", "true");
                                                  configHashTable.put("staticAdOnlyOnFailure", "false");
                                                  configHashTable.put("staticAdTemplate", "staticAd_start.txt");
                                                  configHashTable.put("staticAdPosition", "0");
                                                  configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                                                  configHashTable.put("zoneId", "YOUR_ZONE_ID");
                                                  configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");

                                                  // Requests the start ad with this MIDlet and the
                                                  // table above.
                                                  new VservManager(this,configHashTable).showAtStart();

         

    }


}

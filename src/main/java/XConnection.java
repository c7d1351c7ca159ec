import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that shows the game canvas and, when asked, a form for entering the player's name.
 * showScreen either switches to the canvas, or stops all sounds, remembers the requesting Actor
 * and shows the form. On OK, commandAction takes a non-empty name, stores it, advances that
 * actor's script, publishes the name to GameCanvas, resumes sound and the canvas, and switches
 * back.
 */
public class XConnection extends MIDlet implements CommandListener {

    /**
     * Static so other code can reach the one canvas; quit sets it to null.
     */
    public static GameCanvas screen;
    public Command okCommand;
    private static TextField nameField;
    public static String playerName = "";
    public Actor scriptOwner;

    public XConnection() {

        screen = new GameCanvas(this);
        showScreen(0, null);

    }

    public final void showScreen(int i, Actor actor)
    {
        // Any value other than 0 shows the name form.
        if(i == 0)//Show GameCanvas
        {
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        GameCanvas.stopAllSounds();
        scriptOwner = actor;
        Form nameForm = new Form("请输入名字");
        nameForm.setCommandListener(this);
        // The field holds at most 6 characters and starts with a default name.
        nameField = new TextField("名字", "艾亚", 6, TextField.ANY);
        okCommand = new Command("确定", Command.SCREEN, 1);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        Display.getDisplay(this).setCurrent(nameForm);
    }

    public void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        screen.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    public final void quit() {

        screen = null;
        notifyDestroyed();

    }

    public void commandAction(Command command, Displayable displayable) {

        if(command == okCommand){
            String tempName = nameField.getString();

            // An empty entry leaves the form on screen, waiting for another OK.
            if(tempName == null || tempName.equals(""))
                return;

            nameField = null;
            okCommand = null;

            playerName = tempName;

            // The actor saved by showScreen must still be set here; its script is stepped after
            // XConnection.playerName is updated and before GameCanvas receives the name.
            scriptOwner.stepScript();
            scriptOwner = null;
            GameCanvas.playerName = playerName;

            GameCanvas.resumeSound();

            screen.resumeFromPause();

            showScreen(0, null);
        }

    }

}

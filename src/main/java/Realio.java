import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas and shows it.
 */
public final class Realio extends MIDlet {
    private MainCanvas canvas = null;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this, 320, 240);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        // the canvas pauses a song itself in hideNotify
    }

    public void destroyApp(boolean unconditional) {
        if (GameOptions.exitUrl != null) {
            try {
                platformRequest(GameOptions.exitUrl);
            } catch (ConnectionNotFoundException e) {
                MathUtil.log("platformRequest: " + e);
            }
        }
        notifyDestroyed();
    }

    /** Shows the message, then comes back to the canvas. */
    public void alert(String message) {
        Display.getDisplay(this).setCurrent(new Alert(null, message, null, AlertType.ERROR), this.canvas);
    }
}

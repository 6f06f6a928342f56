/*
 * MIDlet that loads the text bundle and builds one Game on the display in its constructor, then
 * forwards start, pause and destroy to that Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BaseApp extends MIDlet {
  
    public Display   display;
    public Game      game;

    public BaseApp() {
        System.gc();
        // The bundle is loaded before Game is built; without this, the first getText would load it
        // lazily by the device locale.
        Localization.loadBundle("");
        display = Display.getDisplay(this);
        game = new Game(this, display);
    }

    public void startApp() throws MIDletStateChangeException {
        game.show();
    }

    public void pauseApp() {

        if (Game.inBackground == false) {
            game.pause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        game.destroy();

        game = null;
  
        System.gc();
    }

    public void WannaExitGame() {

        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {

        }

    }    
}

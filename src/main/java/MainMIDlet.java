/*
 * Shows a GameCanvas as the MIDlet's screen and calls its hideNotify on pause or destroy; exitApp
 * runs destroyApp, ignores its state-change exception, then tells the platform the MIDlet has
 * ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
  public MainMIDlet() {
  }

  GameCanvas screen = new GameCanvas(this);
  Display display = Display.getDisplay(this);

  protected void startApp() throws MIDletStateChangeException {
    display.setCurrent(screen);
  }
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    screen.hideNotify();
  }
  protected void pauseApp() {
    screen.hideNotify();
  }
  public void exitApp(){
    try {
        this.destroyApp(false);
    }
    catch (MIDletStateChangeException ex) {
    }
    notifyDestroyed();
    System.gc();
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas once and shows it
public final class GTS extends MIDlet {
    private GameView view = null;

    public GTS() {
    }

    protected final void startApp() {
        // startApp runs again after a pause, and then only shows the canvas again.
        if (this.view == null) {
            this.view = new GameView(this);
            Display.getDisplay(this).setCurrent(this.view);
            this.view.startThread();
        } else {
            Display.getDisplay(this).setCurrent(this.view);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    // GameView state 34 confirms "exit game"
    public final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}

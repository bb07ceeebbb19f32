package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameView;

public class Main
extends MIDlet {
    public static MIDlet  midlet; 
    public static GameCanvas core;
    public Displayable screen;
    public static GameView view;

    public Main() {
	midlet = this;
	core = new GameCanvas(this);
	view = new GameView(this, this.screen);
	Display.getDisplay(this).setCurrent(view);
    }

    public void startApp() throws MIDletStateChangeException {
	core.showNotify();
    }

    public void pauseApp() {
	core.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
	core = null;
	this.notifyDestroyed();
    }
}

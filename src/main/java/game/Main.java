/*
 * MIDlet entry point: the constructor stores itself and one GameCanvas in static fields and makes
 * the canvas current; after that, start and pause are forwarded to the canvas as show and hide
 * notifications.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Main
extends MIDlet {
    public static MIDlet  midlet; 
    public static GameCanvas core;
    public Displayable screen;

    public Main() {
	midlet = this;
	core = new GameCanvas(this);
	Display.getDisplay(this).setCurrent(core);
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

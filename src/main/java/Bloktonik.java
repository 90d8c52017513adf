import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It opens on the menu, and the canvas and the menu show their screens through
 * setCurrent.
 */
public final class Bloktonik extends MIDlet {

	public final void setCurrent(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	protected final void startApp() {
		setCurrent(new MenuScreen(this, null));
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}

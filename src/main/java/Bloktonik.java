import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It opens on the menu on its first start, and the canvas and the menu show their
 * screens through setCurrent.
 */
public final class Bloktonik extends MIDlet {

	public final void setCurrent(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	protected final void startApp() {
		// After a pause the screen that was showing stays.
		if (Display.getDisplay(this).getCurrent() == null)
			setCurrent(new MenuScreen(this, null));
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator with no display, with the JAD that README's start command
 * uses, and works its screens as the phone's keys do.
 */
final class Phone {
	static Bloktonik start() {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "Bloktonik.jad",
				"Bloktonik" });
		return (Bloktonik) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display(MIDlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits up to ten seconds for a screen of the given type to be shown. */
	static Displayable await(MIDlet midlet, Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable current = display(midlet).getCurrent();
			if (type.isInstance(current))
				return current;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown, but " + display(midlet).getCurrent());
	}

	/** Picks a menu entry, as the select key does. */
	static void select(MIDlet midlet, String entry) throws InterruptedException {
		MenuScreen menu = (MenuScreen) await(midlet, MenuScreen.class);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(entry)) {
				menu.setSelectedIndex(i, true);
				display(midlet).commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Presses the soft key of the shown screen's command with the given label. */
	static void press(MIDlet midlet, String label) {
		DisplayAccess display = display(midlet);
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			CommandUI command = (CommandUI) commands.elementAt(i);
			if (command.getCommand().getLabel().equals(label)) {
				display.commandAction(command.getCommand(), display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + display.getCurrent());
	}
}

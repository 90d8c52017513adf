import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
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
		return start("Bloktonik.jad");
	}

	/** Starts with Bloktonik.jad's settings but the given Server, or none when it is null. */
	static Bloktonik startWithServer(String server) throws IOException {
		File jad = File.createTempFile("Bloktonik", ".jad");
		jad.deleteOnExit();
		BufferedReader in = new BufferedReader(new FileReader("Bloktonik.jad"));
		PrintWriter out = new PrintWriter(new FileWriter(jad));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.startsWith("Server:"))
				out.println(line);
		}
		if (server != null)
			out.println("Server: " + server);
		in.close();
		out.close();
		return start(jad.getPath());
	}

	private static Bloktonik start(String jad) {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "Bloktonik" });
		return (Bloktonik) MIDletBridge.getCurrentMIDlet();
	}

	/** Shows a new game whose first ball waits on the top launch spot, which a ball below blocks. */
	static BlockCanvas showEndingGame(Bloktonik midlet) throws InterruptedException {
		await(midlet, MenuScreen.class);
		BlockCanvas canvas = new BlockCanvas(midlet);
		place(canvas, 81, 52);
		midlet.setCurrent(canvas);
		return canvas;
	}

	/** Lays a ball on the board, in the list of all placed balls. */
	static void place(BlockCanvas canvas, int x, int y) {
		canvas.arrBallX[canvas.count] = x;
		canvas.arrBallY[canvas.count] = y;
		canvas.count++;
	}

	/** Waits up to ten seconds for a form to hold an item whose text starts so. */
	static void awaitText(Form form, String start) throws InterruptedException {
		String texts = "";
		for (int wait = 0; wait < 200; wait++) {
			texts = "";
			for (int i = 0; i < form.size(); i++) {
				String text = ((StringItem) form.get(i)).getText();
				if (text.startsWith(start))
					return;
				texts += "[" + text + "]";
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no \"" + start + "\" in " + texts);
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

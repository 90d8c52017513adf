import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The menu. "Continue" is offered only when the game that opened the menu is handed in.
 */
public final class MenuScreen extends List implements CommandListener {
	private final Bloktonik midlet;
	private final BlockCanvas canvas;

	public MenuScreen(Bloktonik midlet, BlockCanvas canvas) {
		super("Bloktonik", List.IMPLICIT);
		this.midlet = midlet;
		this.canvas = canvas;
		if (canvas != null)
			append("Continue", null);
		append("New Game", null);
		append("High Scores", null);
		append("My Account", null);
		append("Exit", null);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable s) {
		// The Back command of the high scores form returns here.
		if (s != this) {
			midlet.setCurrent(this);
			return;
		}
		String entry = getString(getSelectedIndex());
		if (entry.equals("Continue")) {
			midlet.setCurrent(canvas);
		} else if (entry.equals("New Game")) {
			midlet.setCurrent(new BlockCanvas(midlet));
		} else if (entry.equals("High Scores")) {
			AsyncScoreForm asf = new AsyncScoreForm();
			asf.addCommand(new Command("Back", Command.BACK, 1));
			asf.setCommandListener(this);
			// The same game id that BlockCanvas uploads under.
			asf.startDownload(midlet.getAppProperty("Server"), "YOUR_GAME_ID");
			midlet.setCurrent(asf);
		} else if (entry.equals("My Account")) {
			new ScoreForm().openInBrowser(midlet);
		} else {
			midlet.notifyDestroyed();
		}
	}
}

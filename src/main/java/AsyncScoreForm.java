/*
 * Runs score uploads and downloads on a background thread, then shows the outcome on this form.
 * Each start method stores the server, game id and mode in fields and starts a new thread. That
 * thread's run method reads the fields and calls the inherited blocking upload or download. It
 * then replaces the form contents with the server's message or a dot-padded table of names and
 * scores; a failure is appended as text instead.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

public final class AsyncScoreForm extends ScoreForm implements Runnable {
	private String server;
	private int score;
	private boolean uploading;

	/**
	 * The fields must be set before start, because run reads them on the new thread.
	 */
	public final void startDownload(String aServer, String aGameId) {
		this.server = aServer;
		gameId = aGameId;
		this.uploading = false;
		new Thread(this).start();
	}

	public final void startUpload(String aServer, String aGameId, int aScore) {
		this.server = aServer;
		this.gameId = aGameId;
		this.score = aScore;
		this.uploading = true;
		new Thread(this).start();
	}

	public final void run() {
		if (this.uploading) {
			try {
				upload(this.server, this.gameId, this.score);

				// Clears the form only after success; on failure the error text is appended to
				// whatever is already shown.
				deleteAll();

				if ((this.resultTitle != null) && (this.resultTitle.length() > 0))
					setTitle(this.resultTitle);
				if ((this.resultMessage != null) && (this.resultMessage.length() > 0))
					append(this.resultMessage);
				else
					append("Score was uploaded.");
			} catch (Exception e) {
				append("Upload score failed." + '\n' + e);
			}
		} else {
			Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

			int maxCharWidth = font.charWidth(' ');
			if (maxCharWidth <= 0)
				maxCharWidth = 5;

			// Width in monospace columns minus a margin, floored at 15: a 240-pixel form with
			// 8-pixel spaces gives 240/8-4 = 26.
			int maximumChars = getWidth() / maxCharWidth - 4;
			if (maximumChars < 15)
				maximumChars = 15;

			// Leaves ten columns for rank, dots and score, so 26 columns allow names up to 16
			// chars.
			int nameMaxLen = maximumChars - 10;
			if (nameMaxLen < 5)
				nameMaxLen = 5;
			try {
				download(this.server, this.gameId);

				deleteAll();

				StringBuffer sb = new StringBuffer(50);
				for (int index = 0; index < this.scoreNames.length; ++index) {
					String name = this.scoreNames[index];
					String score = Integer.toString(this.scoreValues[index]);
					if (name.length() > nameMaxLen) {
						name = name.substring(0, nameMaxLen);
					}
					sb.setLength(0);
					sb.append(index + 1).append(") ").append(name);
					// Pads with dots until the row reaches maximumChars: for "1) Alice" (8 chars)
					// and score 1200 (4 chars), times runs from 12 to 25, giving 14 dots and 26
					// chars. Rows already that long get no dots.
					for (int times = sb.length() + score.length(); times < maximumChars; ++times) {
						sb.append('.');
					}
					sb.append(score).append('\n');
					StringItem item = new StringItem(null, sb.toString());
					item.setFont(font);
					append(item);
				}
			} catch (Exception e) {
				append("Download score failed." + '\n' + e);
			}
		}
	}
}

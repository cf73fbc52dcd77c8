/*
 * The MIDlet that creates a single ReadPlay canvas, shows it, and hands control to ReadPlay.start
 * on the event thread once the splash has been painted. It also shows a text box for the search
 * string and passes the result back to ReadPlay.gofind. As player listener it moves on to the next
 * sound when playback ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener, PlayerListener, Runnable {
	ReadPlay play = null;
	TextBox box = null;
	Command ok = new Command("OK", Command.OK, 1);

	public void startApp() {
		// startApp runs again after a pause; the guard keeps the existing ReadPlay.
		if (play != null) return;
		play = new ReadPlay(this);
		Display.getDisplay(this).setCurrent(play);
		// callSerially runs run() after the pending paint, so the splash shows before start.
		Display.getDisplay(this).callSerially(this);
	}

	public void run() {
		play.serviceRepaints(); //the splash first
		play.start();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	void find() {
		box = new TextBox("", play.findtext, 64, TextField.ANY);
		box.addCommand(ok);
		box.setCommandListener(this);
		Display.getDisplay(this).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		// The box's only command is OK, so every command here means the search text is done.
		play.findtext = box.getString();
		box = null;
		Display.getDisplay(this).setCurrent(play);
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				play.gofind(); //on the event thread, as keys are
			}
		});
	}

	public void playerUpdate(Player p, String event, Object data) {
		// Only the current player, and only once it has left STARTED, moves on; events from a
		// replaced player are ignored.
		if (PlayerListener.END_OF_MEDIA.equals(event) && p.getState() != Player.STARTED && p == play.player)
			play.nextsound(true);
	}
}

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet through MicroEmulator's Headless, as the phone does, on a drive folder of its own. */
class Phone {
	static final int LEFT = -1, RIGHT = -4, FIRE = -26, DOWN = -60, UP = -59, END = -12;
	static File drives;

	static ReadPlay start(String device) throws Exception {
		// A fresh temporary folder on every start keeps files of an earlier test from showing.
		drives = Files.createTempDirectory("phone").toFile();
		new File(drives, "a").mkdirs();
		// This is set before booting, because the File stub reads the property on every call.
		System.setProperty("readplay.drives", drives.getPath());
		return boot(device);
	}

	static ReadPlay boot(String device) throws Exception {
		Headless.main(new String[] {"--device", "device/" + device + ".xml", "--usesystemclassloader", "Main"});
		// Waits up to 100 × 100 ms, about 10 s, for Main to hold a started ReadPlay.
		for (int i = 0; i < 100; ++i) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Main && ((Main) m).play != null && ((Main) m).play.bstart) return ((Main) m).play;
			Thread.sleep(100);
		}
		throw new IllegalStateException("the MIDlet did not start");
	}

	static File file(String phonepath) {
		// "a:/Books/x" maps to <drives>/a/Books/x, the layout the File stub reads.
		return new File(drives, phonepath.replace(":", ""));
	}

	static File write(String phonepath, byte[] data) throws Exception {
		File f = file(phonepath);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/* runs r on the phone's event thread, as the phone runs keys and timers, and waits for it */
	static void on(ReadPlay p, Runnable r) {
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(p.main).callSerially(() -> {
			try { r.run(); } catch (Throwable t) { thrown[0] = t; }
			synchronized (done) { done[0] = true; done.notify(); }
		});
		synchronized (done) {
			while (!done[0]) try { done.wait(); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Rethrown on the test thread, so an error on the event thread fails the test.
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	/* keys as the phone sends them, each past the reader's key delay */
	static void keys(ReadPlay p, int... codes) {
		for (int c : codes) on(p, () -> {
			p.timelastkey = 0;
			p.keyPressed(c);
			p.keyReleased(c);
		});
	}

	/* the main menu's item n, then, where given, item k of the menu it opens */
	static void menu(ReadPlay p, int n, int k) {
		keys(p, RIGHT);
		p.menupos = n;
		keys(p, FIRE);
		if (k == 0) return;
		p.menupos = k;
		keys(p, FIRE);
	}

	/* opens a:/ in the file list and walks the path down to its last name */
	static void open(ReadPlay p, String path) {
		menu(p, 1, 0);
		for (int i = 0; i < 9 && (p.menunum != 0 || !p.path.equals("a:/")); ++i) { //bounded: a broken job fails, not hangs
			p.menupos = 1;
			keys(p, FIRE);
		}
		for (String name : path.split("/")) {
			p.menupos = 1;
			// Item i + 1 shows fileidx[i]. A name that is not found leaves item 1 to be pressed.
			for (int i = 1; i <= p.fileidx[0]; ++i)
				if (p.filelist[p.fileidx[i] & ReadPlay.f3ff].equals(name)) p.menupos = i + 1;
			keys(p, FIRE);
		}
	}

	/* the page as paint() shows it: the reader keeps the next page ready in its screen */
	static int[] shown(ReadPlay p) {
		on(p, () -> {
			p.repaint();
			p.serviceRepaints();
		});
		// A copy, so later paints cannot change what the caller compares.
		return p.screen.clone();
	}

	/* how much of the text the shown page holds */
	static int page(ReadPlay p) {
		shown(p);
		// Read after the paint, so both positions belong to the page just shown.
		return p.textnextpos - p.textpos;
	}

	static int count(int[] screen, int color) {
		int n = 0;
		for (int i = 0; i < screen.length; ++i) if (screen[i] == color) ++n;
		return n;
	}
}

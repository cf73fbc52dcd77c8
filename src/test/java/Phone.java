import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet through MicroEmulator's Headless, as the phone does, on a drive folder of its own. */
class Phone {
	static File drives;

	static ReadPlay start(String device) throws Exception {
		drives = Files.createTempDirectory("phone").toFile();
		new File(drives, "a").mkdirs();
		System.setProperty("readplay.drives", drives.getPath());
		return boot(device);
	}

	static ReadPlay boot(String device) throws Exception {
		Headless.main(new String[] {"--device", "device/" + device + ".xml", "--usesystemclassloader", "Main"});
		for (int i = 0; i < 100; ++i) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Main && ((Main) m).play != null && ((Main) m).play.bstart) return ((Main) m).play;
			Thread.sleep(100);
		}
		throw new IllegalStateException("the MIDlet did not start");
	}

	static File file(String phonepath) {
		return new File(drives, phonepath.replace(":", ""));
	}

	/* a key as the phone sends it: pressed, then released, past the reader's key delay */
	static void key(ReadPlay p, int code) throws Exception {
		Thread.sleep(ReadPlay.keydelay + 20);
		p.keyPressed(code);
		p.keyReleased(code);
	}
}

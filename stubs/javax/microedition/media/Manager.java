/*
 * Stand-in for the phone's media player (JSR-135 javax.microedition.media.Manager).
 * It shadows MicroEmulator's own Manager (the project's classes come first on the
 * class path), which knows no file:/// locator and no audio/x-mid; and this machine
 * has no sound device. It reads a file of the phone's drives (through the drive
 * folders of com.siemens.mp.io.File) or a stream, knows MIDI and WAV by their bytes,
 * and gives a SilentPlayer that plays them without sound for their real length.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.siemens.mp.io.File;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		String name = locator.startsWith("file:///") ? locator.substring(8) : locator;
		if (File.exists(name) < 0) throw new IOException("no file: " + name);
		File f = new File();
		int h = f.open(name);
		byte[] b = new byte[f.length(h)];
		f.read(h, b, 0, b.length);
		f.close(h);
		return new SilentPlayer(name, b);
	}

	/**
	 * type only names the player here, while JSR-135 chooses the player by it.
	 */
	public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return new SilentPlayer("stream " + type, out.toByteArray());
	}
}

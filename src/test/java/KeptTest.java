import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/* A new start reads the settings file that the last one left: the file it read reopens at its place. */
public class KeptTest {
	@Test
	public void lastFileReopensAtItsPlace() throws Exception {
		File dir = Files.createTempDirectory("phone").toFile();
		// The phone's drives are mapped onto the temp folder.
		System.setProperty("readplay.drives", dir.getPath());
		byte[] name = "A:/BOOKS/T.TXT\0".getBytes(), b = new byte[ReadPlay.paramlength + 22 + name.length];
		// Default settings come from the bundled Read.idx.
		ReadPlay.class.getResourceAsStream("/Read.idx").read(b, 0, ReadPlay.paramlength);
		b[1] = (byte) (ReadPlay.paramlength + 22 + name.length); //the sound name would follow
		b[4] = (byte) ReadPlay.paramlength; //the record of the last file
		b[7] |= 4 | 16; //justify, big font
		b[72] = (byte) name.length;
		// Little-endian: 44 + 1 × 256 = 300.
		b[76] = 44; b[77] = 1; //its place: 300
		System.arraycopy(name, 0, b, 94, name.length);
		// The folders on disk are lowercase, while the record names A:/BOOKS/T.TXT.
		new File(dir, "a/Books").mkdirs();
		Files.write(new File(dir, "a/ReadPlay.idx").toPath(), b);
		Files.write(new File(dir, "a/Books/t.txt").toPath(), new byte[1000]);
		ReadPlay p = Phone.boot("cx65");
		assertTrue(p.fshirina && p.fbigfont);
		assertEquals("T.TXT", p.filename);
		assertEquals(1000, p.textend);
		assertEquals(300, p.textpos);
	}
}

/*
 * Reads an entry of a real zip, then opens a text file named fake.zip, which must not open as a
 * zip. Two reboots then check that the zip's entry is reopened, and that no file is reopened once
 * real.zip holds plain text.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/* A file named .zip that is no zip is not entered, and a start does not reopen one as a zip. */
public class NoZipTest {
	@Test
	public void noZipIsNotEntered() throws Exception {
		ReadPlay p = Phone.start("cx65");
		byte[] in = "A text in a real zip.\r\n".getBytes(), no = "A text with a zip's name.\r\n".getBytes();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("in.txt"));
		z.write(in);
		z.close();
		Phone.write("a:/Books/real.zip", b.toByteArray());
		Phone.write("a:/Books/fake.zip", no);
		Phone.open(p, "Books/real.zip");
		// Item 2 of a zip's list is its first entry, in.txt.
		p.menupos = 2;
		Phone.keys(p, Phone.FIRE);
		Phone.open(p, "Books/fake.zip");
		// 0 is the file list; a zip's entry list gives -1.
		assertEquals(0, p.menunum);
		assertEquals("fake.zip", p.filelist[p.fileidx[p.menupos - 1] & 0x3fff]);
		Phone.shown(p);
		p.exit();
		p = Phone.boot("cx65");
		// The reader keeps the path in capitals.
		assertEquals("REAL.ZIP", p.filename);
		assertEquals(new String(in), new String(p.text, 0, p.textend));
		p.exit();
		Phone.write("a:/Books/real.zip", no);
		p = Phone.boot("cx65");
		assertNull(p.filename);
		Phone.shown(p);
	}
}

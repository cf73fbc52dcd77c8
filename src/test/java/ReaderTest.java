/*
 * Writes to the a: drive, once, a book of 3000 paragraphs, a Cyrillic text in a subfolder, an .idx
 * file and a zip. One MIDlet then goes through paging, fonts, codepages, colour, page turning, the
 * file list, zip entries, bookmarks, search, status, slideshow and timers. Each test starts from
 * the file, menus and settings the test before left behind. So the order of the names matters: i_,
 * ij_ and j_ run in that order because '_' sorts before 'j'.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The reader's jobs on the CX65, one MIDlet for the whole class, in the order of the names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {
	static ReadPlay p;
	/**
	 * big is all of big.txt; stored and deflated hold the zip entries' contents, against which the
	 * loaded text is compared byte for byte.
	 */
	static byte[] big, stored = "Stored text in the zip.\r\n".getBytes(), deflated;
	/**
	 * 61 bytes long; g_ checks that unpacking still writes the entry under this full name.
	 */
	static String longname = "dir/deflated text, its name longer than the 43 bytes kept.txt";

	@BeforeClass
	public static void phone() throws Exception {
		p = Phone.start("cx65");
		StringBuilder s = new StringBuilder();
		// Each paragraph carries its own number, so "Paragraph 2345." occurs once and "Paragraph
		// 9999." never, as h_ needs. The text is ASCII, so its bytes match its chars.
		for (int i = 0; i < 3000; ++i) s.append("Paragraph " + i + ". Extraordinarily long words. To be read\r\non a small screen, page after page.\r\n\r\n");
		Phone.write("a:/Books/big.txt", big = s.toString().getBytes());
		Phone.write("a:/Books/Sub/ru.txt", "Текст в кодировке 1251.\r\n".getBytes("windows-1251"));
		// f_ checks that .idx files are kept out of the list.
		Phone.write("a:/Books/x.idx", new byte[1]);
		deflated = s.substring(0, 20000).getBytes();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		ZipEntry e = new ZipEntry("stored.txt");
		CRC32 crc = new CRC32();
		crc.update(stored);
		// ZipOutputStream throws unless a STORED entry has its size and CRC before putNextEntry.
		e.setMethod(ZipEntry.STORED);
		e.setSize(stored.length);
		e.setCrc(crc.getValue());
		// Both entries thus carry an extra field in their local headers, ahead of their data.
		e.setExtra(new byte[] {0x55, 0x54, 1, 0, 1}); //an extra field, as the common zip tool writes
		z.putNextEntry(e);
		z.write(stored);
		// A folder entry, so the zip holds the three entries that g_ expects in zipidx[0].
		z.putNextEntry(new ZipEntry("dir/"));
		e = new ZipEntry(longname);
		e.setExtra(new byte[] {0x55, 0x54, 1, 0, 1});
		z.putNextEntry(e);
		z.write(deflated);
		z.close();
		Phone.write("a:/Books/pack.zip", b.toByteArray());
	}

	static byte[] text() {
		return Arrays.copyOf(p.text, p.textend);
	}

	@Test
	public void a_pageDownAndBack() {
		Phone.open(p, "Books/big.txt");
		assertArrayEquals(big, text());
		int first = p.textpos;
		Phone.keys(p, '8');
		int second = p.textpos;
		// page[1] records where the second page starts.
		assertTrue(second > first && second == p.page[1]);
		// DOWN and '8' each go a page on, while '2' and UP each go a page back. Two pages on and
		// two back end at second, and one more '2' ends at first.
		Phone.keys(p, Phone.DOWN, '8');
		Phone.keys(p, '2', Phone.UP);
		assertEquals(second, p.textpos);
		Phone.keys(p, '2');
		assertEquals(first, p.textpos);
	}

	@Test
	public void b_fontsAndBigFont() {
		int page = Phone.page(p);
		// Menu 4 item 4 sets a 7-pixel font. Item 1 toggles the big font, in which a and A share a
		// glyph. Item 3 then '1','1' bring back the 8-pixel font, which must hold as much text per
		// page as before.
		Phone.menu(p, 4, 4);
		assertEquals(7, p.fonsizey);
		Phone.menu(p, 4, 1);
		assertTrue(p.fbigfont);
		assertEquals(p.getsym['A'], p.getsym['a']);
		Phone.menu(p, 4, 1);
		Phone.menu(p, 4, 3);
		Phone.keys(p, '1', '1');
		assertEquals(8, p.fonsizey);
		assertEquals(page, Phone.page(p));
	}

	@Test
	public void c_codepagesAndLayout() {
		Phone.open(p, "Books/Sub/ru.txt");
		Phone.menu(p, 3, 3);
		Phone.keys(p, '1', '1');
		// getsym maps a text byte to a glyph; the letter Т sits at a different byte in each
		// codepage, and each must map to glyph 0xb2.
		assertEquals(0xb2, p.getsym[0xd2] & 0xff); //Т in 1251
		Phone.menu(p, 3, 5);
		Phone.keys(p, '1', '1');
		assertEquals(0xb2, p.getsym[0xc2] & 0xff); //Т in ISO 8859-5
		Phone.menu(p, 3, 4);
		Phone.keys(p, '1', '1');
		assertEquals(0xb2, p.getsym[0x92] & 0xff); //Т in 866
		Phone.open(p, "Books/big.txt");
		int[] page = Phone.shown(p);
		for (int item = 6; item <= 10; ++item) { //joined lines, hyphens, justify, indent, spacing
			Phone.menu(p, 3, item);
			Phone.keys(p, '1', '1');
			// page is replaced by each new screen, so every item is compared with the page left by
			// the item before it.
			assertFalse("item " + item, Arrays.equals(page, page = Phone.shown(p)));
		}
	}

	@Test
	public void d_colourTypedAsRedGreenBlue() {
		Phone.menu(p, 3, 1);
		// 255, 0 and 128, each ended by FIRE, give red ff, green 00 and blue 80, together
		// 0xff0080.
		Phone.keys(p, '2', '5', '5', Phone.FIRE, '0', Phone.FIRE, '1', '2', '8', Phone.FIRE, Phone.LEFT);
		assertEquals(0xff0080, p.foncolor);
		Phone.keys(p, '1', '1');
		int n = Phone.count(Phone.shown(p), 0xff0080);
		assertTrue(n + " " + p.textpos + " " + p.fmenu + " " + p.fyesno + " " + p.fmessage, n > 500);
	}

	@Test
	public void e_endKeyTurnsThePage() {
		int[] up = Phone.shown(p);
		Phone.keys(p, Phone.END);
		int[] turned = Phone.shown(p);
		// END turns the page half a circle, so pixel i moves to length-1-i; every seventh pixel is
		// checked, and a second END restores the screen.
		for (int i = 0; i < up.length; i += 7) assertEquals(up[i], turned[up.length - 1 - i]);
		Phone.keys(p, Phone.END);
		assertArrayEquals(up, Phone.shown(p));
	}

	@Test
	public void f_fileListFoldersDrivesAndIdx() {
		Phone.open(p, "Books");
		assertEquals("a:/Books/", p.path);
		// fileidx[0] counts the items; each later entry holds a filelist index in its low 14 bits
		// and flags such as fdir above them.
		assertEquals("Sub", p.filelist[p.fileidx[1] & 0x3fff]);
		assertTrue((p.fileidx[1] & ReadPlay.fdir) != 0);
		for (int i = 1; i <= p.fileidx[0]; ++i) assertFalse(p.filelist[p.fileidx[i] & 0x3fff].endsWith(".idx"));
		// Item 1 goes a folder up. With fhidden set, going up from a:/ reaches the drive list,
		// whose fourth name is 4:, and item 2 there opens a:/.
		p.menupos = 1;
		Phone.keys(p, Phone.FIRE);
		assertEquals("a:/", p.path);
		p.fhidden = true;
		p.menupos = 1;
		Phone.keys(p, Phone.FIRE);
		assertEquals("", p.path);
		assertEquals("4:", p.filelist[3]);
		p.menupos = 2;
		Phone.keys(p, Phone.FIRE);
		assertEquals("a:/", p.path);
		p.fhidden = false;
		Phone.keys(p, '1', '1');
	}

	@Test
	public void g_zipEntriesUnpackAndDelete() throws Exception {
		Phone.open(p, "Books/pack.zip");
		assertEquals(-1, p.menunum);
		assertEquals(3, p.zipidx[0]);
		p.menupos = 2;
		Phone.keys(p, Phone.FIRE);
		assertArrayEquals(stored, text());
		Phone.menu(p, 1, 0);
		// Item 4 is the long-named deflated entry; item 3 is dir/.
		p.menupos = 4;
		Phone.keys(p, Phone.FIRE);
		assertArrayEquals(deflated, text());
		Phone.open(p, "Books");
		// Item n of the file list stands for fileidx[n-1], since item 1 is the way up and
		// fileidx[0] is the count.
		for (p.menupos = 1; !p.filelist[p.fileidx[p.menupos - 1] & 0x3fff].equals("pack.zip"); ) ++p.menupos;
		// '9' then LEFT on pack.zip unpacks it into a folder named pack beside it.
		Phone.keys(p, '9', Phone.LEFT);
		assertArrayEquals(stored, java.nio.file.Files.readAllBytes(Phone.file("a:/Books/pack/stored.txt").toPath()));
		assertArrayEquals(deflated, java.nio.file.Files.readAllBytes(Phone.file("a:/Books/pack/" + longname).toPath()));
		Phone.open(p, "Books/pack");
		p.menupos = 3;
		Phone.keys(p, '#', Phone.LEFT);
		assertFalse(Phone.file("a:/Books/pack/stored.txt").exists());
		Phone.keys(p, '1', '1');
	}

	@Test
	public void h_bookmarksPagesAndFind() {
		Phone.open(p, "Books/big.txt");
		Phone.keys(p, '8', '8');
		int mark = p.textpos;
		Phone.menu(p, 2, 4);
		// Menu 2 item 4 keeps the bookmark in page[pagemax + 2].
		assertEquals(mark, p.page[ReadPlay.pagemax + 2]);
		Phone.keys(p, '8');
		Phone.menu(p, 2, 0);
		p.menupos = 4;
		Phone.keys(p, Phone.LEFT);
		assertEquals(mark, p.textpos);
		Phone.menu(p, 2, 1);
		Phone.keys(p, '1', '0', '0', Phone.FIRE);
		// Pages count in 128-byte steps: page 100 is byte 100 << 7 = 12800.
		assertEquals(100 << 7, p.textpos);
		p.findtext = "Paragraph 2345.";
		Phone.on(p, p::gofind);
		assertEquals(new String(big).indexOf("Paragraph 2345."), p.textpos);
		int[] page = Phone.shown(p);
		Phone.on(p, p.main::find);
		p.main.box.setString("Paragraph 9999.");
		// The two empty on() calls that follow let the paint that find queued run first.
		p.main.commandAction(p.main.ok, p.main.box); //on the host's window thread
		Phone.on(p, () -> {});
		Phone.on(p, () -> {}); //what find asked to paint is painted
		int n = 0;
		for (int i = 0; i < page.length; ++i) if (p.screen[i] != page[i]) ++n;
		assertTrue(n + " pixels", n > 0 && n < page.length / 8); //"not found" over the page it was asked on
	}

	@Test
	public void i_statusLockAndSlideshow() {
		Phone.keys(p, '5');
		assertTrue(p.fstat);
		// The status text sits in sign at an offset taken from fonidx. It shows the position and
		// the length, both in 128-byte pages.
		String page = new String(p.sign, p.fonidx[p.fonidx[ReadPlay.fonmax + 2] + 3], 17);
		assertTrue(page, page.contains((p.textpos >> 7) + "/" + (p.textend >> 7)));
		Phone.keys(p, '#', '8');
		assertTrue(p.flock && p.fstat);
		Phone.keys(p, '#', '4');
		assertTrue(p.fslideshow && !p.fstat);
		assertEquals(p.slideshow3, p.slideshow);
		int pos = p.textpos;
		// timeslide = 0 makes the next slide due at once; the empty on() waits for the page turn
		// the timer queued.
		p.timeslide = 0;
		p.timerslide.run(); //off the event thread, as the timer runs it
		Phone.on(p, () -> {});
		assertTrue(p.textpos > pos);
		Phone.keys(p, '5');
		assertFalse(p.fslideshow);
		Phone.keys(p, '5');
	}

	@Test
	public void ij_resetAllBookmarks() throws Exception {
		Phone.open(p, "Books/Sub/ru.txt");
		Phone.open(p, "Books/big.txt");
		assertTrue(settings().contains("A:/BOOKS/SUB/RU.TXT"));
		Phone.menu(p, 7, 6);
		// Menu 7 item 6, confirmed with LEFT, must drop ru.txt from the settings file.
		Phone.keys(p, Phone.LEFT);
		assertFalse(settings().contains("RU.TXT"));
	}

	static String settings() throws Exception {
		// ISO-8859-1 maps each byte to one char, so offsets in the string match offsets in the
		// file.
		return new String(java.nio.file.Files.readAllBytes(Phone.file("a:/ReadPlay.idx").toPath()), "ISO-8859-1");
	}

	@Test
	public void j_timers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said));
		p.light = 1;
		p.eyeguard = 1;
		p.autosave = 1;
		long saved = Phone.file("a:/ReadPlay.idx").lastModified();
		// Over a second passes, so the autosave yields a later modification time even where file
		// times have one-second resolution.
		Thread.sleep(1100);
		// With light, eyeguard and autosave all at 1, a single minute tick turns the light off and
		// on, vibrates and saves; the stubs print each action.
		Phone.on(p, p.timerminute::run);
		Phone.keys(p, '7');
		System.setOut(out);
		assertTrue(said.toString(), said.toString().contains("Light: off") && said.toString().contains("Light: on"));
		assertTrue(said.toString().contains("Vibrator: vibrate"));
		assertTrue(Phone.file("a:/ReadPlay.idx").lastModified() > saved);
		p.autoexit = 10;
		// Ten ticks reach autoexit. The reader then exits, leaving screen null, and saves 10 at
		// byte 23 and the colour in the three bytes from byte 10.
		for (int i = 0; i < 10; ++i) Phone.on(p, p.timerminute::run);
		assertNull(p.screen);
		byte[] b = settings().getBytes("ISO-8859-1");
		assertEquals(10, b[23]);
		assertEquals(p.foncolor, p.getint3b(b, 10));
		assertTrue(settings().contains("A:/BOOKS/BIG.TXT"));
	}
}

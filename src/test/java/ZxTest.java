/*
 * Drives the ZX Spectrum emulator inside ReadPlay: the demo and its views, a 128K reset, defined
 * keys, snapshot slots, the file list and a zip. Z80 programs then run from .sna images built
 * here, to check flags, interrupts, snapshot formats and 128K paging. The tests share one MIDlet,
 * and demo() restores the 48K machine wherever a test needs it.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/* ZX Spectrum: the jobs through ReadPlay as Main starts it, then the rules they rest on */
public class ZxTest {
	static ReadPlay p;
	/**
	 * (60, 44) lies in character column 7, row 5, whose attribute byte is 0x5800 + 5*32 + 7 =
	 * 0x58a7, the byte the slot tests clear.
	 */
	static final int red = 0xcd0000;	//the demo's red block holds ZX pixel (60, 44)

	@BeforeClass
	public static void start() throws Exception {p = Phone.start("cx65");}

	/**
	 * Sets menu and item directly and calls menuaction; the sleeps give the emulator and event
	 * threads time to act.
	 */
	static void act(int menu, int pos) throws Exception {
		if (p.fzx) p.keyPressed(ReadPlay.K_SOFT_RIGHT);
		Thread.sleep(50);
		p.menunum = menu;
		p.menupos = pos;
		p.menuaction();
		Thread.sleep(200);
	}

	static void zx(int key) throws Exception {
		p.keyPressed(key);
		Thread.sleep(150);
		p.keyReleased(key);
		Thread.sleep(150);
	}

	static int at(int x, int y) {	//ZX pixel in the 1:1 view
		p.z80.zxpaint(null);
		// The 1:1 view lies sideways: ZX x becomes the screen row and ZX y counts from the right
		// edge, both less the view's start (minx, miny in 8-pixel steps). With both 0, (60, 44) is
		// screen[60*width + width-45].
		return p.screen[(x - p.minx * 8) * p.width + p.width - 1 - y + p.miny * 8];
	}

	static void demo() throws Exception {
		// A 128K machine, a 128K image or no memory means the 48K ROM is loaded again.
		if (p.fz128 || p.z80.zx != null || p.z80.mem == null) {
			p.fz128 = false;
			p.z80.loadrom();
		}
		p.minx = p.miny = 0;
		act(9, 7);
		assertEquals(red, at(60, 44));
	}

	@Test
	public void demoViewsStepAndBack() throws Exception {
		demo();
		int w = p.width;
		p.fzxsmall = true;	//as paint() does it meanwhile
		Thread.sleep(50);
		// Each view paints straight into screen, and each must put the red pixel where that view
		// maps ZX (60, 44).
		p.z80.zxpaintsmall(null);
		assertEquals(red, p.screen[41 * w + w - 1 - 30]);
		p.fzxrotate = true;
		Thread.sleep(50);
		p.z80.zxpaintrotate(null);
		assertEquals(red, p.screen[60 * w + 30]);
		p.fzxrotate = p.fzxsmall = false;
		act(10, 5);	//scroll step
		act(9, 8);
		zx(ReadPlay.K_DOWN);	//'>': the view moves on by the step
		// at() subtracts minx*8, so the same ZX pixel is read after the step.
		assertEquals(p.zstep, p.minx);
		assertEquals(red, at(60, 44));
		act(10, 4);
		// Menu 10 item 4 sets the speed at mhz*10000 T-states per interrupt.
		assertEquals(p.mhz * 10000, p.z80.tstatesPerInterrupt);
		act(9, 9);
		act(3, 10);
		assertFalse(p.fmenu || p.fzx);
	}

	@Test
	public void zx128ResetBootsBasic() throws Exception {
		act(10, 8);
		byte[] m = p.z80.mem;
		int ink = 0;
		for (int i = 0; i < 200 && ink == 0; ++i, Thread.sleep(50))
			for (int k = 0x150e0; k < 0x15800; ++k) ink |= m[k];	//the bottom line of page 5
		assertTrue(p.fz128 && ink != 0);
	}

	/**
	 * Opens item menu of menu 9, presses the phone key, then the digit as many times as given to
	 * pick the ZX key, then FIRE.
	 */
	static void define(int menu, char key, char digit, int times) {
		p.menunum = 9;
		p.menupos = menu;
		p.menuaction();
		p.yesno(key);
		for (int i = 0; i < times; ++i) p.yesno(digit);
		p.yesno(ReadPlay.K_FIRE);
	}

	@Test
	public void keysDefinedTypeALine() throws Exception {
		demo();
		define(4, '2', '2', 3);	//C
		define(4, '3', '5', 3);	//L
		define(5, '4', '7', 4);	//S, second layer
		act(9, 8);
		zx('2');
		zx('3');
		zx(ReadPlay.K_SOFT_LEFT);
		zx('4');
		zx(ReadPlay.K_SOFT_LEFT);
		zx('#');	//ENTER: CLS
		// Waits up to 100 × 20 ms for ENTER to clear the screen.
		for (int i = 0; i < 100 && at(60, 44) == red; ++i) Thread.sleep(20);
		assertEquals(0x00cdcd, at(60, 44));
	}

	@Test
	public void slotsFileListAndZip() throws Exception {
		demo();
		byte[] sna = null;
		for (int k = 0; k < 2; ++k) {
			// With fsna, Zx3.z80 is written as a 49179-byte .sna (27 header bytes plus 48K);
			// without it, at another length. The assert compares (length == 49179) with (k == 0).
			p.fsna = k == 0;
			act(9, 3);
			p.yesno('3');
			java.io.File f = Phone.file("a:/Zx3.z80");
			if (k == 0) sna = Files.readAllBytes(f.toPath());
			assertTrue(f.length() == 49179 == (k == 0));
			// With the attribute cleared the pixel reads 0, so red again shows the slot was
			// loaded.
			p.z80.mem[0x58a7] = 0;
			assertEquals(0, at(60, 44));
			act(9, 2);
			p.yesno('3');
			assertEquals(red, at(60, 44));
		}
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Phone.file("a:/t.zip")));
		z.putNextEntry(new ZipEntry("s.sna"));
		z.write(sna);
		z.close();
		for (int k = 0; k < 2; ++k) {
			p.z80.mem[0x58a7] = 0;
			p.path = "a:/";
			// The list is built as ReadPlay builds it. Item i+1 of menu 0 opens fileidx[i], and
			// item 2 of the zip's menu -1 opens its first entry.
			String[] l = p.filelist = com.siemens.mp.io.File.list(p.path);
			short[] x = p.fileidx = p.getidx(p.path, l, true);
			int i = 1;
			while (!l[x[i] & 0x3fff].equals(k == 0 ? "Zx3.z80" : "t.zip")) ++i;
			act(0, i + 1);
			if (k == 1) act(-1, 2);
			assertEquals(red, at(60, 44));
		}
	}

	/* rules: programs at 0x8000 of a .sna made here, run until they store 0x55 at 0xbfff */
	static Z80 run(boolean big, String code, String isr) throws Exception {
		boolean b = p.fz128;
		p.fz128 = big;
		Z80 z = new Z80(p);
		z.loadrom();
		// A 48K image lies in mem from 0x14000, a 128K one in zx from 0; o is where it starts.
		byte[] s = big ? z.zx : z.mem;
		int o = big ? 0 : 0x14000;
		// SP is 0xfff0. A 48K .sna takes PC from the stack, whose byte at 0xfff1 is file offset 27
		// + 0xfff1 - 0x4000; a 128K .sna keeps PC at 49179, its high byte at 49180.
		s[o + 23] = (byte) 0xf0;
		s[o + 24] = (byte) 0xff;
		s[o + (big ? 49180 : 27 + 0xbff1)] = (byte) 0x80;	//pc
		// Code starts at 0x8000 (offset 27 + 0x4000), the interrupt routine at 0x8040.
		for (int i = 0; i < code.length(); i += 2) s[o + 27 + 0x4000 + i / 2] = (byte) Integer.parseInt(code.substring(i, i + 2), 16);
		for (int i = 0; i < isr.length(); i += 2) s[o + 27 + 0x4040 + i / 2] = (byte) Integer.parseInt(isr.substring(i, i + 2), 16);
		// 131103 = 27 + 49152 + 4 + 5 × 16384 for a 128K .sna; 49179 = 27 + 49152 for a 48K one.
		z.zxfilesize = big ? 131103 : 49179;
		z.zxspstart(true);
		z.tstatesPerInterrupt = 40000;
		p.znostop = true;
		Thread t = new Thread() {public void run() {z.execute();}};
		t.start();
		// Waits up to 500 × 10 ms for 0x55. znostop is set only while the program runs, and the
		// join follows its clearing.
		for (int i = 0; i < 500 && z.mem[0xbfff] != 0x55; ++i) Thread.sleep(10);
		p.znostop = false;
		t.join();
		p.fz128 = b;
		return z;
	}

	static String hex(byte[] m, int from, int n, int d) {
		String s = "";
		// OR with 0x100 then dropping a char gives two digits: 0x0a becomes "10a", then "0a". d =
		// -1 reads downward, as pushes descend.
		for (int i = 0; i < n; ++i) s += Integer.toHexString(m[from + i * d] & 0xff | 0x100).substring(1);
		return s;
	}

	@Test
	public void flags() throws Exception {
		Z80 z = run(false, "3e7fc601f5373effce00f53e80d601f5373e00de00f53e40fe60f53e15c62727f53e80373df53e8107f53e8acb2ff5cb37f5cb7ff5cb5ff5" +
			"21ff7f010100b7ed4ae5f537ed62e5f5dd210090dd36057edd3405fd210a90fd7efbfdcbfb06ddcb0510c5f5" +
			"2100801100a0010001edb021ff800100013e3eedb9c5f53e5532ffbff376", "");
		//A F after: ADD ADC SUB SBC CP DAA DEC RLCA SRA SLL BIT7 BIT3; HL F after ADC SBC HL; (IX+5) (IY-5) with copy into B; CPDR
		assertEquals("809400517f3effbb40a342147f3f" + "0305c5848b8d8b998b19" + "80008b94ffff8bbb" + "fc017fad" + "007b3e47",
			hex(z.mem, 0xfff1, 40, -1));
	}

	@Test
	public void interruptsHaltFastLdir() throws Exception {
		for (int k = 0; k < 2; ++k) {
			p.ldir = k == 1;	//IM 2 ends a HALT, counts during an LDIR of 16K, then IM 1 runs the rom's
			Z80 z = run(false, "f33e80ed47ed5e21408022ff80fb763a00703201702100001100a0010040edb03a0070320270" +
				"ed56fd213a5cfb763e5532ffbff376", "e521007034e1fbed4d");
			// The byte at 0x7002 must read 09 without the fast LDIR and 01 with it.
			assertEquals("01" + (k == 0 ? "09" : "01"), hex(z.mem, 0x7001, 2, 1));
			assertEquals(1, z.mem[0x5c78]);	//FRAMES
			// Either way, the ROM's start must be copied intact to 0xa000.
			assertArrayEquals(Arrays.copyOf(z.mem, 0x1fff), Arrays.copyOfRange(z.mem, 0xa000, 0xbfff));
		}
		p.ldir = false;
	}

	static byte[] save(Z80 z, boolean sna) {
		p.fsna = sna;
		byte[] b = z.zx != null ? z.zx : z.mem;
		int o = z.zx != null ? 0 : 0x14000;
		z.saveZ80(b, o);
		return Arrays.copyOfRange(b, o, o + z.zxfilesize);
	}

	static Z80 load(byte[] b) {
		Z80 z = new Z80(p);
		boolean f = p.fz128;
		p.fz128 = b.length > 49248;	//as ReadPlay chooses by the length
		z.loadrom();
		// zxfilesize takes the file length before zxspstart reads the image.
		System.arraycopy(b, 0, p.fz128 ? z.zx : z.mem, p.fz128 ? 0 : 0x14000, z.zxfilesize = b.length);
		z.zxspstart(true);
		p.fz128 = f;
		return z;
	}

	@Test
	public void snapshotsReadAndWritten() throws Exception {
		Z80 z = run(false, "dd21fedcfd213412d93e99ed47ed5e08010101112233f33e05d3fe3e5532ffbf76", "");
		byte[][] f = {save(z, true), save(z, false), new byte[49182], null, null};
		// A version-1 .z80 is a 30-byte header, with PC at bytes 6-7 rather than at 32-33 as in
		// later versions, then 48K unpacked from the .sna: 30 + 49152 = 49182.
		System.arraycopy(f[1], 0, f[2], 0, 30);	//version 1, not packed
		System.arraycopy(f[1], 32, f[2], 6, 2);
		System.arraycopy(f[0], 27, f[2], 30, 49152);
		java.io.File t = Files.createTempFile("z", ".z80").toFile(), u = new java.io.File(t + ".sna"), v = new java.io.File(t + "u.z80");
		Files.write(t.toPath(), f[1]);	//snapconv (Debian's fuse-emulator-utils) reads ours, writes its own
		assertEquals(0, Runtime.getRuntime().exec(new String[] {"snapconv", t.getPath(), u.getPath()}).waitFor()
			+ Runtime.getRuntime().exec(new String[] {"snapconv", "-n", t.getPath(), v.getPath()}).waitFor());
		f[3] = Files.readAllBytes(u.toPath());
		f[4] = Files.readAllBytes(v.toPath());
		// All five images must load to one machine, judged by the .sna saved from each.
		for (int i = 0; i < 5; ++i) assertArrayEquals(f[0], save(load(f[i]), true));
		assertArrayEquals(f[1], save(load(f[1]), false));
	}

	@Test
	public void paging128() throws Exception {
		Z80 z = run(true, "f301fd7f1e007bf610ed79c6213200c01ccb5b28f13a00403200903a00803201903e3fed793e10ed79" +
			"3a00c03202903e5532ffbff376", "");
		// Each of the eight pages starts with its own byte, 0x31 for page 0 up to 0x38.
		for (int n = 0; n < 8; ++n) assertEquals(0x31 + n, z.mem[n << 14]);
		assertEquals("363338", hex(z.mem, 0x9000, 3, 1));	//pages 5, 2 and 7, kept once locked
		byte[] b = save(z, false), c = save(z, true);
		// Byte 35 of a .z80 header keeps the last value written to the 128K paging port.
		assertEquals(0x3f, b[35]);
		assertArrayEquals(c, save(load(b), true));	//a 128K snapshot turns a 48K machine into a 128K one
		assertArrayEquals(b, save(load(c), false));
	}
}


/*
 * Emulates a ZX Spectrum Z80 with 48K or 128K memory, loads and saves .sna and .z80 snapshots, and
 * paints the Spectrum screen into ReadPlay's pixel array. execute runs frames of
 * tstatesPerInterrupt T-states, decoding each instruction in step (with cb, ed and block for
 * prefixed ones), raises one interrupt per frame, and paces frames to 20 ms of real time. Reads
 * map through pg and writes through wp, tables that page() rebuilds whenever p7ffd changes.
 * zxspstart restores the CPU from snapshot bytes left in mem or zx, and saveZ80 writes them back
 * in the format ReadPlay's fsna selects.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class Z80 {
	private ReadPlay play;
	//48K: the address space, a sink for writes to the rom at 0x10000, the snapshot file from 0x14000
	//128K: the eight ram pages, the rom at 0x20000, the sink at 0x24000
	byte[] mem = null;
	byte[] zx = null;	//128K: the snapshot file
	/**
	 * Length of the snapshot held in memory; 0 means none, and zxspstart then keeps the plain
	 * reset state.
	 */
	int zxfilesize;
	int[] keylines = new int[8];	//half-rows of port 0xfe, bit cleared = key down
	int tstatesPerInterrupt;

	/**
	 * Size of a 48K .sna; in a longer .sna the 128K extension starts at this offset.
	 */
	private final static int sna48 = 49179;
	/**
	 * sz53 holds the sign, zero and bit 5/3 flags of each byte; sz53p adds parity in bit 2; pal
	 * holds 16 colours, 0xcd per channel normal and 0xff bright.
	 */
	private final static int sz53[] = new int[256], sz53p[] = new int[256], pal[] = new int[16];
	private final static int[] ccf = {0x40, 1, 4, 0x80};	//NZ Z NC C PO PE P M
	//T-states of 00-3F and C0-FF ('0' + n), the prefixes add their own
	private final static String cyc = "4:7644744;7644748:764474<;7644747:@644747;@644747:=6;;:47;=64474" +
		"5::::;7;5::0:A7;5::;:;7;54:;:07;5::C:;7;54:4:07;5::4:;7;56:4:07;";
	//where a .sna and a .z80 keep BC DE HL AF IX IY SP BC' DE' HL' AF' (~ = A before F)
	private final static int[] snareg = {13, 11, 9, 21, 17, 15, 23, 5, 3, 1, 7};
	/**
	 * Entries match the pair order of pair() and setpair(); a complemented entry stores its word
	 * high byte first.
	 */
	private final static int[] z80reg = {2, 13, 4, ~0, 25, 23, 8, 15, 17, 19, ~21};

	//B C D E H L - - IXH IXL IYH IYL; xo moves H L to IX or IY after a prefix
	private int[] rg = new int[12], al = new int[6], pg = new int[4], wp = new int[4];
	/**
	 * t counts T-states within the current frame; ea is the (HL) or (IX+d) address of the current
	 * instruction; r7 holds bit 7 of R apart from the counting bits; run is bumped by zxspstart to
	 * end a running execute loop.
	 */
	private int a, f, a1, f1, sp, pc, i, r, r7, im, t, ea, xo, p7ffd, scr, border, frames, run;
	/**
	 * ei marks that the last instruction was EI, which delays interrupt acceptance by one
	 * instruction; big selects 128K.
	 */
	private boolean iff1, iff2, halt, ei, big;

	static {
		for (int k = 0; k < 256; ++k) {
			int p = k ^ k >> 4;
			p ^= p >> 2;
			sz53[k] = k & 0xa8 | (k == 0 ? 0x40 : 0);
			// The folds leave the bits' parity in bit 0; xor with 4 sets bit 2 for even parity. k
			// = 3 has two bits, so bit 2 is set; k = 1 leaves it clear.
			sz53p[k] = sz53[k] | ((p ^ p >> 1) & 1) << 2 ^ 4;
		}
		for (int k = 0; k < 16; ++k) {
			int v = k > 7 ? 0xff : 0xcd;
			// Bit 0 is blue, bit 1 red, bit 2 green, bit 3 bright.
			pal[k] = ((k & 1) != 0 ? v : 0) | ((k & 2) != 0 ? v << 16 : 0) | ((k & 4) != 0 ? v << 8 : 0);
		}
	}

	Z80(ReadPlay play) {
		this.play = play;
		tstatesPerInterrupt = play.mhz * 10000;
		for (int k = 0; k < 8; ++k) keylines[k] = 0xff;
	}

	void loadrom() {
		big = play.fz128;
		zx = mem = null;
		// 48K layout needs the 64K space, the 16K sink and room for a 48K .sna from 0x14000; 128K
		// needs eight pages, the rom and the sink.
		mem = new byte[big ? 0x28000 : 0x20060];
		if (big) zx = new byte[147487];
		try {
			InputStream in = getClass().getResourceAsStream("/opense.rom");
			// Loops because read may return fewer bytes than asked, stopping at 16K or end of
			// stream.
			for (int k = 0, n; k < 0x4000 && (n = in.read(mem, (big ? 0x20000 : 0) + k, 0x4000 - k)) > 0; k += n) ;
			in.close();
		} catch (Exception e) {}
		zxfilesize = 0;
		tstatesPerInterrupt = play.mhz * 10000;
		reset();
	}

	private void reset() {
		rg = new int[12];
		al = new int[6];
		a = f = 0xff;
		sp = 0xffff;
		a1 = f1 = pc = i = r = r7 = im = t = p7ffd = 0;
		iff1 = iff2 = halt = false;
		border = 7;
		for (int k = 0; k < 8; ++k) keylines[k] = 0xff;
		page();
	}

	private void page() {
		// Identity mapping for 48K; writes to the rom page land in the sink at 0x10000.
		for (int k = 0; k < 4; ++k) wp[k] = pg[k] = k << 14;
		scr = 0x4000;
		wp[0] = 0x10000;
		if (big) {
			pg[0] = 0x20000;
			wp[0] = 0x24000;
			// 128K: 0x4000 shows ram page 5 and 0x8000 keeps page 2; the top slot and the screen
			// page follow bits 0-2 and bit 3 of p7ffd.
			wp[1] = pg[1] = 0x14000;
			wp[3] = pg[3] = (p7ffd & 7) << 14;
			scr = (p7ffd & 8) != 0 ? 0x1c000 : 0x14000;
		}
	}

	void zxspstart(boolean restore) {
		// Bumping run makes any running execute loop exit, since its saved copy no longer matches.
		++run;
		if (mem == null) loadrom();
		if (!restore || zxfilesize <= 0) return;
		byte[] s = big ? zx : mem;
		int o = big ? 0 : 0x14000, n = zxfilesize, k, v, p, l;
		// .sna files are recognised only by their exact length.
		boolean sna = n == sna48 || n == 131103 || n == 147487;
		// v is the length of the extra .z80 header, taken from byte 30 when the pc at byte 6 is
		// zero.
		v = sna || get(s, o + 6) != 0 ? 0 : get(s, o + 30);	//0: .z80 version 1
		k = s[o + 34] & 0xff;
		// A 128K .sna is one longer than the 48K size; a .z80 is 128K when its hardware byte fits
		// the range for its header version.
		boolean b = sna ? n > sna48 : v > 0 && k >= (v == 23 ? 3 : 4) && k < 14;
		if (b && !big) {
			byte[] q = new byte[n];
			System.arraycopy(s, o, q, 0, n);
			play.fz128 = true;
			loadrom();
			// The snapshot is copied aside because loadrom switching to 128K replaces mem, then
			// copied into zx.
			System.arraycopy(q, 0, s = zx, o = 0, zxfilesize = n);
		}
		reset();
		// A 48K snapshot on a 128K machine gets 0x30, whose bit 5 makes out() ignore further
		// paging.
		p7ffd = !big ? 0 : !b ? 0x30 : (sna ? s[o + sna48 + 2] : s[o + 35]) & 0xff;
		page();
		if (sna) {
			regs(s, o, snareg, false);
			i = s[o] & 0xff;
			iff1 = iff2 = (s[o + 19] & 4) != 0;
			r7 = (r = s[o + 20] & 0xff) & 0x80;
			im = s[o + 25] & 3;
			border = s[o + 26] & 7;
			// The three .sna banks go to whatever pages are mapped at 0x4000, 0x8000 and 0xc000.
			for (k = 0; k < 3; ++k) System.arraycopy(s, o + 27 + (k << 14), mem, pg[k + 1], 0x4000);
			// A 48K .sna keeps pc on its stack, so it is popped only after memory is loaded.
			if (!b) pc = pop();
			else {
				pc = get(s, o + sna48);
				// The rest of the ram pages follow in order, skipping 2, 5 and the paged one
				// already loaded.
				for (k = 0, p = o + sna48 + 4; k < 8; ++k)
					if (k != 2 && k != 5 && k != (p7ffd & 7)) {
						System.arraycopy(s, p, mem, k << 14, 0x4000);
						p += 0x4000;
					}
			}
			return;
		}
		regs(s, o, z80reg, false);
		// A byte of 255 counts as 1.
		k = s[o + 12] == -1 ? 1 : s[o + 12];
		i = s[o + 10] & 0xff;
		r = s[o + 11] & 0x7f;
		// Bit 0 of byte 12 is bit 7 of R; bits 1-3 are the border.
		r7 = (k & 1) << 7;
		border = k >> 1 & 7;
		iff1 = s[o + 27] != 0;
		iff2 = s[o + 28] != 0;
		im = s[o + 29] & 3;
		if (v == 0) {
			pc = get(s, o + 6);
			// Version 1 holds one 48K block from byte 30, packed if bit 5 of byte 12 is set.
			unz(s, o + 30, o + n, 0x4000, 0xc000, (k & 0x20) != 0);
			return;
		}
		pc = get(s, o + 32);
		// Each block has a 2-byte length and a page byte; length 0xffff means 16K unpacked.
		for (p = o + 32 + v; p + 3 <= o + n; p += l == 0xffff ? 0x4000 : l) {
			l = get(s, p);
			k = s[p + 2] & 0xff;
			p += 3;
			if (b) {
				// 128K: pages 3..10 are ram 0..7; pg[3] is pointed at that page and the data
				// unpacked at 0xc000. The page() call after the loop restores the mapping.
				pg[3] = k - 3 << 14;
				k = k > 2 && k < 11 ? 0xc000 : 0;
			} else k = k == 8 ? 0x4000 : k == 4 ? 0x8000 : k == 5 ? 0xc000 : 0;
			if (k != 0) unz(s, p, Math.min(o + n, l == 0xffff ? p + 0x4000 : p + l), k, 0x4000, l != 0xffff);
		}
		page();
	}

	//unpack ED ED n v runs (z) or copy, n bytes to the address a
	private void unz(byte[] s, int p, int e, int a, int n, boolean z) {
		while (p < e && n > 0) {
			int k = 1;
			byte v = s[p++];
			// p + 2 < e makes the whole four-byte run lie inside the block. ED ED 05 AA writes
			// five AA bytes.
			if (z && v == -19 && p + 2 < e && s[p] == -19) {
				k = s[p + 1] & 0xff;
				v = s[p + 2];
				p += 3;
			}
			for (; k > 0 && n > 0; --k, --n, ++a) mem[pg[a >> 14] + (a & 0x3fff)] = v;
		}
	}

	//pack 16K from mem[m] into d from p (d == null: count only), gives the length
	private int pack(int m, byte[] d, int p) {
		// Runs of five or more, and any run of two or more ED bytes, become ED ED n v. Six zeros
		// become ED ED 06 00, four bytes. Runs stop at 255.
		int n = p, e = m + 0x4000, k;
		while (m < e) {
			byte v = mem[m];
			for (k = 1; m + k < e && k < 255 && mem[m + k] == v; ) ++k;
			if (k > 4 || k > 1 && v == -19) {
				if (d != null) {
					d[n] = d[n + 1] = -19;
					d[n + 2] = (byte) k;
					d[n + 3] = v;
				}
				n += 4;
				m += k;
			} else {
				if (d != null) d[n] = v;
				++n;
				if (++m < e && v == -19) {	//the byte after a single ED never starts a run
					if (d != null) d[n] = mem[m];
					++n;
					++m;
				}
			}
		}
		return n - p;
	}

	/**
	 * Little-endian word.
	 */
	private static int get(byte[] s, int o) {return s[o] & 0xff | (s[o + 1] & 0xff) << 8;}

	private static void put(byte[] s, int o, int v) {
		s[o] = (byte) v;
		s[o + 1] = (byte) (v >> 8);
	}

	private int pair(int k) {
		switch (k) {
		case 3: return a << 8 | f;
		case 6: return sp;
		case 10: return a1 << 8 | f1;
		}
		int[] g = k < 6 ? rg : al;
		// k < 6 maps BC, DE, HL, IX, IY to rg index 2k; k 7..9 map the alternate set to al index
		// 2k - 14.
		k = k < 6 ? k + k : k + k - 14;
		return g[k] << 8 | g[k + 1];
	}

	private void setpair(int k, int v) {
		switch (k) {
		case 3: a = v >> 8; f = v & 0xff; return;
		case 6: sp = v; return;
		case 10: a1 = v >> 8; f1 = v & 0xff; return;
		}
		int[] g = k < 6 ? rg : al;
		k = k < 6 ? k + k : k + k - 14;
		g[k] = v >> 8;
		g[k + 1] = v & 0xff;
	}

	private void regs(byte[] s, int o, int[] m, boolean w) {
		for (int k = 0, j, v; k < 11; ++k) {
			// A complemented entry stores its word with the bytes swapped.
			j = o + (m[k] < 0 ? ~m[k] : m[k]);
			if (w) {
				v = pair(k);
				put(s, j, m[k] < 0 ? v >> 8 | (v & 0xff) << 8 : v);
			} else {
				v = get(s, j);
				setpair(k, m[k] < 0 ? v >> 8 | (v & 0xff) << 8 : v);
			}
		}
	}

	void saveZ80(byte[] buf, int off) {
		int k, n, m, l;
		if (play.fsna) {
			regs(buf, off, snareg, true);
			buf[off] = (byte) i;
			// .sna keeps iff2 in bit 2.
			buf[off + 19] = (byte) (iff2 ? 4 : 0);
			buf[off + 20] = (byte) (r & 0x7f | r7);
			buf[off + 25] = (byte) im;
			buf[off + 26] = (byte) border;
			for (k = 0; k < 3; ++k) System.arraycopy(mem, pg[k + 1], buf, off + 27 + (k << 14), 0x4000);
			n = sna48;
			if (big) {
				put(buf, off + n, pc);
				buf[off + n + 2] = (byte) p7ffd;
				buf[off + n + 3] = 0;
				n += 4;
				for (k = 0; k < 8; ++k)
					if (k != 2 && k != 5 && k != (p7ffd & 7)) {
						System.arraycopy(mem, k << 14, buf, off + n, 0x4000);
						n += 0x4000;
					}
			} else {	//48K: the pc goes on the stack of the file
				// A 48K .sna has no pc field, so pc goes onto the stored stack with sp lowered by
				// 2; bytes that would fall below 0x4000 are dropped since the rom is not saved.
				put(buf, off + 23, m = sp - 2 & 0xffff);
				for (k = 0; k < 2; ++k, m = m + 1 & 0xffff)
					if (m >= 0x4000) buf[off + 27 + m - 0x4000] = (byte) (pc >> (k << 3));
			}
		} else {
			// 86 bytes: the 30-byte base header, the length word and the 54-byte extra header.
			for (k = 0; k < 86; ++k) buf[off + k] = 0;
			regs(buf, off, z80reg, true);
			buf[off + 10] = (byte) i;
			buf[off + 11] = (byte) (r & 0x7f);
			buf[off + 12] = (byte) (r7 >> 7 | border << 1);
			buf[off + 27] = (byte) (iff1 ? 1 : 0);
			buf[off + 28] = (byte) (iff2 ? 1 : 0);
			buf[off + 29] = (byte) im;
			buf[off + 30] = 54;
			put(buf, off + 32, pc);
			// The same hardware byte zxspstart tests for a 54-byte header.
			buf[off + 34] = (byte) (big ? 4 : 0);
			buf[off + 35] = (byte) p7ffd;
			put(buf, off + 55, big ? 17726 : 17471);	//just after an interrupt
			buf[off + 57] = 3;
			n = 86;
			// 128K saves pages 3..10 from ram 0..7; 48K saves the three banks as pages 8, 4 and 5.
			for (k = big ? 3 : 0; k < (big ? 11 : 3); ++k) {
				m = big ? k - 3 << 14 : pg[k + 1];
				// The block is measured first; if packing does not shrink it below 16K it is
				// stored raw with length 0xffff.
				if ((l = pack(m, null, 0)) < 0x4000) pack(m, buf, off + n + 3);
				else System.arraycopy(mem, m, buf, off + n + 3, l = 0x4000);
				put(buf, off + n, l == 0x4000 ? 0xffff : l);
				buf[off + n + 2] = (byte) (big ? k : k == 0 ? 8 : k + 3);
				n += 3 + l;
			}
		}
		// Set so a later zxspstart(true) can restore from this buffer.
		zxfilesize = n;
	}

	void execute() {
		// g holds the run value so that zxspstart ends this loop.
		int g = run, k;
		long tm = System.currentTimeMillis(), now;
		if (mem == null) loadrom();
		while (play.znostop && g == run) {
			while (t < tstatesPerInterrupt)
				if (halt) {
					// While halted, time jumps to the frame end in 4-T steps, adding one to R per
					// step. With 10 T left, k = 3 and t rises by 12.
					k = tstatesPerInterrupt - t + 3 >> 2;
					r += k;
					t += k << 2;
				} else step();
			// Overshoot carries into the next frame.
			t -= tstatesPerInterrupt;
			++frames;
			if (iff1) {
				// An interrupt waits one instruction after EI; if that instruction disables
				// interrupts, none is taken.
				if (ei) step();	//not just after EI
				if (iff1) interrupt();
			}
			// Each frame should take 20 ms; if more than 200 ms behind, timing restarts rather
			// than catching up.
			if ((now = System.currentTimeMillis()) < (tm += 20))
				try { Thread.sleep(tm - now); } catch (InterruptedException e) {}
			else if (now - tm > 200) tm = now;
		}
	}

	private void interrupt() {
		// A halted pc still points at HALT, so it moves past it.
		if (halt) {
			halt = false;
			pc = pc + 1 & 0xffff;
		}
		iff1 = iff2 = false;
		++r;
		push(pc);
		if (im == 2) {
			// Mode 2 reads the handler address from the table at I * 256 + 0xff.
			pc = rd16(i << 8 | 0xff);
			t += 19;
		} else {
			pc = 0x38;
			t += 13;
		}
	}

	private int rd(int k) {return mem[pg[k >> 14] + (k & 0x3fff)] & 0xff;}
	private void wr(int k, int v) {mem[wp[k >> 14] + (k & 0x3fff)] = (byte) v;}
	/**
	 * The address wraps at 0xffff.
	 */
	private int rd16(int k) {return rd(k) | rd(k + 1 & 0xffff) << 8;}

	private void wr16(int k, int v) {
		wr(k, v);
		wr(k + 1 & 0xffff, v >> 8);
	}

	private int fetch() {
		int v = rd(pc);
		pc = pc + 1 & 0xffff;
		return v;
	}

	private int m1() {
		// R counts opcode fetches; r7 keeps its top bit.
		++r;
		return fetch();
	}

	private int fetch16() {
		int v = fetch();
		return v | fetch() << 8;
	}

	private void push(int v) {wr16(sp = sp - 2 & 0xffff, v);}

	private int pop() {
		int v = rd16(sp);
		sp = sp + 2 & 0xffff;
		return v;
	}

	/**
	 * y >> 1 picks the flag, y & 1 whether it must be set.
	 */
	private boolean cc(int y) {return ((f & ccf[y >> 1]) != 0) == ((y & 1) != 0);}

	//register by its 3 bits: B C D E H L (HL) A
	private int rr(int n) {return n == 6 ? rd(ea) : n == 7 ? a : rg[n > 3 ? n + xo : n];}

	private void setr(int n, int v) {
		if (n == 6) wr(ea, v);
		else if (n == 7) a = v;
		else rg[n > 3 ? n + xo : n] = v;
	}

	//pair by its 2 bits: BC DE HL SP
	private int rp(int p) {
		if (p == 3) return sp;
		// BC, DE, HL start at 0, 2, 4; xo moves HL to IX at 8 or IY at 10.
		p += p + (p == 2 ? xo : 0);
		return rg[p] << 8 | rg[p + 1];
	}

	private void setrp(int p, int v) {
		if (p == 3) sp = v;
		else {
			p += p + (p == 2 ? xo : 0);
			rg[p] = v >> 8;
			rg[p + 1] = v & 0xff;
		}
	}

	//(HL) or (IX+d): after it H and L are H and L again
	private int addr() {
		int k = rp(2);
		if (xo != 0) {
			// The displacement is signed. xo is cleared so that in LD H,(IX+d) the register is the
			// real H.
			k = k + (byte) fetch() & 0xffff;
			xo = 0;
			t += 8;
		}
		return k;
	}

	private int in(int p) {
		int v = 0xff;
		// An even port reads the keyboard: each high address bit that is 0 selects a half-row, and
		// the rows are ANDed. Bit 6 reads 0.
		if ((p & 1) == 0) {
			v = 0xbf;
			for (int k = 0; k < 8; ++k)
				if ((p & 0x100 << k) == 0) v &= keylines[k] | 0xe0;
		} else if ((p & 0xff) == 0x1f) v = 0;	//no kempston joystick
		return v;
	}

	private void out(int p, int v) {
		if ((p & 1) == 0) border = v & 7;
		// The 128K paging port answers when address bits 15 and 1 are 0, until bit 5 of p7ffd
		// locks it.
		if (big && (p & 0x8002) == 0 && (p7ffd & 0x20) == 0) {
			p7ffd = v;
			page();
		}
	}

	private void alu(int y, int v) {
		int k;
		switch (y) {
		case 0:
		case 1:
			k = a + v + (y == 1 ? f & 1 : 0);
			// Carry comes from bit 8, half carry from bit 4 of a ^ v ^ k, overflow into bit 2. a =
			// 0x7f, v = 1 gives k = 0x80 and f = 0x94: sign, half carry, overflow.
			f = sz53[k & 0xff] | k >> 8 | (a ^ v ^ k) & 0x10 | ((a ^ ~v) & (a ^ k) & 0x80) >> 5;
			a = k & 0xff;
			break;
		case 4: f = sz53p[a &= v] | 0x10; break;
		case 5: f = sz53p[a ^= v]; break;
		case 6: f = sz53p[a |= v]; break;
		default:	//SUB SBC CP
			k = a - v - (y == 3 ? f & 1 : 0);
			// CP takes bits 5 and 3 from the operand; a negative k sets the carry through k >> 8.
			f = (y == 7 ? sz53[k & 0xff] & 0xd7 | v & 0x28 : sz53[k & 0xff]) | 2 | k >> 8 & 1 |
				(a ^ v ^ k) & 0x10 | ((a ^ v) & (a ^ k) & 0x80) >> 5;
			if (y != 7) a = k & 0xff;
		}
	}

	//RLC RRC RL RR SLA SRA SLL SRL
	private int rot(int y, int v) {
		// Left shifts carry out bit 7, right shifts bit 0.
		int c = (y & 1) == 0 ? v >> 7 : v & 1;
		switch (y) {
		case 0: v = v << 1 | c; break;
		case 1: v = v >> 1 | c << 7; break;
		case 2: v = v << 1 | f & 1; break;
		case 3: v = v >> 1 | (f & 1) << 7; break;
		case 4: v <<= 1; break;
		case 5: v = v >> 1 | v & 0x80; break;
		case 6: v = v << 1 | 1; break;
		case 7: v >>= 1; break;
		}
		f = sz53p[v &= 0xff] | c;
		return v;
	}

	private void step() {
		int op = m1(), x, y, z, p, q, k, v;
		ei = false;
		xo = 0;
		// Prefixes may repeat; the last one decides IX or IY.
		while (op == 0xdd || op == 0xfd) {
			xo = op == 0xdd ? 4 : 6;
			t += 4;
			op = m1();
		}
		x = op >> 6;
		y = op >> 3 & 7;
		z = op & 7;
		p = y >> 1;
		q = y & 1;
		// Register ops cost 4, or 7 with memory; other opcodes index the table with bits 0-5 plus
		// 64 when bit 7 is set. Branch extras are added when taken.
		t += x == 1 || x == 2 ? (z == 6 || x == 1 && y == 6 ? 7 : 4) : cyc.charAt(op & 0x3f | op >> 1 & 0x40) - '0';
		switch (x) {
		case 0:
			switch (z) {
			case 0:
				if (y == 1) {
					k = a; a = a1; a1 = k;
					k = f; f = f1; f1 = k;
				} else if (y > 1) {	//DJNZ JR
					v = (byte) fetch();
					// DJNZ decrements B; y = 3 is plain JR; y 4-7 test the conditions.
					if (y == 2 ? (rg[0] = rg[0] - 1 & 0xff) != 0 : y == 3 || cc(y & 3)) {
						pc = pc + v & 0xffff;
						if (y != 3) t += 5;
					}
				}
				break;
			case 1:
				if (q == 0) setrp(p, fetch16());
				else {
					k = rp(2);
					v = rp(p);
					int w = k + v;
					// S, Z and P/V are kept; carry comes from bit 16, half carry from bit 12.
					f = f & 0xc4 | w >> 16 | w >> 8 & 0x28 | (k ^ v ^ w) >> 8 & 0x10;
					setrp(2, w & 0xffff);
				}
				break;
			case 2:
				k = p < 2 ? rp(p) : fetch16();
				if (p == 2) {
					if (q == 0) wr16(k, rp(2));
					else setrp(2, rd16(k));
				} else if (q == 0) wr(k, a);
				else a = rd(k);
				break;
			case 3:
				setrp(p, rp(p) + 1 - (q << 1) & 0xffff);
				break;
			case 4:
			case 5:
				if (y == 6) ea = addr();
				if (z == 4) {
					v = rr(y) + 1 & 0xff;
					// Overflow when the result becomes 0x80; half carry when the low nibble wraps
					// to 0.
					f = f & 1 | sz53[v] | (v == 0x80 ? 4 : 0) | ((v & 15) == 0 ? 0x10 : 0);
				} else {
					v = rr(y) - 1 & 0xff;
					f = f & 1 | 2 | sz53[v] | (v == 0x7f ? 4 : 0) | ((v & 15) == 15 ? 0x10 : 0);
				}
				setr(y, v);
				break;
			case 6:
				if (y == 6) ea = addr();
				setr(y, fetch());
				break;
			case 7:
				k = f;
				switch (y) {
				case 4:	//DAA
					// Corrects for a low nibble above 9 or half carry, and the high part above
					// 0x99 or carry; N chooses subtraction.
					k = (f & 0x10) != 0 || (a & 15) > 9 ? 6 : 0;
					v = f & 1;
					if (v != 0 || a > 0x99) {
						k |= 0x60;
						v = 1;
					}
					k = (f & 2) != 0 ? a - k : a + k;
					f = sz53p[k & 0xff] | f & 2 | v | (a ^ k) & 0x10;
					a = k & 0xff;
					break;
				case 5: f = f & 0xc5 | 0x12 | (a ^= 0xff) & 0x28; break;
				case 6: f = f & 0xc4 | (a | f) & 0x28 | 1; break;
				// Half carry takes the old carry, then the carry is flipped.
				case 7: f = (f & 0xc5 | (a | f) & 0x28 | (f & 1) << 4) ^ 1; break;
				default:	//RLCA RRCA RLA RRA
					a = rot(y, a);
					// rot sets every flag; the rotate-A forms restore S, Z and P/V.
					f = k & 0xc4 | f & 0x29;
				}
			}
			break;
		case 1:
			if (op == 0x76) {
				halt = true;
				// pc stays on HALT; execute skips time and interrupt steps past it.
				pc = pc - 1 & 0xffff;
			} else {
				// ea is computed once even when both operands name (HL).
				if (y == 6 || z == 6) ea = addr();
				setr(y, rr(z));
			}
			break;
		case 2:
			if (z == 6) ea = addr();
			alu(y, rr(z));
			break;
		case 3:
			switch (z) {
			case 0:
				if (cc(y)) {
					pc = pop();
					t += 6;
				}
				break;
			case 1:
				if (q == 0) {
					v = pop();
					if (p == 3) {
						a = v >> 8;
						f = v & 0xff;
					} else setrp(p, v);
				} else switch (p) {
				case 0: pc = pop(); break;
				case 1:	//EXX
					for (k = 0; k < 6; ++k) {
						v = rg[k]; rg[k] = al[k]; al[k] = v;
					}
					break;
				case 2: pc = rp(2); break;
				case 3: sp = rp(2); break;
				}
				break;
			case 2:
				k = fetch16();
				if (cc(y)) pc = k;
				break;
			case 3:
				switch (y) {
				case 0: pc = fetch16(); break;
				case 1: cb(); break;
				// The port's high byte is A.
				case 2: out(fetch() | a << 8, a); break;
				case 3: a = in(fetch() | a << 8); break;
				case 4:
					k = rd16(sp);
					wr16(sp, rp(2));
					setrp(2, k);
					break;
				case 5:	//EX DE,HL, never IX
					for (k = 2; k < 4; ++k) {
						v = rg[k]; rg[k] = rg[k + 2]; rg[k + 2] = v;
					}
					break;
				case 6: iff1 = iff2 = false; break;
				case 7: iff1 = iff2 = ei = true; break;
				}
				break;
			case 4:
				k = fetch16();
				if (cc(y)) {
					push(pc);
					pc = k;
					t += 7;
				}
				break;
			case 5:
				if (q == 0) push(p == 3 ? a << 8 | f : rp(p));
				else if (p == 0) {
					k = fetch16();
					push(pc);
					pc = k;
				} else ed();
				break;
			case 6: alu(y, fetch()); break;
			case 7:
				push(pc);
				pc = y << 3;
				break;
			}
		}
	}

	private void cb() {
		boolean m = xo != 0;
		int op, v;
		ea = addr();
		// Indexed forms take the displacement before the opcode, and that opcode fetch does not
		// count in R.
		op = m ? fetch() : m1();
		int x = op >> 6, y = op >> 3 & 7, z = op & 7;
		t += m ? (x == 1 ? 8 : 11) : z != 6 ? 8 : x == 1 ? 12 : 15;
		v = m ? rd(ea) : rr(z);
		switch (x) {
		case 0: v = rot(y, v); break;
		case 1:
			// Flags come from the tested bit; indexed forms take bits 5 and 3 from the address's
			// high byte.
			f = f & 1 | 0x10 | sz53p[v & 1 << y] & 0xc4 | (m ? ea >> 8 : v) & 0x28;
			return;
		case 2: v &= ~(1 << y); break;
		case 3: v |= 1 << y; break;
		}
		if (m && z != 6) wr(ea, v);	//DDCB also copies into the register
		setr(z, v);
	}

	private void ed() {
		int op = m1(), x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, k, v, w;
		// An index prefix before ED has no effect.
		xo = 0;
		t += 8;
		if (x == 2 && y > 3 && z < 4) block(y, z);
		if (x != 1) return;
		t += z == 7 ? (y < 4 ? 1 : y < 6 ? 10 : 0) : "447<060".charAt(z) - '0';
		switch (z) {
		case 0:
			v = in(rp(0));
			f = f & 1 | sz53p[v];
			// y = 6 sets the flags only.
			if (y != 6) setr(y, v);
			break;
		case 1: out(rp(0), y == 6 ? 0 : rr(y)); break;
		case 2:	//SBC ADC HL
			k = rp(2);
			v = rp(p);
			if ((y & 1) == 0) {
				w = k - v - (f & 1);
				// Overflow of bit 15 moves to bit 2.
				f = 2 | w >> 16 & 1 | ((k ^ v) & (k ^ w) & 0x8000) >> 13;
			} else {
				w = k + v + (f & 1);
				f = w >> 16 | (~(k ^ v) & (k ^ w) & 0x8000) >> 13;
			}
			f |= w >> 8 & 0xa8 | (k ^ v ^ w) >> 8 & 0x10 | ((w & 0xffff) == 0 ? 0x40 : 0);
			setrp(2, w & 0xffff);
			break;
		case 3:
			k = fetch16();
			if ((y & 1) == 0) wr16(k, rp(p));
			else setrp(p, rd16(k));
			break;
		case 4:	//NEG
			// NEG is 0 minus the old A.
			v = a;
			a = 0;
			alu(2, v);
			break;
		case 5:	//RETN RETI
			iff1 = iff2;
			pc = pop();
			break;
		// y & 3 of 0 or 1 gives mode 0, 2 gives 1, 3 gives 2.
		case 6: im = (y & 3) < 2 ? 0 : (y & 3) - 1; break;
		case 7:
			switch (y) {
			case 0: i = a; break;
			case 1: r7 = (r = a) & 0x80; break;
			case 2:
			case 3:
				a = y == 2 ? i : r & 0x7f | r7;
				// P/V copies iff2.
				f = f & 1 | sz53[a] | (iff2 ? 4 : 0);
				break;
			case 4:
			case 5:	//RRD RLD
				v = rd(k = rp(2));
				if (y == 4) {
					wr(k, a << 4 | v >> 4);
					a = a & 0xf0 | v & 15;
				} else {
					wr(k, v << 4 | a & 15);
					a = a & 0xf0 | v >> 4;
				}
				f = f & 1 | sz53p[a];
				break;
			}
		}
	}

	//LDI CPI INI OUTI, LDD.., LDIR.., LDDR..
	private void block(int y, int z) {
		// y 4 and 6 step up, 5 and 7 down; y 6 and 7 repeat.
		int d = (y & 1) == 0 ? 1 : -1, hl = rp(2), bc = rp(0), v, k, n = 0;
		boolean rep = y > 5;
		t += 8;
		switch (z) {
		case 0:
			k = rp(1);
			do {
				wr(k, v = rd(hl));
				hl = hl + d & 0xffff;
				k = k + d & 0xffff;
				bc = bc - 1 & 0xffff;
				++n;
			} while (rep && play.ldir && bc != 0);	//fast LDIR: the whole block at once
			r += n - 1 << 1;
			setrp(1, k);
			v += a;
			// Bits 3 and 5 come from A plus the copied byte.
			f = f & 0xc1 | (bc != 0 ? 4 : 0) | v & 8 | v << 4 & 0x20;
			break;
		case 1:
			v = rd(hl);
			k = a - v & 0xff;
			hl = hl + d & 0xffff;
			bc = bc - 1 & 0xffff;
			f = f & 1 | 2 | sz53[k] & 0xc0 | (a ^ v ^ k) & 0x10 | (bc != 0 ? 4 : 0);
			v = k - (f >> 4 & 1);
			f |= v & 8 | v << 4 & 0x20;
			// CPIR and CPDR stop on a match.
			rep &= k != 0;
			break;
		default:
			k = rg[0] - 1 & 0xff;
			if (z == 2) {
				wr(hl, v = in(bc));
				n = v + (rg[1] + d & 0xff);
				rg[0] = k;
			} else {
				v = rd(hl);
				rg[0] = k;
				out(rp(0), v);
				n = v + (hl + d & 0xff);
			}
			hl = hl + d & 0xffff;
			f = sz53[k] | v >> 6 & 2 | (n > 255 ? 0x11 : 0) | sz53p[n & 7 ^ k] & 4;
			bc = k << 8 | rg[1];
			rep &= k != 0;
		}
		setrp(2, hl);
		if (z < 2) setrp(0, bc);
		if (rep && bc != 0) {
			// Repeating moves pc back over the two opcode bytes so the instruction runs again.
			pc = pc - 2 & 0xffff;
			t += 5;
		}
	}

	void zxpaint(Graphics g) {
		// Shows the window of character cells from minx, miny at one screen pixel per ZX pixel.
		int w = Math.min(play.maxx, 32 - play.minx) << 3, h = Math.min(play.maxy, 24 - play.miny) << 3;
		draw(play.minx << 3, play.miny << 3, w, h, w, h, true);
	}

	void zxpaintsmall(Graphics g) {fit(true);}

	void zxpaintrotate(Graphics g) {fit(false);}

	private void fit(boolean turn) {
		int u = turn ? play.height : play.width, v = turn ? play.width : play.height;
		// Fits 4:3 into u by v. Width 132, height 176, unturned: 396 is not above 704, so v = 99.
		if (u * 3 > v << 2) u = (v << 2) / 3;
		else v = u * 3 >> 2;
		draw(0, 0, 256, 192, u, v, turn);
	}

	//the ZX pixels from (sx, sy), sw x sh, averaged into dw x dh screen pixels;
	//turned: ZX x runs down the rows, ZX y leftwards from the right edge
	private void draw(int sx, int sy, int sw, int sh, int dw, int dh, boolean turn) {
		int[] s = play.screen;
		// o centres the picture vertically when not turned.
		int w = play.width, c = pal[border], o = turn ? 0 : play.height - dh >> 1, x, y, u, v, n, x0, x1, y0, y1, cr, cg, cb;
		if (mem == null || s == null) return;
		for (n = s.length; --n >= 0; )	//the border, each pixel written once
			if (turn ? n / w >= dw || n % w < w - dh : n / w < o || n / w >= o + dh || n % w >= dw) s[n] = c;
		for (v = 0; v < dh; ++v) {
			y0 = sy + v * sh / dh;
			y1 = Math.max(y0 + 1, sy + (v + 1) * sh / dh);
			for (u = 0; u < dw; ++u) {
				x0 = sx + u * sw / dw;
				// Each screen pixel averages a source rectangle at least one pixel wide. Scaling
				// 256 to 132, u = 1 covers x 1 and 2.
				x1 = Math.max(x0 + 1, sx + (u + 1) * sw / dw);
				cr = cg = cb = n = 0;
				for (y = y0; y < y1; ++y)
					for (x = x0; x < x1; ++x, ++n) {
						c = pix(x, y);
						cr += c >> 16;
						cg += c >> 8 & 0xff;
						cb += c & 0xff;
					}
				s[turn ? u * w + w - 1 - v : (v + o) * w + u] = cr / n << 16 | cg / n << 8 | cb / n;
			}
		}
	}

	private int pix(int x, int y) {
		// Attributes start 0x1800 in, 32 per row of cells; the bitmap address takes y bits 7-6,
		// 2-0 and 5-3 in that order of weight.
		int k = mem[scr + 0x1800 + (y >> 3 << 5) + (x >> 3)],
			b = mem[scr + ((y & 0xc0) << 5 | (y & 7) << 8 | (y & 0x38) << 2 | x >> 3)] << (x & 7) & 0x80;
		// Flash swaps ink and paper every 16 frames.
		if ((k & 0x80) != 0 && (frames & 16) != 0) b ^= 0x80;
		// Ink is bits 0-2, paper bits 3-5, and bit 6 selects bright.
		return pal[(b != 0 ? k & 7 : k >> 3 & 7) | k >> 3 & 8];
	}
}

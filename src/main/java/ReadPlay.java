/*
 * Runs a full-screen canvas that combines a text reader, an audio player and a host for the Z80
 * emulator, all drawn through one int pixel buffer, screen, which paint turns into an RGB image.
 * Text is laid out by getlastpos and bookscreen with lines running along the screen height and
 * stacked from right to left across the width, and the page after the visible one is rendered
 * ahead so PgDn can show it at once. keys routes each key to the emulator's key lines, an open
 * dialog (yesno), the menus (menuaction, menuexit), the player or page turning, and these share
 * fields such as menunum, menupos, fmessage, fyesno, fmenu and fstat. Menus and messages come from
 * a resource that loadini loads into sign and indexes through fonidx; position, bookmarks and
 * options are kept by saveparam and loadparam either in a settings file through the File class of
 * com.siemens.mp.io or in a RecordStore. start must run after construction: until it sets bstart,
 * paint shows only the title picture.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import jazzlib.DataFormatException;
import jazzlib.Inflater;

class ReadPlay extends Canvas implements Runnable {
	/**
	 * The owning MIDlet: it listens to the player, supplies the Display used by TimerSlide, and
	 * receives the find and exit calls.
	 */
	Main main;

	final static int fonmax = 224;	//2 байтовые символы в конце шрифта
	final static int pagemax = 32;	//pages
	final static int zaklmax = 6;	//закладки читалки
	final static int symmax = 256;	//символов в шрифте
	final static int symnamemax = 11*4;	//длина имен 11 символов
	final static int zxcstart = 256;	//ZX hotkeys
	final static int zxkstart = 256+44;	//symbols store
	final static int datamaxstr = 150;	//ZX file record
	final static int volumestep = 25;	//проценты
	final static int fdir = 0x8000;		//folder
	final static int fzip = 0x4000;		//zip file
	final static int f3ff = 0x3fff;
	final static int K_LEFT = -61, K_RIGHT = -62;	//c65
	final static int K_UP = -59, K_DOWN = -60;
	final static int K_FIRE = -26, K_CALL = -11, K_EXIT = -12;
	final static int K_SOFT_LEFT = -1, K_SOFT_RIGHT = -4, K_GARNITURE = -39;
	final static int KEY_S65_UP = -13;
	final static int menuxx = 8;		//start menu text x0
	final static int menux0 = 3;
	final static int menuy0 = 3;		//start menu text y0
	final static int tryloop = 20;
	final static int staty = 14;
	final static int MID = 0x44494D2E;
	final static int keydelay = 300;	//задержка по тапу
	final static int paramlength = 72;
	final static int filerecsize = 4 + zaklmax*3;	//a file's record in the settings: name length, 0, number in zip, bookmarks
	final static int tab = 6;		//пробелов до конца строки=-пробелу
	final static int textrezerv = 2000;	//запас памяти для текста кодировки
	final static int timemax = 1000*60*100;
	final static int ErrMessage = 22;

	final static int zipbufsize = 24576;	//размер буфера для алгоритма распаковки
	final static int mp3buffer = 240000;	//буфер для распаковки MP3 в WAV
	final static int outfilesize = 76*1024;	//размер буфера для вывода в WAV

	final static int pk0506size = 22;	//end of central directory record
	final static int pk0506 = 0x06054b50;
	/**
	 * Little-endian ZIP signatures and fixed sizes: loadzipdir looks for pk0506 in the file's last
	 * pk0506size bytes and expects pk0102 at the start of every central directory header of
	 * pk0102size fixed bytes.
	 */
	final static int pk0102 = 0x02014b50;
	final static int pk0102size = 46;

	final static String helptxt = "/Help.txt";
	final static String helpeng = "/Help.eng";

	//options
	boolean fdelcr, fperenos, fshirina, ftab, fbigfont, frotate, frnd, fmute,
		ldir, fenglish, funzipnall, fsna, fupdn, fautoplay, fhidden,
		fshowidx, f123down, fshowmid, fzxrotate, fzxsmall,
		fc65, flock, fmenu, fpaint, fstat, fplay, fslideshow, faltkey, fz128,
		fx65, fx75, fmp3, fs75, fnojsr, fsiemens;
	/**
	 * Per-line layout state shared by getlastpos and bookscreen: bperenos means the line ends with
	 * a hyphen, btab and bnextab mark the current and the next line as indented, bissym that the
	 * line has a visible glyph, and ballspace that the previous one had none. bsoftr records that
	 * the sound menu was opened from the main menu; bcolor chooses between text and background
	 * colour in the colour dialog.
	 */
	boolean bperenos, btab, bnextab, bissym, ballspace,	bsoftr, bstart, bpgup, bcolor;
	boolean fzx = false;
	Random random = new Random();
	/**
	 * Separate timers, so each can be cancelled on its own: timer runs the per-minute task, stimer
	 * the slideshow ticks and zxtimer the emulator refresh; exit cancels all three.
	 */
	Timer timer = new Timer();
	Timer stimer = new Timer();
	Timer zxtimer = new Timer();
	TimerTask timerrepaint = null;
	TimerTask timerminute = new TimerMinute(this);
	TimerTask timerslide = null;
	Player player = null;
	File txtfile, inifile, soundfile, outfile;
	int txthandle, inihandle, soundhandle, outhandle;
	Inflater inflater = null;
	Inflater txtinflater = null;
	Thread thread = null;
	/**
	 * zipdir holds the raw central directory of the open text archive and zipidx its index:
	 * zipidx[0] is the entry count and zipidx[n] the offset of entry n's header in zipdir. The
	 * sound pair works the same way for the sound archive.
	 */
	byte[] zipdir = null;
	byte[] soundzipdir = null;
	short[] zipidx = null;
	short[] soundzipidx = null;
	byte[] sound = null;
	byte[] text = null;
	byte[] zipbuf = null;
	Calendar calendar;
	VolumeControl volume;

	/**
	 * menux is the row along the height where menu and statistics text starts; it is 30 on screens
	 * lower than 150 pixels.
	 */
	int width, height, screenlength, menux = 55;
	Image image = null;
	String findtext = "";
	String[] filelist = null;
	String[] soundlist = null;
	short[] fileidx = null;
	short[] soundidx = null;
	/**
	 * One int per pixel as 0xRRGGBB, width ints per row; createRGBImage is called with
	 * processAlpha false, so the top byte is ignored.
	 */
	int[] screen = null;
	int[] scrrot = null;
	/**
	 * Font data from loadfon: the first fonmax bytes are glyph widths in columns, then one byte
	 * per column with the pixel rows in its bits, lowest bit first.
	 */
	byte[] fon = null;
	/**
	 * Two tables in one: entries below fonmax hold each glyph's first column offset in fon; from
	 * fonmax on, loadini stores for each ini block the index where that block's line table starts,
	 * and the line tables from index 240 on hold offsets of lines in sign.
	 */
	short[] fonidx = null;
	/**
	 * The ini resource with each line zero-terminated; its first bytes also act as a per-glyph
	 * class table for hyphenation, bytes from zxcstart as emulator key codes, bytes from zxkstart
	 * as key symbols, and bytes 224 to 253 as scratch.
	 */
	byte[] sign = null;
	/**
	 * Byte-to-glyph map for the current code page built by prepgetsym, 0 meaning a space; bytes
	 * from zxcstart hold the zero-terminated name of the open archive entry.
	 */
	byte[] getsym = null;
	/**
	 * page[0..pagemax-1] is a ring of start offsets of pages already shown, from pagestart up to
	 * pageend; page[pagemax..] are the zaklmax bookmarks, the first being the saved reading
	 * position.
	 */
	int[] page = null;
	/**
	 * textpos is the start of the page on screen, textpagepos the start of the page to show on the
	 * next turn, textnextpos where the last rendered page ended, textcachepos the start of the
	 * page held in image (-1 for none), textend the text length.
	 */
	int pagestart, pageend, pagetmp, textpos, textnextpos, textpagepos, textcachepos, textend;
	/**
	 * menupos is the 1-based cursor item, menupage the first item on screen, menuold the item last
	 * highlighted (0 for none), menuy the item count, and menunum the menu shown.
	 */
	int menuy, menunum, menuold, menupos, menutmp, menupage = 0;
	/**
	 * spaces is the number of extra space glyphs per gap in a justified line, onpage the list
	 * items per screen, inputpos the digits typed in the current field, and cmessage the message
	 * line (6 to 8) of the colour component being typed.
	 */
	int fonsizey, txtbufsize, spaces, tmp, color, cmessage, inputpos, onpage;
	int lastkey;
	int soundnamenum, soundlastnum, soundcachenum;
	long timelastkey = 0L;
	byte[] slash = {'.', '.'};
	byte[] symup = {'<'};
	byte[] symdn = {'>'};
	byte[] eof = {'E', 'N', 'D'};
	/**
	 * Idle counters in minutes, advanced by TimerMinute and reset by keys; timeslide counts 500 ms
	 * ticks left before the next slide.
	 */
	byte timelight, timeexit, timesave, timeguard, timestop, timeslide, timetmp;
	String path = "a:/";
	String soundpath = "a:/";
	String curfile = null;
	String temps;

	String filename = null;
	String filenamepath = null;
	String soundname = null;
	String soundnamepath = null;
	String zipname = null;
	String zipnamepath = null;

	String emptystr = "";
	/**
	 * fmessage selects the line of ini block 0 that paint draws once as a boxed message, 0 for
	 * none; fyesno selects the yesno state that takes the next key, 0 for none.
	 */
	int fmessage, fyesno, foncolor, bkcolor;
	byte foncur, codepage, lastcodepage, fondeltay, vol, repeat, zstep, light,
		autoexit, eyeguard, txtbufshift, slideshow1, slideshow2, slideshow3, slideshow,
		autosave, autostop;
	/**
	 * offile is the offset of the open text's record in the settings data, 0 when it has none;
	 * offsound is where the record area ends and the sound path is stored; numinzip and
	 * filenuminzip are 1-based archive entry numbers, 0 for a plain file.
	 */
	int offile, offsound, numinzip, filenuminzip, soundnuminzip;
	MP3 mp3 = null;
	Z80 z80 = null;
	boolean znostop = false;

	public int fps = 1, mhz = 4;
	/**
	 * For each of the 17 phone keys numbered by getkey, the number of the emulator key it presses;
	 * the second 17 entries serve the alternate layer chosen by faltkey. Saved after the settings
	 * header.
	 */
	public byte[] key = new byte[2 * 17];
	int fzxkey = 0, keydata, keynumber;
	boolean zxkeyalt;
	/**
	 * Top-left cell of the visible part of the emulator picture and its size, in 8-pixel cells;
	 * keys pans minx and miny by zstep inside a 32 by 24 cell area.
	 */
	public int minx = 0, miny = 0, maxx, maxy;

	/**
	 * Switches to emulator mode: restore is passed on to zxspstart, the pixel buffer is cleared,
	 * run starts execution on a new thread, and zxtimer repaints every 1000 / fps ms, e.g. 333 ms
	 * at fps 3.
	 */
	public void z80start(boolean restore) {
		z80.zxspstart(restore);
		fzx = true;
		znostop = true;
		for (int i = 0; i < screenlength; ++i) screen[i] = 0;
		(thread = new Thread(this)).start();
		timerrepaint = new TimerRepaint(this);
		zxtimer.schedule(timerrepaint, 1000 / fps, 1000 / fps);
		repaint();
	}

	/**
	 * Leaves emulator mode and opens menu 9 at its first item; textcachepos -1 makes the next text
	 * paint render the page again, since the emulator drew over screen.
	 */
	public void z80stop() {
		fzx = false;
		znostop = false;
		thread = null;
		timerrepaint.cancel();
		textcachepos = -1;
		menupage = -1;
		menunum = 9;
		menupos = 1;
		fmenu = true;
		fpaint = true;
		repaint();
	}

	/**
	 * znostop is set by z80start and cleared here and by z80stop; run is the body of the thread
	 * z80start creates.
	 */
	public void stop() {znostop = false;}
	public void run() {z80.execute();}

	/**
	 * Buffers are sized to the full-screen canvas; maxx comes from height and maxy from width in
	 * 8-pixel cells, so a 132 by 176 canvas gives maxy 16 and maxx 22.
	 */
	ReadPlay(Main main) {
		this.main = main;
		z80 = new Z80(this);
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		screen = new int[screenlength = width * height];
		if (height < 150) menux = 30;

		maxy = width >> 3;
		maxx = height >> 3;
		page = new int[pagemax + zaklmax];
		fonidx = new short[390];
		zipbuf = new byte[zipbufsize];
		getsym = new byte[zxkstart];
	}

	/**
	 * Sets default options, detects the device, loads strings and saved settings, reopens the last
	 * text and sound, then shows the first page. bstart stays false while loadparam reads the
	 * whole header and becomes true only after the first page is rendered, which switches paint
	 * from the title picture to text and makes later loadparam calls search per-file records.
	 */
	void start() {
		repaint();
		//default params
		frnd = ftab = fperenos = fdelcr = true;
		fsiemens = fx75 = fx65 = fnojsr = fs75 = fmp3 = fc65 = fenglish = fz128 = false;
		bpgup = bstart = fslideshow = f123down = false;
		fshowidx = fhidden = fautoplay = false;
		fupdn = fplay = fstat = fpaint = fmenu = fmute = flock = frotate = false;
		fbigfont = fshirina = faltkey = false;
		timelight = timeexit = timesave = timeguard = timestop = timeslide = 0;
		fyesno = fmessage = filenuminzip = soundhandle = outhandle = inihandle = txthandle = 0;
		fonsizey = lastkey = soundcachenum = soundlastnum = soundnamenum = soundnuminzip =
			numinzip = lastcodepage = 0;

		// getmobile decides fsiemens; the File objects and the raw-deflate Inflater exist only
		// when the file API is in use.
		getmobile();
		if (fsiemens) {
			txtfile = new File();
			inifile = new File();
			soundfile = new File();
			outfile = new File();
			inflater = new Inflater(true);
		}
		loadini();
		bstart = false;
		offile=loadparam();
		// loadparam may have turned fenglish on, so the strings are loaded again from the English
		// resource.
		if (fenglish) loadini();

		if (fsiemens) {
			// The last text is reopened only if its record was found and the file still exists;
			// otherwise, or when its archive or entry can't be read, the built-in help is shown.
			if (offile > 0 && filename != null && filenamepath != null && File.exists(
				filenamepath + filename) >= 0) {
				path = filenamepath;

				// For a text inside an archive the central directory is loaded first and the menu
				// is pointed at the archive listing (menunum -1).
				if (numinzip > 0) {//zip
					txthandle = loadzipdir(txtfile, txthandle,
						(zipnamepath = filenamepath) +
						(zipname = filename), true, false);
					menunum = -1;
					menupos = numinzip;
				}
				if (numinzip > 0 && txthandle == 0 || !loadtext(filenamepath, filename, numinzip))
					loadtext(null, fenglish ? helpeng : helptxt, 0);
			} else
				loadtext(null, fenglish ? helpeng : helptxt, 0);
			// The sound is restored only if its file exists and, for an archive entry, its
			// directory loads; loadzipdir runs only when soundnuminzip is nonzero because of the
			// short-circuit.
			if (offsound > 0 && soundname != null &&
				soundnamepath != null && File.exists(
					soundnamepath + soundname) >= 0 && (soundnuminzip == 0 ||
				(soundhandle = loadzipdir(soundfile, soundhandle, soundnamepath + soundname,
						false, false)) > 0)) {
				soundpath = soundnamepath;
				// menupos is one past the track number because list position 1 is '..'; loadsound
				// gets menupos - 1.
				if (soundnuminzip > 0) {//zip
					unpack(soundfile, soundhandle, soundzipdir,
						soundzipidx[soundnuminzip], false, false, false);
					menunum = -2;
					menupos = soundnuminzip + 1;
				} else {
					menupos = 1;
					try { soundidx = getidx(soundpath, soundlist = File.list(soundpath), false); } catch
						(IOException e) {
					}
					for (int q = soundidx[0]; q > 0; --q) //the sound's place in the list, for the next track
						if (soundlist[soundidx[q] & f3ff].equalsIgnoreCase(soundname)) menupos = q + 1;
				}
				loadsound(soundnamepath, soundname, menupos - 1, false);
			}
		} else loadtext(null, fenglish ? helpeng : helptxt, 0);

		// The font and glyph map must be ready before the first layout; bookscreen renders the
		// page at textpos, and PgDn, once bstart is set, records and shows it and renders the next
		// one.
		loadfon(foncur);
		prepgetsym(codepage);
		textnextpos = textpagepos = textpos;
		bookscreen(textpos);
		bstart = true;
		PgDn(true, true);

		if (light != 0 && fsiemens) Light.setLightOn();
		// TimerMinute first runs after 60 s and then every 60 s.
		timer.schedule(timerminute, 60000L, 60000L);
	}

	/**
	 * Stops the timers, saves settings and closes every open handle, releases the player and large
	 * buffers, then calls main.exit. saveparam runs before the settings handle is closed; on the
	 * file API nothing is saved unless that handle was opened.
	 */
	void exit() {
		timer.cancel();
		timer = null;
		stimer.cancel();
		stimer = null;
		zxtimer.cancel();
		zxtimer = null;
		timerminute = null;
		timerslide = null;
		timerrepaint = null;

		if (fsiemens) {
			if (inihandle > 0) {
				saveparam();
				try { inifile.close(inihandle); } catch (IOException e) {}
				inifile = null;
			}
			if (txthandle > 0) {
				try {txtfile.close(txthandle);} catch (IOException e) {}
				txtfile = null;
			}
			if (outhandle > 0) {
				try {outfile.close(outhandle);} catch (IOException e) {}
				outfile = null;
			}
			if (soundhandle > 0) {
				try {soundfile.close(soundhandle);} catch (IOException e) {}
				soundfile = null;
			}
		} else saveparam();

		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		image = null;
		screen = null;
		scrrot = null;
		fon = null;
		fonidx = null;
		text = null;
		page = null;
		sign = null;
		getsym = null;
		filelist = null;
		soundlist = null;
		fileidx = null;
		soundidx = null;
		zipbuf = null;
		sound = null;

		if (fsiemens) inflater.reset();
		inflater = null;
		z80.mem = null;
		z80.zx = null;
		z80 = null;
		mp3 = null;
		main.exit();
	}

	/**
	 * Loads a whole text into text[0..textend). A null path reads the named resource and forgets
	 * the file name and bookmarks, so nothing is saved for it. Otherwise, only on the file API,
	 * the open file's settings are saved, the new one's record is loaded, and the plain file is
	 * read or entry numinzip of the open archive unpacked. Returns false on a missing resource, an
	 * IOException or no file API.
	 */
	boolean loadtext(String filenamepath, String filename, int numinzip) {
		// The entry name shown by statistic is cleared, so plain files and resources show none.
		getsym[zxcstart] = 0;
		try {
			if (filenamepath == null) {
				filenuminzip = 0;
				InputStream in =
					this.getClass().getResourceAsStream(filename);
				if (in == null) return false;
				text = new byte[in.available()];
				textend = in.read(text, 0, text.length);
				in.close();
				this.filenamepath = this.filename = null;
				fdelcr = false;
				for (int i = 0; i < zaklmax; ++i) page[pagemax + i] = 0;
				offile = pageend = pagestart = textcachepos = textpagepos = textnextpos =
					textpos = this.numinzip = 0; //zero zakladki
				// textcachepos -1 marks the image as stale so paint renders again.
				--textcachepos;
			} else if (fsiemens) {
				if (this.filename == null) fdelcr = true;
				if (bstart) saveparam();
				this.filenamepath = filenamepath;
				this.filename = filename;
				this.numinzip = numinzip;
				if (bstart) offile=loadparam();
				textpagepos = textnextpos = textpos;
				pageend = pagestart = 0;
				textcachepos = -1;
				// The old text and the emulator memory are dropped and collected before the new
				// text is allocated whole.
				z80.zx = z80.mem = text = null;
				System.gc();
				if ((filenuminzip = this.numinzip) == 0) {
					if (txthandle > 0) txtfile.close(txthandle);
					txthandle = txtfile.open(this.filenamepath +
						this.filename);
					text = new byte[txtfile.length(txthandle)];
					textend = txtfile.read(txthandle, text, 0, text.length);
					txtfile.close(txthandle);
					txthandle = 0;
				} else {
					// Inflates the entry into a new text array, then copies up to symnamemax - 1
					// bytes of its name, whose length is 28 bytes into its central header, to
					// zxcstart with a zero end.
					unpack(txtfile, txthandle, zipdir, zipidx[this.numinzip],
						true, false, false);
					if (zipdir != null) {
						int name = zipidx[this.numinzip] + pk0102size;
						int i = Math.min(symnamemax - 1, getshort(zipdir, name - 18));
						System.arraycopy(zipdir, name, getsym, zxcstart, i);
						getsym[zxcstart + i] = 0;
					}
				}
			} else return false;
		} catch (IOException e) {
			textpos = textend = offile = 0;
			return false;
		}

		// A saved position past the end of a shorter text falls back to the start.
		if (textpos >= textend) textpos = 0;
		return true;
	}

	/**
	 * Loads font index from the resource named by line index + 3 of ini block 1 and builds the
	 * glyph offset table. The name's first character is a digit one less than the font height, so
	 * a name starting with '7' gives fonsizey 8; the page ring is reset because page starts depend
	 * on the font.
	 */
	boolean loadfon(int index) {
		pageend = pagestart = 0;
		short f = fonidx[fonidx[fonmax + 1] + index + 3];
		int x, y;
		try {
			InputStream in =
				this.getClass().
					getResourceAsStream(new String(sign, f,
						strlen(sign, f))
					);
			if (in == null) return false;
			fon = new byte[in.available()];
			in.read(fon);
			in.close();
		} catch (IOException e) {
			return false;
		}
		// glyph widths come first, the glyph data follows
		for (x = 0, y = fonmax; x < fonmax; ++x) {
			// Running sum of widths after the width table: with widths 3 and 5 for glyphs 0 and 1,
			// glyph 0 starts at 224, glyph 1 at 227 and glyph 2 at 232.
			fonidx[x] = (short) y;
			y += fon[x];
		}

		fonsizey = sign[f] - '0' + 1;
		foncur = (byte) index;
		return true;
	}


	/**
	 * Reads the strings resource into sign and splits it into blocks of CR LF separated lines,
	 * each block ended by an empty line. fonidx[fonmax + b] gets where block b's line table starts
	 * in fonidx, tables grow from index 240, and each entry is a line's offset in sign. The empty
	 * line closing a block leaves a zero-length entry, which showsystem and statistic use to find
	 * the block's end.
	 */
	boolean loadini() {
		short pos, idx, line, first;
		try {
			InputStream in =
				this.getClass().
					getResourceAsStream(fenglish ? "/ReadPlay.eng" : "/ReadPlay.ini");
			sign = new byte[in.available()];
			in.read(sign);
			in.close();
		} catch (IOException ex) {
			return false;
		}
		// Splitting starts at the first CR found from offset 344; bytes before it aren't split
		// into lines.
		pos = 343;
		idx = fonmax;
		line = 240;
		do ++pos;
		while (pos < sign.length && sign[pos] != 0x0d);
		first = pos;
		while (true) {
			fonidx[idx++] = line;
			do {
				fonidx[line++] = pos += 2;
				while (pos < sign.length && sign[pos] != 0x0d) ++pos;
				if (pos >= sign.length) {
					fonidx[idx] = line;
					fonidx[line] = 0;
					return true;
				}
				// The zero end lets textout, strlen and the in-place field editors find the line's
				// end.
				sign[pos] = 0;
			} while (sign[pos - 2] != (pos - 2 > first ? 0 : -1)); //an empty line ends the block
		}
	}

	void loadsound(String soundnamepath, String soundname, int soundnamenum, boolean ftext) {
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}
		// soundlastnum keeps the previous track number, which nextsound(false) goes back to.
		soundlastnum = this.soundnamenum;
		this.soundnamenum = soundnamenum;
		try {
			if (soundnuminzip > 0) //zip
				player = Manager.
					createPlayer(new ByteArrayInputStream(sound), "audio/x-mid");
			else if (ftext && fx65 &&
				soundname.toUpperCase().endsWith(".MP3")) {
				sound = new byte[mp3buffer];
				mp3 = new MP3(this);
				int i =
					mp3.decode(soundnamepath, soundname, sound);
				mp3.exit();
				mp3 = null;
				if (i == 0) {
					sound = null;
					return;
				}
				player = Manager.
					createPlayer(new ByteArrayInputStream(sound, 0, i), "audio/x-mid");
			} else player = Manager.
				createPlayer("file:///" + (this.soundnamepath =
					soundnamepath) +
				(this.soundname = soundname));
			player.addPlayerListener(main);
			player.realize();
			player.prefetch();
			player.setLoopCount(repeat);
			volume = (VolumeControl) player.getControl("VolumeControl");
			volume.setLevel(vol);
			if (bstart || fautoplay) {
				player.start();
				fplay = true;
			}
		} catch (IOException ex1) {
		}
		catch (MediaException ex) {
		}
	}

	/**
	 * menupos - 1 skips the '..' row, and the low 14 bits of the index entry select the list
	 * element.
	 */
	void delete(String path, String[] list, short[] idx) {
		try {
			File.delete(path + list[idx[menupos - 1] & f3ff]);
		} catch (IOException e) {
		}
	}

	/**
	 * Blanks typed digits of the field at the end of message line n. The field's first digit sits
	 * maxlen - 1 bytes before the zero end; with maxlen 4, 3 digits typed and off 1, the byte just
	 * before the end is blanked and inputpos drops to 2.
	 */
	void inputdel(int n, int off, int maxlen) {
		if (inputpos > 0) {
			int i = fonidx[fonidx[fonmax] + n];
			do ;
			while (sign[++i] != 0);
			i -= maxlen - inputpos;
			if (off == 1) i++;
			while (--off >= 0 && inputpos > 0) {
				sign[--i] = ' ';
				--inputpos;
			}
		}
	}

	/**
	 * Writes digit off at the next field position, taking at most maxlen - 1 digits: with maxlen 7
	 * up to six, the first one 6 bytes before the line's end.
	 */
	void inputadd(int n, int off, int maxlen) { //выводим при вводе N
		if (inputpos < maxlen - 1) {
			int i = fonidx[fonidx[fonmax] + n];
			do ;
			while (sign[++i] != 0);
			i -= maxlen - inputpos;
			sign[++i] = (byte) ('0' + off);
			++inputpos;
		}
	}

	/**
	 * Shows the symbol of emulator key number key, taken from the table at zxkstart, in the last
	 * byte of message 13.
	 */
	void inputkey(byte key) { //выводим при настройке клавиш
		int i = fonidx[fonidx[fonmax] + 13];
		do ;
		while (sign[++i] != 0);
		sign[--i] = sign[zxkstart + (key & 0xff)];
	}

	/**
	 * Multi-tap mapping from a phone digit and press count to an emulator key number 0 to 43:
	 * digits 1 to 6 cycle through 4 keys each (0 to 23), digits 7, 8, 9 and 0 (treated as row 10
	 * by falling through) through 5 each (24 to 43). E.g. the third press of 8 gives 24 + 5 + 2 =
	 * 31.
	 */
	byte getkeyval(int row, int col) {
		switch (row) {
		case 0: row = 10;
		case 7: case 8: case 9: return (byte) (24 + (row - 7) * 5 + (col - 1) % 5);
		case 1: case 2: case 3: case 4: case 5: case 6: return (byte) ((row - 1) * 4 + (col - 1) % 4);
		default: return 0;
		}
	}

	/**
	 * Reads three decimal fields from messages 6, 7 and 8, each starting 3 bytes before the line's
	 * end and ending at a space or the end, and packs them as 0xRRGGBB: 255, 128 and 0 give
	 * 0xff8000. Each part is masked to 8 bits, so 300 becomes 44.
	 */
	int getcolor() {
		int v = 0, i, j, k;
		byte c;

		for (i = 0; i < 3; ++i) {
			j = fonidx[fonidx[fonmax] + i + 6];
			do ;
			while (sign[++j] != 0);
			j -= 4;
			k = 0;
			while ((c = sign[++j]) != 0 && c != ' ')
				k = k * 10 + c - '0';
			v = v << 8 | k & 0xff;
		}
		return v;
	}

	/**
	 * Parses the number typed into the field of message 5, which starts 6 bytes before its end;
	 * yesno multiplies it by 128, the unit statistic shows the position in.
	 */
	int getnlabel() {
		int n = fonidx[fonidx[fonmax] + 5];
		int v = 0;
		byte c;
		do ;
		while (sign[++n] != 0);
		n -= 7;
		while ((c = sign[++n]) != 0 && c != ' ')
			v = v * 10 + c - '0';
		return v;
	}

	/**
	 * Searches forward from textpos for findtext and jumps there, or shows message 17 over the
	 * current page. Case is ignored by setting fbigfont, so both pattern and text map lower-case
	 * letters to capital glyphs; the pattern is mapped with codepage 0, the text with the current
	 * one, and glyph numbers are compared. k excludes the zero that tobytes appends.
	 */
	void gofind() {
		byte[] b;
		int j = 0, k = (b = tobytes(findtext)).length - 1;
		int l = textpos, m = textend - k;
		boolean bigfont = fbigfont;
		fbigfont = true;
		prepgetsym(0);
		while (j < k) b[j] = getsym[b[j++] & 0xff];
		prepgetsym(codepage);
		// The scan starts just after textpos and stops where fewer than k bytes remain, so a match
		// at textpos itself is not found.
		while (++l < m)
			if (getsym[text[l] & 0xff] == b[0]) {
				j = 1;
				while (j < k && getsym[text[l + j] & 0xff] == b[j]) ++j;
				if (j == k) {
					fbigfont = bigfont;
					prepgetsym(codepage);
					gotos(l);
					return;
				}
			}
		fbigfont = bigfont;
		prepgetsym(codepage);
		menuexit(true);
		bookscreen(textpos); //the message over the page it was asked on
		fmessage = 17;
		repaint();
	}

	/**
	 * Soft-left jumps to bookmark n; any other key stores the current position in it.
	 */
	void golabels(int n) {
		if (lastkey == K_SOFT_LEFT) gotos(page[pagemax + n]);
		else {
			page[pagemax + n] = textpos;
			menuexit(true);
		}
	}

	/**
	 * Jumps to offset pos, clamped to the last byte: the ring and the cached image are reset, the
	 * page is shown and the following one rendered ahead.
	 */
	void gotos(int pos) {
		if (pos >= textend) pos = textend - 1;
		textcachepos = -1;
		pageend = pagestart = 0;
		textpos = textnextpos = textpagepos = pos;
		bookscreen(pos);
		PgDn(true, true);
		fmenu = false;
		fpaint = false;
	}

	/**
	 * Runs the dialog chosen by fyesno with the key that came while it was open. Most states clear
	 * fyesno at once so one key answers them, and leaving the switch forces a full repaint; the
	 * digit-entry states 3, 4, 8 and 9 stay open until confirmed or cancelled, and keys they
	 * ignore return without repainting.
	 */
	void yesno(int key) {
		switch (fyesno) {
		// 1: after soft-left, delete the highlighted entry of the text list (menunum 0) or the
		// sound list; dropping the list makes paint read the folder again.
		case 1:
			fyesno = 0;
			if (key == K_SOFT_LEFT) {
				fmessage = 2;
				repaint();
				serviceRepaints();
				if (menunum == 0) {
					delete(path, filelist, fileidx);
					filelist = null;
				} else {
					delete(soundpath, soundlist, soundidx);
					soundlist = null;
				}
				menupos = 1;
			}
			break;
		// 2: after soft-left, unpack the highlighted archive into a folder or decode the
		// highlighted MP3 into a WAV file.
		case 2:
			fyesno = 0;
			if (key == K_SOFT_LEFT) {
				fmessage = 2;
				repaint();
				serviceRepaints();
				if (menunum == 0) {
					unzip(path + filelist[fileidx[menupos - 1] & f3ff]);
					filelist = null;
				} else {
					temps = soundlist[soundidx[menupos - 1] & f3ff];
					if (temps.toUpperCase().endsWith(".MP3"))
						mp3towav(soundpath, temps);
					else unzip(soundpath + temps);
					soundlist = null;
				}
				menupos = 1;
			}
			break;
		// 3: position entry: digits are appended, soft-left removes one, fire or soft-right jumps,
		// exit cancels.
		case 3:
			if (key >= '0' && key <= '9') {
				fmessage = 5;
				inputadd(5, key - '0', 7);
				break;
			}
			switch (key) {
			case K_FIRE: case K_SOFT_RIGHT:
				fyesno = 0;
				fmenu = false;
				gotos(getnlabel() << 7);
				return;
			case K_EXIT:
				fyesno = 0;
				break;
			case K_SOFT_LEFT:
				fmessage = 5;
				inputdel(5, 1, 7);
				break;
			default:
				return;
			}
			break;
		// 4: colour entry over messages 6, 7 and 8: each confirm clears and moves to the next
		// part; after the third the new colour applies at once while the old one is kept in color
		// for state 5.
		case 4:
			if (key >= '0' && key <= '9') {
				fmessage = cmessage;
				inputadd(cmessage, key - '0', 4);
				break;
			}
			switch (key) {
			case K_FIRE: case K_SOFT_RIGHT:
				if (++cmessage < 9) {
					inputdel(fmessage = cmessage, inputpos = 4, 4);
					break;
				}
				if (bcolor) {
					color = foncolor;
					foncolor = getcolor();
				} else {
					color = bkcolor;
					bkcolor = getcolor();
				}
				++fyesno;
				fmessage = 9;
				break;
			case K_EXIT:
				fyesno = 0;
				break;
			case K_SOFT_LEFT:
				inputdel(fmessage = cmessage, 1, 4);
				break;
			default:
				return;
			}
			break;
		// 5: every key except soft-left puts the old colour back, so soft-left keeps the new one.
		case 5:
			fyesno = 0;
			if (key != K_SOFT_LEFT)
				if (bcolor) foncolor = color;
				else bkcolor = color;
			break;
		// 6: a digit loads snapshot slot 0 to 9 before the emulator resumes; fire and soft-right
		// are negative codes, so key - '0' is negative and nothing is loaded.
		case 6:
			fyesno = 0;
			if (key != K_SOFT_RIGHT && key != K_FIRE &&
				(key < '0' || key > '9')) break;
			if (z80.mem == null) z80.loadrom();
			if (key - '0' >= 0) loadsave(key - '0', false);
			z80start(true);
			return;
		// 7: saves the machine state with saveZ80 and, for a digit, writes it to that slot before
		// resuming.
		case 7:
			fyesno = 0;
			if (key != K_SOFT_RIGHT && key != K_FIRE &&
				(key < '0' || key > '9')) break;

			if (z80.mem != null) {
				z80.saveZ80(fz128 ? z80.zx : z80.mem, fz128 ? 0 :
					0x14000);
				if (key - '0' >= 0) {
					fmessage = 2;
					repaint();
					serviceRepaints();
					loadsave(key - '0', true);
				}
			}
			repaint();
			serviceRepaints();
			z80start(false);
			return;
		// 8 then 9: pick a phone key, then tap one digit repeatedly to cycle through its group
		// (see getkeyval); fire or soft-right stores the choice in key[] for the layer in
		// zxkeyalt, and a key getkey doesn't map cancels.
		case 8:
			keynumber = getkey(key);
			if (keynumber < 0) {
				fyesno = 0;
				break;
			}
			inputkey(this.key[keynumber + (zxkeyalt ? 17 : 0)]);
			++fyesno;
			fmessage = 13;
			fzxkey = 0;
			break;
		case 9:
			key = getkey(key);
			if (key == -2 || key == 12) {
				fyesno = 0;
				if (fzxkey > 0)
					this.key[keynumber + (zxkeyalt ? 17 : 0)] = getkeyval(keydata, fzxkey);
				break;
			} else if (key < 0) {
				fyesno = 0;
				break;
			} else if (keydata != key) {
				fzxkey = 0;
				keydata = key;
			}
			inputkey(getkeyval(keydata, ++fzxkey));
			fmessage = 13;
			break;
		// 10: after soft-left, cut the settings file back to its 72-byte header, dropping every
		// file record, and save the header again.
		case 10:
			fyesno = 0;
			if (key == K_SOFT_LEFT) {
				try {
					File.truncate(inihandle, offsound = paramlength);
				} catch (IOException
					ex) {
				}
				offile = 0;
				saveparam();
			}
			break;
		// 12: without the file API, open the bundled text N.TXT for digit N; fire or soft-right
		// choose 0.TXT.
		case 12:
			fyesno = 0;
			if (key == K_SOFT_RIGHT || key == K_FIRE) key = '0';
			if (key >= '0' && key <= '9')
				loadtext(null, Integer.toString(key - '0') + ".TXT", 0);
			break;
		default:
			fyesno = 0;
			return;
		}
		fpaint = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Starts the emulator with slot 0 from the application's resources: fsiemens is cleared around
	 * loadsave so it reads the bundled file named by message 20.
	 */
	void loaddemo() {
		if (z80.mem == null) z80.loadrom();
		boolean fs = fsiemens;
		fsiemens = false;
		loadsave(0, false);
		fsiemens = fs;
		z80start(true);
	}

	void loadsave(int n, boolean w) {
		if (n < 0 || n > 9) return;
		short st = fonidx[fonidx[fonmax] + (fsiemens ? 1 : 20)];
		short f = st;
		do ;
		while (sign[++f] != 0);
		sign[f - 5] = (byte) (n + '0');
		String s = new String(sign, st, strlen(sign, st));
		try {
			if (w) {
				if (!fsiemens) return;
				if (File.spaceAvailable() > z80.zxfilesize + 10000) {
					if (outhandle > 0) outfile.close(outhandle);
					outhandle = outfile.open(s);
					int len = outfile.write(outhandle, fz128 ? z80.zx : z80.mem, fz128 ? 0 : 0x14000, z80.zxfilesize);
					File.truncate(outhandle, len);
					outfile.close(outhandle);
					outhandle = 0;
				} else error(fenglish ? "Disk full" : "Нет места на диске!");
			} else if (fsiemens) {
				if (File.exists(s) >= 0) {
					outhandle = outfile.open(s);
					if (!fz128 && (outfile.length(outhandle) > z80.mem.length - 0x14000)) {
						fz128 = true;
						z80.loadrom();
					}
					z80.zxfilesize = outfile.read(outhandle, fz128 ? z80.zx : z80.mem, fz128 ? 0 : 0x14000, outfile.length(outhandle));
					outfile.close(outhandle);
					outhandle = 0;
				}
			} else {
				z80.zxfilesize = 0;
				InputStream in =
					this.getClass().getResourceAsStream(s);
				if (in != null) {
					if (!fz128 && (in.available() > z80.mem.length - 0x14000)) {
						fz128 = true;
						z80.loadrom();
					}
					z80.zxfilesize = in.read(fz128 ? z80.zx : z80.mem, fz128 ? 0 : 0x14000, in.available());
					in.close();
				}
			}
		} catch (IOException ex)
		{
		}
	}

	/**
	 * Fills the screen white and lists each phone key next to the emulator key symbol it is mapped
	 * to for the layer alt: 17 keys on the file API, only the digits otherwise. Each entry is
	 * built in sign[224..228] as "c = s" and placed 12 pixels further across; from '#' on a second
	 * group starts at row height - 50.
	 */
	void showzxkey(boolean alt) {
		int xx = 8, yy = 20;
		byte c = ' ';
		for (int i = 0; i < screenlength; ++i) screen[i] = 0xffffff;
		for (int i = 0; i < (fsiemens ? 17 : 10); ++i, xx += 12) {
			if (i > 9) switch (i) {
			case 10:
				yy = height - 50;
				xx = 8;
				c = '#';
				break;
			case 11:
				c = '*';
				break;
			case 12:
				c = 'X';
				break;
			case 13:
				c = '_';
				break;
			case 14:
				c = '^';
				break;
			case 15:
				c = '<';
				break;
			case 16:
				c = '>';
				break;
			} else c = (byte) (i + '0');
			sign[224] = c;
			sign[225] = ' ';
			sign[226] = '=';
			sign[227] = ' ';
			sign[228] = sign[zxkstart + this.key[i + (alt ? 17 : 0)]];
			textout(yy, xx, sign, 224, 0, 5);
		}
		if (frotate) rotate();
	}

	/**
	 * Maps phone keys to 0 to 16: digits to themselves, '#' 10, '*' 11, fire 12, arrows 13 to 16;
	 * soft-right gives -2, soft-left -3, anything else -1.
	 */
	int getkey(int key) {
		switch (key) {
		case K_LEFT: return 13;
		case K_RIGHT: return 14;
		case K_UP: return 15;
		case K_DOWN: return 16;
		case '#': return 10;
		case '*': return 11;
		case K_FIRE: return 12;
		case K_SOFT_RIGHT: return -2;
		case K_SOFT_LEFT: return -3;
		}
		return key < '0' || key > '9' ? -1 : key - '0';
	}

	/**
	 * Presses always go to keys; releases matter only to the emulator, which must see keys go up,
	 * and auto-repeat is used only outside it.
	 */
	public void keyPressed(int key) {
		keys(key, true, false);
	}

	public void keyReleased(int key) {
		if (fzx) keys(key, false, false);
	}

	public void keyRepeated(int key) {
		if (!fzx) keys(key, true, true);
	}

	/**
	 * Dispatches a key by mode, in order: the MP3 flag, the emulator, debounce, key lock, an open
	 * dialog, the player, the statistics screen, the menus, then page reading. Any key resets the
	 * idle counters.
	 */
	void keys(int key, boolean isKeyPressed, boolean isKeyRepeated) {
		// timelight equals light only after TimerMinute turned the light off, so a key turns it
		// back on.
		if (timelight == light && fsiemens) Light.setLightOn();
		timestop = timeexit = timelight = 0;

		if (fmp3 && key == K_EXIT) {
			fmp3 = false;
			repaint();
			return;
		}
		// Without these devices' soft keys, '#' and '*' stand in for the right and left soft keys.
		if (!fsiemens && !fs75) {
			if (key == '#') key = K_SOFT_RIGHT;
			else if (key == '*') key = K_SOFT_LEFT;
		}
		if (fzx) {
			switch (key) {
			case K_CALL:
				if (isKeyPressed && player != null) try {
					if (player.getState() == Player.STARTED) {
						player.stop();
						fplay = false;
					} else {
						player.start();
						fplay = true;
					}
				} catch (MediaException e) {}
				break;
			case K_SOFT_RIGHT:
				if (isKeyPressed) {
					fpaint = fmenu = true;
					menunum = 9;
					menupos = 1;
					z80stop();
				}
				break;
			case K_SOFT_LEFT:
				if (isKeyPressed) faltkey = !faltkey;
				break;
			case K_GARNITURE:
				if (isKeyPressed)
					if (player != null && player.getState() == Player.STARTED) nextsound(true);
				break;
			default: {
				// Phone key index, plus 17 on the alternate layer; key[] gives the emulator key
				// number and sign its code. Codes -1 to -4 pan the view, on press only; any other
				// code names a keyboard line in bits 4 to 6 and a bit in bits 0 to 2, cleared
				// while held and set on release, e.g. 0x23 drives bit 3 of keylines[2].
				if ((key = getkey(key)) < 0) break;
				if (faltkey) key += 17;
				byte code = sign[zxcstart + this.key[key]];
				if (code < 0 && !isKeyPressed) break;
				switch (code) {
				case -4:
					// Panning keeps the maxx by maxy window inside 32 by 24 cells: with maxy 16,
					// miny stops at 8.
					if ((miny += zstep) + maxy > 24) miny = 24 - maxy;
					break;
				case -3:
					if ((miny -= zstep) < 0) miny = 0;
					break;
				case -2:
					if ((minx += zstep) + maxx > 32) minx = 32 - maxx;
					break;
				case -1:
					if ((minx -= zstep) < 0) minx = 0;
					break;
				default:
					if (isKeyPressed) {
						z80.keylines[code >> 4 & 7] &= ~(1 << (code & 7));
					} else {
						z80.keylines[code >> 4 & 7] |= 1 << (code & 7);
					}
				}
				break;
			}
			}
			return;
		}
		// A key different from the last one is dropped if it comes within keydelay ms of the last
		// accepted key; repeats of the same key pass.
		if (key != lastkey) {
			if (System.currentTimeMillis() - timelastkey <
				keydelay) return;
			lastkey = key;
			timelastkey = System.currentTimeMillis();
		}
		// While locked, only '#' on the statistics screen unlocks.
		if (flock) {
			if (fstat) {
				if (key == '#') flock = false;
			}
			return;
		}
		if (fyesno != 0) {
			yesno(key);
			return;
		}
		// With f123down, keys 1, 2, 3 and 5 turn to the next page while reading.
		if (f123down && !fstat && !fmenu) switch (key) {
		case '1':
		case '2':
		case '3':
		case '5':
			key = '8';
			break;
		}
		// With frotate the picture is turned, so left and right, and 4 and 6, swap; fupdn then
		// turns the arrows by a quarter.
		if (frotate) {
			switch (key) {
			case K_RIGHT:
				key = K_LEFT;
				break;
			case K_LEFT:
				key = K_RIGHT;
				break;
			case '4':
				key = '6';
				break;
			case '6':
				key = '4';
				break;
			}
		}
		if (fupdn) {
			switch (key) {
			case K_RIGHT:
				key = K_UP;
				break;
			case K_LEFT:
				key = K_DOWN;
				break;
			case K_DOWN:
				key = K_LEFT;
				break;
			case K_UP:
				key = K_RIGHT;
				break;
			}
		}
		// Player keys apply only when not muted: call toggles playback; while fplay is set, right
		// returns to the previous track, left, the side key and '*' go to another, and 1 and 3
		// step the level by volumestep within 0 to 100.
		if (!fmute) {
			if (key == K_CALL) {
				if (player != null) try {
					if (player.getState() == Player.STARTED) {
						player.stop();
						fplay = false;
					} else {
						player.start();
						fplay = true;
					}
				} catch (MediaException e) {}
				return;
			}
			if (fplay) switch (key) {
			case K_RIGHT:
				if (player != null && player.getState() == Player.STARTED) {
					nextsound(false);
					if (fstat) {
						repaint();
						serviceRepaints();
					}
				}
				return;
			case K_LEFT:
			case K_GARNITURE:
			case '*':
				if (player != null && player.getState() == Player.STARTED) nextsound(true);
				return;
			case '1':
				if ((vol -= volumestep) < 0) vol = 0;
				if (player != null) volume.setLevel(vol);
				return;
			case '3':
				if ((vol += volumestep) > 100) vol = 100;
				if (player != null) volume.setLevel(vol);
				return;
			}
		}
		// Statistics screen: '#' toggles the lock; '6', '2' and '4' start a slideshow with
		// slideshow1, 2 or 3 ticks of 500 ms per page; every key except '#' then returns to the
		// text.
		if (fstat) {
			timetmp = 0;
			switch (key) {
			case '#':
				flock = !flock;
				return;
			case '4':
				++timetmp;
			case '2':
				++timetmp;
			case '6':
				++timetmp;
				slideshow = timeslide = timetmp == 1 ? slideshow1 : timetmp == 2
					? slideshow2 : slideshow3;
				stimer.schedule(timerslide = new TimerSlide(this),
					500, 500);
				fslideshow = true;
				break;
			}
			fstat = !fstat;
			textcachepos = -1;
			PgDn(false, true);
			return;
		} else if (fmenu) {
			switch (key) {
			case '2':
			case '6':
			case K_UP:
			case K_RIGHT:
				menutmp = (menupos - 1) / onpage;
				if (--menupos < 1 && (menupos = menuy) == 0) ++menupos;
				if ((menupos - 1) / onpage != menutmp) fpaint = true;
				break;
			case K_SOFT_LEFT: case K_SOFT_RIGHT: case K_FIRE: case '5':
				fpaint = true;
				menuaction();
				break;
			case '0':
			case '4':
			case '8':
			case K_LEFT:
			case K_DOWN:
				menutmp = (menupos - 1) / onpage;
				if (++menupos > menuy) menupos = 1;
				if ((menupos - 1) / onpage != menutmp) fpaint = true;
				break;
			case '#':
				if (menupos > 1 && (menunum == 0 || menunum == 2)) {
					fyesno = 1;
					fmessage = 3;
				}
				break;
			case '7':
				return;
			case '9':
				if (menupos < 2) return;
				if (menunum == 0 && filelist != null &&
					filelist[fileidx[menupos - 1] & f3ff].toUpperCase().
					endsWith(".ZIP")) {
					fyesno = 2;
					fmessage = 4;
					break;
				}
				if (menunum == 2 && soundlist != null &&
					((temps = soundlist[soundidx[menupos - 1] & f3ff].toUpperCase()).
					endsWith(".ZIP") || temps.endsWith(".MP3"))) {
					fyesno = 2;
					fmessage = 4;
					break;
				}
				return;
			default:
				menuexit();
				break;
			}
			repaint();
			serviceRepaints();
			return;
		}
		// Reading: up steps back through the ring, exit toggles the turned view, soft-right opens
		// the main menu (3), soft-left the sound menu (6), fire or 5 the statistics screen, and
		// other keys turn to the next page. Opening a menu stops a slideshow and switches the
		// glyph map to codepage 0.
		switch (key) {
		case '2':
		case K_UP: case KEY_S65_UP:
		case K_RIGHT:
			// pageend - 1 is the page on screen and pageend - 2 the one before; with fewer pages
			// recorded PgUp measures back through the text. E.g. with 0, 900 and 1800 recorded and
			// 1800 shown, pageend drops to 2 and textpos becomes 900.
			if (pagestart == pageend) {
				PgUp();
				break;
			}
			if ((pagetmp = --pageend) < 0) pageend = pagemax - 1;
			if (pagestart == pageend) {
				PgUp();
				break;
			}
			if (--pagetmp < 0) pagetmp = pagemax - 1;
			textpos = page[pagetmp];
			PgDn(false, false);
			break;
		case K_EXIT:
			frotate = !frotate;
			textcachepos = -1;
			PgDn(false, true);
			break;
		case K_SOFT_RIGHT:
			onpage = 11;
			if (fslideshow) {
				fslideshow = false;
				timerslide.cancel();
			}
			if (lastcodepage != 0) prepgetsym(0);
			menunum = 3;
			menupos = 1;
			fpaint = true;
			fmenu = true;
			repaint();
			serviceRepaints();
			break;
		case K_FIRE:
		case '5':
			if (fslideshow) {
				fslideshow = false;
				timerslide.cancel();
			}
			fstat = true;
			repaint();
			serviceRepaints();
			break;
		case K_SOFT_LEFT:
			onpage = 11;
			if (fslideshow) {
				fslideshow = false;
				timerslide.cancel();
			}
			if (lastcodepage != 0) prepgetsym(0);
			bsoftr = false;
			menunum = 6;
			menupos = 1;
			fpaint = true;
			fmenu = true;
			repaint();
			serviceRepaints();
			break;
		// During a slideshow '#' adds 6 ticks, 3 s, before the next page; otherwise it falls
		// through to page down.
		case '#':
			if (fslideshow) {
				timeslide += 6;
				break;
			}
		default: PgDn(true, true);
		}
	}

	/**
	 * Finds the previous page's start by walking back from textpos over as many lines as fit
	 * across the width, each line summing glyph widths until it reaches the height or a line
	 * break, by the rules getlastpos applies forward. The ring is then reset and the page shown
	 * through PgDn.
	 */
	void PgUp() {
		int x, lastsym;
		boolean lastwassym = false;
		// Lines per page: width 132 with fonsizey 8 and fondeltay 0 gives 16.
		int k = width / (fonsizey + fondeltay);
		int i = textpos;
		if (i > 0) {
			do {
				x = ftab ? tab : 0;
				do {
					if (fdelcr) {
						if (text[i] == 13 && i - 2 > 0 && text[i - 2] == 13) {
							--i;
							break;
						}
					} else if (text[i] == 13) {
						--i;
						break;
					}
					if (ftab && text[i] == '.' && i > 0 && text[i - 1] != '.') --i;
					else {
						if ((lastsym = getsym[text[i] & 0xff] & 0xff) != 0 || lastwassym)
							x += fon[lastsym];
						lastwassym = lastsym != 0;
						if (x < height && --i > 0) continue;
					}
					break;
				} while (true);
			} while (--k > 0 && i > 0);
			// When the walk stopped before the start, the start moves 20 bytes forward if
			// hyphenation is off or the font index is above 2.
			if (i > 0 && (!fperenos || foncur > 2)) i += 20;
			textpos = textpagepos = i;
			pageend = pagestart = 0;
			PgDn(true, false);
		}
	}

	/**
	 * With draw set, the page rendered ahead at textpagepos becomes textpos and is recorded in the
	 * ring; the repaint shows it from image when bookscreen last rendered it. textpagepos then
	 * moves to where that page ends and, with fbook, the next page is rendered now so the
	 * following turn shows at once.
	 */
	void PgDn(boolean draw, boolean fbook) {
		// When the page shown reached the end, textpagepos equals textend and nothing is recorded.
		if (draw && textpagepos != textend) {
			page[pageend] = textpos = textpagepos;
			if (++pageend >= pagemax) pageend = 0;
			// Ring full: pageend caught up with pagestart, so the oldest page is dropped.
			if (pageend == pagestart && ++pagestart >= pagemax) pagestart = 0;
		}
		repaint();
		serviceRepaints();
		textpagepos = textnextpos;
		if (fbook) bookscreen(textnextpos);
	}

	/**
	 * Turns the square buffer a quarter the opposite way to rotate's square case, so it undoes it;
	 * the copy in scrrot is the source.
	 */
	void rotate2() {
		if (scrrot == null) scrrot = new int[screenlength];
		System.arraycopy(screen, 0, scrrot, 0, screenlength);
		int xy = 0;
		for (int yy = 0; yy < width; ++yy) {
			int x = screenlength - width + yy;
			int k = 0;
			while (k < width) {
				screen[xy] = scrrot[x];
				++k;
				++xy;
				x -= width;
			}
		}
	}

	/**
	 * On a square screen with fc65 turns the picture a quarter through scrrot; otherwise a half
	 * turn in place swaps pixel i with pixel screenlength - 1 - i, which applied twice restores
	 * the buffer.
	 */
	void rotate() {
		if (fc65 && (width == height)) {
			if (scrrot == null) scrrot = new int[screenlength];
			System.arraycopy(screen, 0, scrrot, 0, screenlength);
			int xy = 0;
			for (int yy = 0; yy < width; ++yy) {
				int x = width - 1 - yy;
				int k = 0;
				while (k < width) {
					screen[xy] = scrrot[x];
					++k;
					++xy;
					x += width;
				}
			}
			// In emulator mode on a 130-pixel square screen, the last two columns and the last two
			// rows are blanked after turning.
			if (fzx && width == 130) {
				int x, y, i;
				for (x = width - 2, y = 0; y < height; ++y, x += width) screen[x] = screen[x + 1] = 0;
				for (i = screenlength, x = width + width; --i >= 0 && --x >= 0; ) screen[i] = 0;
			}
		} else for (int i = screenlength >> 1, j = i - 1; i > 0; ) {
			int t = screen[--i];
			screen[i] = screen[++j];
			screen[j] = t;
		}
	}

	/**
	 * Builds getsym for a text code page: bytes 0x20 to 0x7f map to glyphs 0 to 0x5f, control and
	 * unlisted bytes to glyph 0, and four 16-byte runs of Cyrillic codes, placed by codepage, to
	 * glyphs 0xa0 to 0xdf. With fbigfont lower-case letters map to the capital glyphs;
	 * lastcodepage lets callers skip rebuilding.
	 */
	void prepgetsym(int codepage) {
		int f1, f2, f3, f4, i;

		if ((lastcodepage = (byte) codepage) == 0) {
			f1 = 0x80;
			f2 = 0x90;
			f3 = 0xa0;
			f4 = 0xe0;
		} else if (codepage == 1) {
			f1 = 0xc0;
			f2 = 0xd0;
			f3 = 0xe0;
			f4 = 0xf0;
		} else {
			f1 = 0xb0;
			f2 = 0xc0;
			f3 = 0xd0;
			f4 = 0xe0;
		}
		for (i = 0; i < symmax; ++i) {
			if (i < 0x20) getsym[i] = 0;
			else if (i < 0x80) getsym[i] = (byte) (i - 0x20);
			else getsym[i] = 0;
		}
		// E.g. in codepage 1 byte 0xc5 maps to glyph 0xa5 and byte 0xf5 to 0xd5, or to 0xb5 with
		// fbigfont.
		for (i = 0; i < 0x10; ++i) {
			getsym[f1 + i] = (byte) (0xa0 + i);
			getsym[f2 + i] = (byte) (0xb0 + i);
			getsym[f3 + i] = (byte) ((fbigfont ? 0xa0 : 0xc0) + i);
			getsym[f4 + i] = (byte) ((fbigfont ? 0xb0 : 0xd0) + i);
		}
		if (fbigfont) for (i = 'a'; i < 'z' + 1; ++i) getsym[i] = (byte) (i - 0x40);
		if (codepage != 1) {
			getsym[0xf0] = 'E' - 0x20; //Ё, ё
			getsym[0xf1] = 'e' - 0x20;
		}
	}

	/**
	 * Measures one line from lastpos and returns where the next line starts, adding glyph widths
	 * until they reach height (the tab indent first when btab is set). A line break ends the line
	 * early and sets bnextab so the next line is indented; an overflowing line is cut back to the
	 * start of its last word unless that word fills the whole line. Without hyphenation the
	 * leftover width is spread over the gaps when fshirina is set; with it, a break inside the
	 * overflowing word is searched for.
	 */
	int getlastpos(int lastpos) {
		int i, lastsym, k, spacecount = 0;
		boolean lastwassym = false;
		k = btab ? tab : 0;
		for (i = lastpos - 1; k < height && ++i < textend - 1;) {
			// With fdelcr only a CR followed two bytes on by another CR, an empty line between CR
			// LF pairs, breaks the line; single line ends join lines. Without it every CR breaks.
			if (fdelcr) {
				if (text[i] == 13 && i < textend - 3 && text[i + 2] == 13) {
					bnextab = true;
					++i;
					break;
				}
			} else if (text[i] == 13) {
				bnextab = true;
				++i;
				break;
			}
			// With ftab a period ending a sentence also ends the line: followed by a space or CR,
			// after a non-digit, with a visible glyph other than '.' two bytes before, so "..."
			// and "7.8" don't end it; the period's width is added.
			if (ftab && text[i] == '.' && i > 1 && i < textend - 2 &&
				getsym[text[i - 2] & 0xff] != 0 && text[i - 2] != '.' && //многоточие... & 7..8
				(text[i - 1] < '0' || text[i - 1] > '9') &&
				(text[i + 1] == 0x20 || text[i + 1] == 13)) {
				bnextab = true;
				++i;
				k += fon[0x0e];
				break;
			}
			if ((lastsym = getsym[text[i] & 0xff] & 0xff) != 0)
				bissym = true;
			// A space counts only after a visible glyph, so a run of spaces takes one space's
			// width; spacecount counts these gaps for justification.
			if (lastsym != 0 || lastwassym) {
				k += fon[lastsym];
				if (lastsym == 0) ++spacecount;
			}
			lastwassym = lastsym != 0;
		}
		if (i > textend - 1) i = textend - 1;
		// A line ended by a break or sentence end is returned as is when it fits.
		if (bnextab)
			if (k < height) return i;
			else bnextab = false;
		// j keeps the overflow point; the loop below walks back over the visible glyphs of the
		// word that didn't fit, removing their widths, and reaching lastpos means one word is
		// wider than the line, so it is cut at j.
		int j = i;
		++i;
		if (fshirina)
			if (getsym[text[j] & 0xff] == 0) --spacecount;
		while (--i > lastpos && (lastsym = getsym[text[i] & 0xff] & 0xff) != 0) k -= fon[lastsym];
		if (i <= lastpos) return j;
		else if (!fperenos) {
			// Justification: 30 pixels left over, 5 gaps and a 3-pixel space give 2 extra spaces
			// per gap.
			if (fshirina && spacecount > 0) {
				spaces = (height - k) / (spacecount * fon[0]);
			}
			return i;
		}
		// w becomes the start of the overflowing word, the first glyph after one whose class in
		// sign is 2 or more; if fewer than 2 of its glyphs come before the overflow the whole word
		// moves on. The break is searched from the right: a class 1 glyph, or a class 0 glyph
		// followed by another, ends the line with a hyphen.
		int w = i; //start of the last word
		bperenos = false;
		while (w > 0 && sign[getsym[text[w] & 0xff] & 0xff] < 2) --w;
		++w;
		if (j - w < 2) return w;
		--j;
		while (--j > w) {
			byte c = sign[getsym[text[j] & 0xff] & 0xff];
			if (c == 1 || c == 0 &&
				sign[getsym[text[j + 1] & 0xff] & 0xff] == 0) {
				bperenos = true;
				break;
			}
		}
		if (bperenos) return j + 1;
		return w;
	}

	/**
	 * Renders the page starting at pos into screen and image. Lines are drawn from the right edge
	 * leftward, each glyph column going one pixel row down; getlastpos sets each line's end, and
	 * the loop stops when the next line would pass the left edge or the text ends. textcachepos
	 * becomes pos and textnextpos the page's end; at or past textend only "END" is drawn.
	 */
	void bookscreen(int pos) {
		// fonsz caps drawn rows at 8, one byte per column; p is set so the first line's index is 2
		// * width - fonsizey, row 1, fonsizey pixels from the right edge.
		int fonsz = (fonsizey > 8 ? 8 : fonsizey), offs = 0,
			x, linestart, lastpos, lastsym, sym, bits, count, w,
			p = width + width + fondeltay;

		if (lastcodepage != codepage) prepgetsym(codepage);
		for (int i = 0; i < screenlength; ++i) screen[i] = bkcolor;
		if (pos >= textend) {
			textnextpos = textcachepos = textend;
			textout(0, 0, eof, 0, 0, 0);
		} else if (pos >= 0) {
			textcachepos = pos;
			bnextab = btab = ballspace = false;
			while ((x = p - (fonsizey + fondeltay)) >= width - 1) { //x=24..
				linestart = x;
				// A line landing exactly on index width - 1 skips bit 0 of every glyph column.
				if (x == width - 1) offs = 1;
				lastsym = 0;
				spaces = 0;
				btab = bnextab;
				// Lines of spaces only are skipped when the previous line was also blank, so
				// several empty lines show as one.
				do {
					bnextab = bissym = bperenos = false;
					lastpos = getlastpos(pos);
					if (bissym || !ballspace) break;
					pos = lastpos + 1; //skip lines of spaces only
				} while (lastpos < textend - 1);
				ballspace = !bissym;
				// An indented line starts tab pixel rows further down.
				if (btab) x += tab * width;
				for (; pos < lastpos && pos < textend; ++pos) {
					sym = getsym[text[pos] & 0xff] & 0xff;
					if (sym != 0 || lastsym != 0) {
						count = spaces;
						do { //a space is drawn once more for each extra space
							w = fon[sym];
							// A glyph whose columns would run past the buffer end is left out.
							if (x + width * (w - 1) < screenlength)
								for (int k = 0; k < w; ++k, x += width) {
									bits = fon[fonidx[sym] + k] >> offs;
									for (int z = offs; z < fonsz; ++z, bits >>= 1)
										if ((bits & 1) != 0)
											screen[x + z] = foncolor; //PIXEL (x+ofs)+z, y+l
								}
							if (sym != 0) break;
						} while (count-- > 0);
					}
					lastsym = sym;
				}
				// The hyphen is glyph 13, the code of '-' minus 0x20.
				if (bperenos) { //hyphen
					if (x + width * (fon[13] - 1) < screenlength)
						for (int k = 0; k < fon[13]; ++k, x += width) {
							bits = fon[fonidx[13] + k] >> offs;
							for (int z = offs; z < fonsz; ++z, bits >>= 1)
								if ((bits & 1) != 0)
									screen[x + z] = foncolor;
						}
				}
				if (pos >= textend - 1) break;
				p = linestart;
			}
			textnextpos = pos;
		}
		if (frotate) rotate();
		// paint draws this image as is while textpos equals textcachepos.
		image = Image.createRGBImage(screen, width, height, false);
	}

	/**
	 * Draws, in priority order: the title picture before start completes, the emulator picture, a
	 * pending message over the current buffer, the statistics screen, a menu, or the page at
	 * textpos, rendering it only when image holds another page. For menus fpaint asks for a full
	 * redraw; otherwise only the cursor bar moves.
	 */
	public void paint(Graphics g) {
		if (bstart) {
			if (fzx) {
				if (fzxrotate) z80.zxpaintrotate(g);
				else if (fzxsmall) z80.zxpaintsmall(g);
				else z80.zxpaint(g);
				if (frotate && !fzxrotate) rotate();
				image = Image.createRGBImage(screen, width, height, false);
				g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (fmessage != 0) {
				// The buffer is kept turned between paints, so the turn is undone before drawing
				// over it: rotate2 undoes the quarter turn, rotate undoes the half turn.
				if (frotate)
					if (fc65) rotate2();
					else rotate();
				// Messages and menus are drawn with the codepage 0 glyph map.
				if (lastcodepage != 0) prepgetsym(0);
				message(sign, fonidx[fonidx[fonmax] + fmessage], 0, 3);
				fmessage = 0;
				fpaint = true;
				image = Image.createRGBImage(screen, width, height, false);
			} else if (fstat) statistic();
			else if (fmenu) {
				if (fpaint) {
					fpaint = false;
					cls();
					border();
					switch (menunum) {
					case -2: showzip(soundzipdir, soundzipidx, false); break;
					case -1: showzip(zipdir, zipidx, true); break;
					case 0:
						if (filelist == null)
							try { fileidx = getidx(path, filelist =
								File.list(path), true); } catch (IOException ex1) {
							}
						showlist(filelist, fileidx);
						break;
					case 2:
						if (soundlist == null)
							try { soundidx = getidx(soundpath, soundlist =
								File.list(soundpath), false); } catch (IOException
								ex1) {
							}
						showlist(soundlist, soundidx);
						break;
					default: showsystem();
					}
				} else if (frotate)
					if (fc65) rotate2();
					else rotate();
				// Cursor-only update: the buffer was turned back above, the bar moves, and the
				// block below turns it again.
				menucursor();
			} else if (textpos != textcachepos) {
				// The page after the rendered one becomes the next to show.
				bookscreen(textpos);
				textpagepos = textnextpos;
			}
			if (fstat || fmenu) {
				if (frotate) rotate();
				image = Image.createRGBImage(screen, width, height, false);
			}
		} else if (image == null) try {
			// The smaller title picture is used on screens lower than 133 pixels.
			image = Image.createImage(height < 133 ? "/Titlec65.png" : "/Title.png");
		} catch (IOException ex) {
		}
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Swaps text and background colours in a box xe rows long and ye pixels across, starting at
	 * row x0 and ending y0 pixels before the right edge; pixels of other colours become the
	 * background. The do-while draws at least one row.
	 */
	void inverse(int x0, int y0, int xe, int ye) {
		int i = (x0 + 1) * width - y0 - ye;
		do {
			for (int k = 0; k < ye; ++k)
				screen[i + k] = screen[i + k] == bkcolor ? foncolor : bkcolor;
			i += width;
		} while (--xe > 0);
	}

	void cls() {
		for (int i = 0; i < screenlength; ++i) screen[i] = bkcolor;
	}

	/**
	 * Draws a three-pixel checkered frame along all four edges, alternating text and background
	 * colour pixel by pixel.
	 */
	void border() {
		boolean ofs = true;
		int p = width * 3, p2 = screenlength - p;
		for (int i = 0; i < width; ++i) {
			screen[p2++] =
				screen[p--] = bkcolor;
		}
		for (int i = 0, p3 = menux0; i < height; ++i, p3 += width) {
			screen[p3] = bkcolor;
		}
		p = p2 = 0;
		for (int i = 0, p3 = screenlength; i < menuy0;
			 ofs = !ofs, ++i) for (int k = 0; k < width; ++k, ofs = !ofs) {
			screen[p++] =
				screen[--p3] = ofs ? bkcolor :
					foncolor;
		}
		ofs = true;
		for (int i = 0, pl = 0, p3 = width - menux0; i < height -
			menuy0; ofs = !ofs, ++i, pl += width, p3 += width) {
			screen[p3 + 1] =
				screen[pl + 2] =
					screen[pl] =
						ofs ? bkcolor : foncolor;
			screen[p3 + 2] =
				screen[p3] =
					screen[pl + 1] =
						ofs ? foncolor : bkcolor;
		}
	}

	/**
	 * Draws a box framed in the text colour and filled with the background, placed like inverse
	 * and shortened so it stops at the bottom of the height.
	 */
	void window(int x0, int y0, int xe, int ye) {
		if (xe > height - x0) xe = height - x0;
		int pos = (x0 + 1) * width - y0 - ye;
		for (int y = 0; y < xe; ++y, pos += width) {
			for (int x = 0; x < ye; ++x)
				screen[pos + x] = y == 0 || y == xe - 1 || x == 0 || x == ye - 1 ? foncolor : bkcolor;
		}
	}

	/**
	 * Centres a framed message: len is the text width in pixels plus border at both ends, clamped
	 * to the height, and the box is fonsizey + 2 * border across, centred on the width.
	 */
	void message(byte[] msg, int n1, int n2, int border) {
		int len = textsize(msg, n1, n2) + border + border; //rec=border+text+border
		int y = (height - len) >> 1;
		int x = (width - fonsizey - border - border) >> 1; //rec=border+y+border
		if (y < 0) y = 0;
		if (len > height) len = height;
		window(y, x, len, fonsizey + border + border);
		textout(y + border, x + border, msg, n1, 0, n2);
	}

	/**
	 * Sums glyph widths from n1 to the zero end, the array end, or maxstr bytes when maxstr isn't
	 * 0; "AB" with widths 5 and 6 gives 11.
	 */
	int textsize(byte[] text, int n1, int maxstr) {
		int x = 0;
		--n1;
		if (maxstr != 0) ++maxstr;
		while (++n1 < text.length && --maxstr != 0 && text[n1] != 0)
			x += fon[getsym[text[n1] & 0xff] & 0xff];
		return x;
	}

	/**
	 * Draws zero-terminated text from n1, at most maxstr bytes when maxstr isn't 0, along the
	 * height from row x0, its glyph rows ending y0 pixels before the right edge; a nonzero sym,
	 * such as the '\' marking folders, is drawn first. Drawing stops at the first glyph that would
	 * pass the buffer end.
	 */
	void textout(int x0, int y0, byte[] text, int n1, int sym, int maxstr) {
		int str = (x0 + 1) * width - y0 - fonsizey;
		int z, x, y, l;
		int fontheight = (fonsizey > 8 ? 8 : fonsizey);
		boolean singlesym = sym != 0; //sym is drawn before the text
		--n1;
		if (maxstr != 0) ++maxstr;
		while (singlesym ||
			++n1 < text.length && --maxstr != 0 && text[n1] != 0) {
			if (singlesym) {
				l = getsym[sym & 0xff] & 0xff;
				singlesym = false;
			} else l = getsym[text[n1] & 0xff] & 0xff;
			if (str + (fon[l] - 1) * width >= screenlength) return;
			x = fonidx[l];
			for (int k = 0, w = fon[l]; k < w; ++k, str += width) {
				z = fon[x + k];
				for (y = 0; y < fontheight; ++y, z >>= 1)
					if ((z & 0x1) != 0)
						screen[str + y] = foncolor;
			}
		}
	}

	/**
	 * Extensions are compared in upper case, so callers upper-case the name first.
	 */
	boolean issoundfile(String s) {
		return s.endsWith(".MID") || s.endsWith(".WAV") || s.endsWith(".IMY") ||
			s.endsWith(".AMR") || s.endsWith(".MP3") || s.endsWith(".ACC");
	}

	/**
	 * Builds a display index into list: idx[0] is the count, then folders flagged fdir, archives
	 * flagged fzip, then files kept by filesonly and the .IDX and sound filters; the low 14 bits
	 * give the list position. E.g. {"b.txt", "Music", "a.zip"} gives {3, 1|fdir, 2|fzip, 0}.
	 */
	short[] getidx(String path, String[] list, boolean filesonly) {
		int xx = 0;
		short[] idx = new short[(list == null ? 1 : list.length + 1)];
		if (idx.length > 1) {
			try {
				for (int q = 0; q < list.length; ++q)
					if (File.
						isDirectory(path + list[q])) idx[++xx] = (short) (q | fdir);
				for (int q = 0; q < list.length; ++q)
					if (!File.isDirectory(path + list[q])) {
						if (list[q].toUpperCase().endsWith(".ZIP"))
							idx[++xx] = (short) (q | fzip);
						else if (fshowidx || !list[q].toUpperCase().endsWith(
							".IDX")) {
							if (filesonly) {
								if (fshowmid ||
									!issoundfile(list[q].toUpperCase())) {
									idx[++xx] = (short) q;
								}
							} else if (issoundfile(list[q].toUpperCase()))
								idx[++xx] = (short) q;
						}
					}
			} catch (IOException e) {
			}
		}
		idx[0] = (short) xx;
		return idx;
	}

	int strlen(byte[] file, int nn) {
		int x;
		for (x = nn; x < file.length && file[x] != 0; ++x) ;
		return x - nn;
	}

	void statistic() {
		int sy = menuy0, s2y = 0, y;
		short fp = fonidx[fonmax + 2], line;
		if (lastcodepage != 0) prepgetsym(0);
		cls();
		border();
		calendar = Calendar.getInstance();
		da2net(0, calendar.get(Calendar.HOUR_OF_DAY), ':',
			calendar.get(Calendar.MINUTE), ' ', 2);
		da2net(3, textpos >> 7, '/', textend >> 7, ' ', 1);
		if (textend != 0) {
			// Percentage with two decimals: textpos 1234 of 5000 gives y 24 and s2y (1234 - 1200)
			// * 10000 / 5000 = 68, shown as 24.68%.
			y = textpos * 100 / textend;
			s2y = (textpos - (y * textend / 100)) * 10000 / textend;
		} else y = 0;
		da2net(4, y, '.', s2y, '%', 2);
		da2net(5, textend >> 10, 'K', 0, 'b', 0);
		if (fsiemens) {
			try { s2y = File.spaceAvailable(); } catch (IOException e) { s2y = 0; }
		} else s2y = 0;
		da2net(6, s2y >> 10, 'K', 0, 'b', 0);
		for (int nn = 0; sign[line = fonidx[fp + nn]] != 0; ++nn, sy += staty) {
			textout(menux, sy, sign, line, 0, 0);
			if (nn == 1) {
				if (soundnuminzip > 0 && soundzipdir != null && soundnuminzip <= soundzipidx[0]) {
					textout(menux + textsize(sign, line, 0), sy, soundzipdir,
						soundzipidx[soundnuminzip] + pk0102size, 0,
						getshort(soundzipdir, soundzipidx[soundnuminzip] + 28)
					);
				}
				sy += staty;
			} else if (nn == 2) {
				if (getsym[zxcstart] != 0)
					textout(menux + textsize(sign, line, 0), sy,
						getsym, zxcstart, 0, 0);
				sy += staty;
			}
		}
		if (soundname != null)
			textout(8, 31, tobytes((soundnamepath + soundname).toUpperCase()), 0, 0, 0);
		if (filename != null)
			textout(8, 59, tobytes((filenamepath + filename).toUpperCase()), 0, 0, 0);
		inverse(menuy0, menux0, height - (menuy0 << 1),
			fonsizey);
	}

	/**
	 * Draws one screen page of a folder list, '..' at position 1 and entry s at s + 1, folders
	 * with a leading '\'. When curfile is set, after going up a folder, the cursor is first put on
	 * that name; arrows show more items above or below, and menuy ends as the count including
	 * '..'.
	 */
	void showlist(String[] list, short[] idx) {
		int i, k, s, sx = menux, sy = menuy0;
		// Items per page: width 132 and fonsizey 8 give 126 / 10 - 1 = 11.
		onpage = ((width - 6) / (fonsizey + 2)) - 1;
		if (curfile != null && list != null) {
			menupos = 1;
			for (i = 1; i <= idx[0]; ++i) {
				if (list[idx[i] & f3ff].equalsIgnoreCase(curfile)) {
					menupos = ++i;
					break;
				}
			}
			curfile = null;
		}
		textout(sx, sy, sign, fonidx[fonidx[fonmax + 3] + 1], 0, 0); //a:
		sy += 2;
		if (menupos == 0) ++menupos;
		// The first item shown starts the page holding menupos: with 11 per page, menupos 15 gives
		// menupage 11.
		menupage = ((menupos - 1) / onpage) * onpage;
		s = menupage;
		k = list != null && idx != null && list.length > 0 && idx.length > 0 ? idx[0] : 0;
		for (i = 0; s <= k && i < onpage; ++s, ++i) {
			if (s == 0)
				textout(sx, sy += fonsizey + 2, slash, 0,
					'\\', 0);
			else
				textout(sx, sy += fonsizey + 2,
					tobytes(list[idx[s] & f3ff].toUpperCase()), 0,
					(idx[s] & fdir) == 0 ? 0 : '\\', 0);
		}
		menuy = k + 1;
		if (menupage != 0) {
			textout(10, fonsizey + 7, symup, 0, 0, 0);
		}
		if (menupage + onpage < menuy) {
			textout(10, width - 10, symdn, 0, 0, 0);
		}
		menuold = 0;
	}

	/**
	 * Like showlist for an archive: names are drawn straight from the central headers, limited by
	 * the name length at offset 28.
	 */
	void showzip(byte[] list, short[] idx, boolean up) {
		int i, k, s, sx = menux, sy = menuy0;
		onpage = ((width - 6) / (fonsizey + 2)) - 1;
		textout(sx, sy, sign, fonidx[fonidx[fonmax + 3] + 1], 0, 0); //a:
		sy += 2;
		if (menupos == 0) ++menupos;
		menupage = ((menupos - 1) / onpage) * onpage;
		s = menupage;
		k = idx[0];
		for (i = 0; s <= k && i < onpage; ++s, ++i) {
			if (s == 0)
				textout(sx, sy += fonsizey + 2, slash, 0,
					'\\', 0);
			else
				textout(sx, sy += fonsizey + 2,
					list, idx[s] + pk0102size, 0, getshort(list, idx[s] + 28));
		}
		menuy = k + 1;
		if (menupage != 0) {
			textout(10, fonsizey + 7, symup, 0, 0, 0);
		}
		if (menupage + onpage < menuy) {
			textout(10, width - 10, symdn, 0, 0, 0);
		}
		menuold = 0;
	}

	void showsystem() {
		int sy = menuy0;
		short line;
		menupage = 0;
		menudanet();
		short fp = fonidx[fonmax + menunum];
		textout(menux, sy, sign, fonidx[fp], 0, 0);
		sy += 2;
		for (menuy = 1; sign[line = fonidx[fp + menuy]] != 0; ++menuy)
			textout(menux, sy += fonsizey + 2, sign, line, 0, 0);
		--menuy;
		menuold = 0;
	}

	/**
	 * After a full redraw menuold is 0 and the title line is inverted instead of a bar; later
	 * calls restore the previous bar before inverting the one at menupos.
	 */
	void menucursor() {
		if (menuold != 0 && menuold >= menupage && menuold <= menupage + onpage)
			inverse(menuy0, menux0 + (menuold - menupage) *
				(fonsizey + 2), height - (menuy0 << 1), fonsizey + 2);
		else inverse(menuy0, menux0, height - (menuy0 << 1),
			fonsizey);
		inverse(menuy0, menux0 + ((menuold = menupos) - menupage) * (fonsizey + 2),
			height - (menuy0 << 1), fonsizey + 2);
	}

	/**
	 * Acts on item menupos of menu menunum. The list menus (-2 sound archive, -1 text archive, 0
	 * text folder, 2 sound folder) open entries; all other menus go through one switch on menunum
	 * * 16 + menupos, e.g. item 3 of menu 4 is 67.
	 */
	void menuaction() {
		switch (menunum) {
		case -2: //file list - soundlist selection
			fmessage = 2;
			repaint();
			serviceRepaints();
			if (menupos == 1) {
				menunum = 2;
				soundnuminzip = 0;
				menupos = 1;
			} else {
				fmenu = false;
				PgDn(false, true);
				unpack(soundfile, soundhandle, soundzipdir,
					soundzipidx[soundnuminzip = menupos - 1], false, false, false);
				loadsound(null, null, soundnuminzip, true);
			}
			return;
		case -1:
			fmessage = 2;
			repaint();
			serviceRepaints();
			if (menupos == 1) {
				numinzip = 0;
				menunum = 0;
				menupos = 1;
			} else {
				// The name's last four bytes, read little-endian with the 0x20 bits set, compare a
				// lower-cased extension in one step.
				int ext = getlong(zipdir, zipidx[menupos - 1] +
					pk0102size + getshort(zipdir, zipidx[menupos - 1] + 28) - 4) | 0x20202020;
				if (ext == 0x30387a2e || ext == 0x616e732e) { //z80 & sna
					if (z80.mem == null) z80.loadrom();
					// Snapshots in archives start without fz128: the ROM is reloaded if it was on,
					// and unpack turns it back on when the data is too large.
					if (fz128) {
						fz128 = false;
						z80.loadrom();
					}
					z80.zxfilesize = unpack(txtfile, txthandle, zipdir,
						zipidx[menupos - 1], true, false, true);
					z80start(true);
				} else {
					loadtext(zipnamepath, zipname, menupos - 1);
					fmenu = false;
					PgDn(false, true);
				}
			}
			return;
		case 0:
			fmessage = 2;
			repaint();
			serviceRepaints();
			path = openfile(path, filelist, fileidx, true);
			return;
		case 2:
			fmessage = 2;
			repaint();
			serviceRepaints();
			soundpath = openfile(soundpath, soundlist, soundidx, false);
			return;
		default:
			fpaint = true;
		}
		// Menu 1 is fonts, 3 the main menu, 4 text layout, 5 bookmarks and search, 6 sound, 7
		// timers, 8 other options, 9 emulator and 10 emulator display; items that open a submenu
		// only set menunum and menupos.
		switch (menunum << 4 | menupos) {
		case 17:
			fbigfont = !fbigfont;
			pageend = pagestart = 0;
			prepgetsym(0);
			break;
		case 18:
			menuexit();
			break;
		case 19:
			loadfon(0);
			break;
		case 20:
			loadfon(1);
			break;
		case 21:
			loadfon(2);
			break;
		case 22:
			loadfon(3);
			break;
		case 23:
			loadfon(4);
			break;
		case 24:
			loadfon(5);
			break;
		case 25:
			loadfon(6);
			break;
		case 26:
			loadfon(7);
			break;
		case 27:
			loadfon(8);
			break;
		case 28:
			loadfon(9);
			break;
		case 49:
			// Without the file API this opens the bundled texts prompt (state 12) instead of a
			// folder list.
			if (!fsiemens) { fyesno = 12; fmessage = 18; fmenu = false; break; }
			fmessage = 2;
			repaint();
			serviceRepaints();
			menunum = numinzip == 0 ? 0 : -1;
			menupos = numinzip + 1;
			break;
		case 50:
			menunum = 5;
			menupos = 1;
			break;
		case 51:
			menunum = 4;
			menupos = 1;
			break;
		case 52:
			menunum = 1;
			menupos = 1;
			break;
		case 53:
			menunum = 7;
			menupos = 1;
			break;
		case 54:
			menunum = 6;
			menupos = 1;
			bsoftr = true;
			break;
		case 55:
			menunum = 8;
			menupos = 1;
			break;
		case 56:
			codepage = 0;
			loadtext(null, fenglish ? helpeng : helptxt, 0);
			menuexit();
			break;
		case 57:
			menunum = 9;
			menupos = 1;
			break;
		case 58:
			menuexit();
			break;
		case 59:
			exit();
			break;
		case 65:
			bcolor = true;
			fyesno = 4;
			inputpos = 4;
			inputdel(6, 4, 4);
			cmessage = 6;
			fmessage = 6;
			break;
		case 66:
			bcolor = false;
			fyesno = 4;
			inputpos = 4;
			inputdel(6, 4, 4);
			cmessage = 6;
			fmessage = 6;
			break;
		case 67:
			codepage = 1;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 68:
			codepage = 0;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 69:
			codepage = 2;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 70:
			fdelcr = !fdelcr;
			pageend = pagestart = 0;
			break;
		case 71:
			fperenos = !fperenos;
			pageend = pagestart = 0;
			break;
		case 72:
			fshirina = !fshirina;
			pageend = pagestart = 0;
			break;
		case 73:
			ftab = !ftab;
			pageend = pagestart = 0;
			break;
		case 74:
			// Line spacing cycles -2 to 2.
			if (++fondeltay > 2) fondeltay = -2;
			pageend = pagestart = 0;
			break;
		case 75:
			menuexit();
			break;
		case 81:
			inputpos = 7;
			inputdel(5, 7, 7);
			fyesno = 3;
			fmessage = 5;
			break;
		case 82:
			main.find();
			break;
		case 83:
			golabels(1);
			break;
		case 84:
			golabels(2);
			break;
		case 85:
			golabels(3);
			break;
		case 86:
			golabels(4);
			break;
		case 87:
			golabels(5);
			break;
		case 88:
			menuexit();
			break;
		case 97:
			if (!fsiemens) {
				fmessage = 21;
				break;
			}
			fmessage = 2;
			repaint();
			serviceRepaints();
			menunum = soundnuminzip == 0 ? 2 : -2;
			menupos = soundnuminzip + 1;
			break;
		case 98:
			// Repeat cycles 1 to 5, then -1, which setLoopCount takes as endless, then 1 again.
			if (++repeat > 5) repeat = -1;
			else if (repeat == 0) ++repeat;
			break;
		case 99:
			frnd = !frnd;
			break;
		case 100:
			fmute = !fmute;
			break;
		case 101:
			fautoplay = !fautoplay;
			break;
		case 102:
			// Level cycles 0, 25, 50, 75, 100, then 0.
			if (vol == 100) vol = 0;
			else if ((vol += volumestep) > 100) vol = 100;
			if (player != null) volume.setLevel(vol);
			break;
		case 103:
			menuexit();
			break;
		case 104:
			exit();
			break;
		case 113:
			if (++slideshow1 > 10) slideshow1 = 0;
			break;
		case 114:
			if (++slideshow2 > 10) slideshow2 = 0;
			break;
		case 115:
			if (++slideshow3 > 10) slideshow3 = 0;
			break;
		case 116:
			if (++light > 7) light = 0;
			break;
		case 117:
			if ((autoexit += 10) > 60) autoexit = 0;
			break;
		case 118:
			if ((autosave += 5) > 30) autosave = 0;
			break;
		case 119:
			if ((autostop += 10) > 60) autostop = 0;
			break;
		case 120:
			// Steps through 0, 10, 15, 20, 30, 60 and back to 0, all divisors of 60, so
			// TimerMinute's check on the minute spaces the alerts evenly in each hour.
			switch (eyeguard) {
			case 0: case 20:
				eyeguard += 5;
				break;
			case 10: case 15:
				break;
			case 30:
				eyeguard = 60;
				return;
			default:
				eyeguard = 0;
				return;
			}
			eyeguard += 5;
			break;
		case 121:
			menuexit();
			break;
		case 129:
			fupdn = !fupdn;
			break;
		case 130:
			fhidden = !fhidden;
			break;
		case 131:
			fshowidx = !fshowidx;
			break;
		case 132:
			fshowmid = !fshowmid;
			break;
		case 133:
			f123down = !f123down;
			break;
		case 134:
			fyesno = 10;
			fmessage = 16;
			break;
		case 135:
			if (++txtbufshift > 4) txtbufshift = 0;
			break;
		case 136:
			funzipnall = !funzipnall;
			break;
		case 137:
			// The quarter-turn mode is offered only on square screens.
			if (width == height) fc65 = !fc65;
			else fc65 = false;
			break;
		case 138:
			fenglish = !fenglish;
			loadini();
			break;
		case 139:
			menuexit();
			break;
		case 145:
			if (!fsiemens) {
				fmessage = 21;
				break;
			}
			fmessage = 2;
			repaint();
			serviceRepaints();
			menunum = numinzip == 0 ? 0 : -1;
			menupos = numinzip + 1;
			break;
		case 146:
			fyesno = 6;
			fmessage = 10;
			if (fzxsmall)
				for (int i = 0; i < screenlength; ++i) screen[i] = 0;
			break;
		case 147:
			fyesno = 7;
			fmessage = 11;
			break;
		case 148:
			showzxkey(zxkeyalt = faltkey);
			fzxkey = 0;
			fyesno = 8;
			fmessage = 12;
			break;
		case 149:
			showzxkey(zxkeyalt = !faltkey);
			fzxkey = 0;
			fyesno = 8;
			fmessage = 12;
			break;
		case 150:
			menunum = 10;
			menupos = 1;
			break;
		case 151:
			loaddemo();
			break;
		case 152:
			z80start(false);
			break;
		case 153:
			menunum = 3;
			menupos = 9;
			break;
		case 154:
			exit();
			break;
		case 161:
			if (fzxrotate = !fzxrotate) fzxsmall = true;
			break;
		case 162:
			fzxsmall = !fzxsmall;
			break;
		case 163:
			if (++fps > 9) fps = 1;
			break;
		case 164:
			// Cycles 1, 2, 4, 8, 16 and sets z80.tstatesPerInterrupt to mhz * 10000, e.g. 40000
			// for 4.
			if ((mhz <<= 1) > 16) mhz = 1;
			z80.tstatesPerInterrupt = mhz * 10000;
			break;
		case 165:
			if (++zstep > 5) zstep = 1;
			break;
		case 166:
			ldir = !ldir;
			break;
		case 167:
			fsna = !fsna;
			break;
		case 168:
			z80.mem = null;
			fz128 = true;
			z80.loadrom();
			z80start(false);
			break;
		case 169:
			menuexit();
			break;
		}
	}

	/**
	 * Writes current values into the ends of menu lines before showsystem draws them; the numeric
	 * forms take field width and radix, so colours show as six hex digits and the buffer size as
	 * 32 << txtbufshift.
	 */
	void menudanet() {
		switch (menunum) {
		case 1:
			danet(1, fbigfont);
			break;
		case 4:
			danet(1, foncolor, 6, 16);
			danet(2, bkcolor, 6, 16);
			danet(6, fdelcr);
			danet(7, fperenos);
			danet(8, fshirina);
			danet(9, ftab);
			danet(10, fondeltay, 2, 10);
			break;
		case 5:
			danet(3, 1);
			danet(4, 2);
			danet(5, 3);
			danet(6, 4);
			danet(7, 5);
			break;
		case 6:
			danet(2, repeat, 2, 10);
			danet(3, frnd);
			danet(4, fmute);
			danet(5, fautoplay);
			danet(6, vol, 3, 10);
			break;
		case 7:
			danet(1, slideshow1 * 100, 4, 10);
			danet(2, slideshow2 * 100, 4, 10);
			danet(3, slideshow3 * 100, 4, 10);
			danet(4, light, 1, 10);
			danet(5, autoexit, 2, 10);
			danet(6, autosave, 2, 10);
			danet(7, autostop, 2, 10);
			danet(8, eyeguard, 2, 10);
			break;
		case 8:
			danet(1, fupdn);
			danet(2, fhidden);
			danet(3, fshowidx);
			danet(4, fshowmid);
			danet(5, f123down);
			danet(7, 1 << (txtbufshift + 5), 3, 10);
			danet(8, !funzipnall);
			danet(9, fc65);
			break;
		case 10:
			danet(1, !fzxrotate);
			danet(2, fzxsmall);
			danet(3, fps, 1, 10);
			danet(4, mhz, 2, 10);
			danet(5, zstep, 1, 10);
			danet(6, ldir);
			danet(7, fsna);
			break;
		}
	}

	/**
	 * Goes back one menu level with the cursor on the item that opened the submenu: menu 4 came
	 * from main menu item 3, so its exit gives menupos 1 + 2. Menus 3, -1, -2, and 6 opened by
	 * soft-left, leave the menus; menu 9 resumes the emulator.
	 */
	void menuexit() {
		menupos = 1;
		fpaint = true; //true если переписываем экран
		switch (menunum) {
		case 0:
			break;
		case 1:
			menupos += 3;
			break;
		case 10:
			menunum = 9;
			menupos = 6;
			return;
		case 2:
			menunum = 6;
			return;
		case 4:
			menupos += 2;
			break;
		case 5:
			menupos += 1;
			break;
		case 6:
			if (bsoftr) {
				menunum = 3;
				menupos = 6;
				return;
			}
		default:
			menuexit(true);
			return;
		case 9:
			z80start(false);
			return;
		// Menu 8 came from main item 7, so 1 + 2 + 4.
		case 8:
			menupos += 2;
			//no break
		case 7:
			menupos += 4;
			break;
		}
		menunum = 3;
	}

	/**
	 * textcachepos -1 forces the page to be rendered again, as the menu drew over the buffer.
	 */
	void menuexit(boolean fcache) {
		fmenu = false;
		fpaint = false;
		textcachepos = -1;
		PgDn(false, true);
	}

	/**
	 * Handles fire on a folder list and returns the new path. menupos first becomes a list index,
	 * 0 for '..': '..' goes up one folder or, at a root with fhidden, to a list of four drive
	 * roots; a folder is entered; an archive opens as a list menu; a file loads as text, snapshot
	 * or sound. Clearing filelist or soundlist makes paint read the folder again.
	 */
	String openfile(String path, String[] list, short[] idx, boolean filesonly) {
		if (--menupos == 0) { //..
			// Roots such as "a:/" are under 4 characters; the drive list has path "", and '..'
			// there leaves the menu.
			if (path.length() < 4) {
				if (!fhidden || path.length() <= 0) {
					menuexit();
					return path;
				}
				path = "";
				if (filesonly) {
					fileidx = new short[5];
					fileidx[0] = 4;
					fileidx[1] = (short) (0 | fdir);
					fileidx[2] = (short) (1 | fdir);
					fileidx[3] = (short) (2 | fdir);
					fileidx[4] = (short) (3 | fdir);
					filelist = new String[4];
					filelist[0] = "a:";
					filelist[1] = "b:";
					filelist[2] = "3:";
					filelist[3] = "4:";
				} else {
					soundidx = new short[5];
					soundidx[0] = 4;
					soundidx[1] = (short) (0 | fdir);
					soundidx[2] = (short) (1 | fdir);
					soundidx[3] = (short) (2 | fdir);
					soundidx[4] = (short) (3 | fdir);
					soundlist = new String[4];
					soundlist[0] = "a:";
					soundlist[1] = "b:";
					soundlist[2] = "3:";
					soundlist[3] = "4:";
				}
			} else {
				int x;
				// "a:/Books/Sci/" gives curfile "Sci" and path "a:/Books/", so showlist puts the
				// cursor on the folder just left.
				curfile = path.substring(x = path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1);
				path = path.substring(0, x);
				if (filesonly) filelist = null;
				else soundlist = null;
			}
		} else if (menupos <= idx[0]) {
			if ((idx[menupos] & fdir) == 0) {
				if ((idx[menupos] & fzip) == 0) {        //not zip
					if (filesonly) {
						if (list[idx[menupos] & f3ff].toUpperCase().endsWith(".Z80") ||
							list[idx[menupos] & f3ff].toUpperCase().endsWith(
							".SNA")) {
							if (z80.mem == null) z80.loadrom();
							try {
								if (txthandle > 0) txtfile.close(txthandle);
								txthandle =
									txtfile.open(path + list[idx[menupos] & f3ff]);
								if (fz128) {
									fz128 = false;
									z80.loadrom();
								}
								// Snapshots start without fz128 unless the file is larger than
								// z80.mem above 0x14000.
								if (!fz128 && (txtfile.length(txthandle) >
									z80.mem.length - 0x14000)) {
									fz128 = true;
									z80.loadrom();
								}

								z80.zxfilesize = txtfile.read(txthandle, fz128 ?
									z80.zx : z80.mem, fz128 ? 0 : 0x14000, txtfile.length(
									txthandle));
								txtfile.close(txthandle);
								txthandle = 0;
								z80start(true);
							} catch (IOException ex1) {
							}
						} else {
							loadtext(path, filelist[fileidx[menupos] & f3ff], 0);
							fpaint = false;
							fmenu = false;
							bookscreen(textpos);
							PgDn(true, true);
						}
					} else {
						soundnuminzip = 0;
						loadsound(path, list[idx[menupos] & f3ff], menupos, true);
						fpaint = false;
						fmenu = false;
						PgDn(false, true);
					}
				} else if (filesonly) {
					// An archive that can't be read keeps the list open with the cursor where it
					// was.
					if ((txthandle = loadzipdir(txtfile, txthandle,
						(zipnamepath = path) +
						(zipname = list[idx[menupos] & f3ff]), filesonly, false)) == 0) {
						++menupos; //no zip: the list stays
						return path;
					}
					menunum = -1;
					numinzip = 1;
					menupos = 1;
				} else {
					if ((soundhandle = loadzipdir(soundfile, soundhandle,
						path + list[idx[menupos] & f3ff], filesonly, false)) == 0) {
						++menupos;
						return path;
					}
					soundnamepath = path;
					soundname = list[idx[menupos] & f3ff];
					menunum = -2;
					soundnuminzip = 1;
					menupos = 1;
				}
			} else { //folder
				// Entering the folder of the current sound puts the cursor on it.
				path += list[idx[menupos] & f3ff] + "/";
				if (path.equals(soundnamepath)) curfile = soundname;
				else menupos = 1;
				if (filesonly) filelist = null;
				else soundlist = null;
			}
		}
		return path;
	}

	/**
	 * Writes yes or no into the last three bytes of item index of menu menunum, in English or in
	 * Cyrillic by fenglish.
	 */
	void danet(int index, boolean state) {
		short f = fonidx[fonidx[fonmax + menunum] + index];
		do ;
		while (sign[++f] != 0);
		f -= 3;
		if (fenglish)
			if (state) {
				sign[f++] = 'Y';
				sign[f++] = 'E';
				sign[f] = 'S';
			} else {
				sign[f++] = ' ';
				sign[f++] = 'N';
				sign[f] = 'O';
			}
		else if (state) { //Cyrillic ДА in the font code page
			sign[f++] = ' ';
			sign[f++] = (byte) 0x84;
			sign[f] = (byte) 0x80;
		} else { //Cyrillic НЕТ
			sign[f++] = (byte) 0x8d;
			sign[f++] = (byte) 0x85;
			sign[f] = (byte) 0x92;
		}
	}

	/**
	 * Marks item index with '*' in its last byte when bookmark state is set, else a space.
	 */
	void danet(int index, int state) {
		short f = fonidx[fonidx[fonmax + menunum] + index];
		do ;
		while (sign[++f] != 0);
		sign[f - 1] = page[pagemax + state] == 0 ? (byte) ' ' : (byte) '*';
	}

	/**
	 * Writes state in radix base, left-aligned, into the last num bytes of the item after blanking
	 * them: vol 75 with num 3 shows as "75 ".
	 */
	void danet(int index, int state, int num, int base) {
		short f = fonidx[fonidx[fonmax + menunum] + index];
		do ;
		while (sign[++f] != 0);
		for (int i = 0; i < num; ++i)
			sign[--f] = ' ';
		byte[] s = Integer.toString(state, base).getBytes();
		for (int i = 0; i < num && i < s.length; ++i)
			sign[f++] = s[i];
	}

	/**
	 * Rewrites the last 12 bytes of statistics line index as nb, chr1, n zero-padded to num digits
	 * when num isn't 0, then chr2: (9, ':', 5, ' ', 2) gives "9:05 ".
	 */
	void da2net(int index, int nb, int chr1, int n, int chr2, int num) {
		int y = fonidx[fonidx[fonmax + 2] + index];
		do ;
		while (sign[++y] != 0);
		for (int i = 0; i < 12; ++i)
			sign[--y] = ' ';
		byte[] s = Integer.toString(nb).getBytes();
		for (int i = 0; i < s.length; ++i)
			sign[y++] = s[i];
		sign[y++] = (byte) chr1;
		if (num != 0) {
			s = Integer.toString(n).getBytes();
			while (s.length < num--)
				sign[y++] = '0';
			for (int i = 0; i < s.length; ++i)
				sign[y++] = s[i];
		}
		sign[y] = (byte) chr2;
	}

	/**
	 * Plays another track from the current folder or archive: next picks a random or the following
	 * playable entry, otherwise the previously played one; the open list's cursor follows.
	 */
	void nextsound(boolean next) {
		short[] idx;
		int n = 1, t, skip = soundnuminzip > 0 ? fdir : fdir | fzip; //a folder or a zip is no track
		idx = soundnuminzip > 0 ? soundzipidx : soundidx;
		if (idx == null) return;
		if (next) {
			if (frnd) {
				for (t = 0; t < tryloop; ++t) {
					// Random pick from 1 to idx[0], retried up to tryloop times until it differs
					// from the current track and isn't a skipped entry; failing that, nothing
					// changes.
					n = Math.abs(random.nextInt() % idx[0]) + 1;
					if (n != soundnamenum && (idx[n] & skip) == 0) break;
				}
			} else {
				// In order with wrap: with 5 entries and track 5 playing, the next is 1.
				n = soundnamenum;
				for (t = 0; t < tryloop; ++t) {
					if (next) ++n;
					else --n;
					if (n > idx[0]) n = 1;
					if (n < 1) n = idx[0];
					if ((idx[n] & skip) == 0) break;
				}
			}
			if (t == tryloop) return;
		} else {
			// Going back replays the previous track, or track 1 when that number is out of range.
			if ((n = soundlastnum) < 1 || n > idx[0]) n = 1;
		}
		if (menunum == 2 || menunum == -2) { //the sound list's cursor, ".." first
			menupos = n + 1;
			fpaint = true;
		}
		if (soundnuminzip > 0) {//zip
			unpack(soundfile, soundhandle, soundzipdir,
				soundzipidx[n], false, false, false);
			loadsound(null, null, soundnuminzip = n, false);
		} else loadsound(soundpath, soundlist[soundidx[n] & f3ff], n, false);
		if (fstat || fmenu) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Turns bytes in the font's Cyrillic layout into a String: 0x80 to 0xaf become U+0410 to
	 * U+043F, 0xe0 to 0xef U+0440 to U+044F, 0xf0 U+0401, 0xf1 U+0451, other high bytes a space.
	 * E.g. 0x81 becomes U+0411.
	 */
	static String tostring(byte[] fn, int n1, int l) {
		int i, c;
		char[] s = new char[l];
		i = -1;
		while (++i < l) {
			c = fn[n1 + i] & 0xff;
			if (c >= 0x80) {
				if (c < 0xb0) c -= 0x70;
				else if (c >= 0xe0 && c < 0xf0) c -= 0xa0;
				else if (c == 0xf0) c = 1;
				else if (c == 0xf1) c = 0x51;
				else c = -992; //unknown symbols become spaces
				c += 1024;
			}
			s[i] = (char) c;
		}
		return new String(s);
	}

	/**
	 * Reverse of tostring plus a zero end: U+0411 becomes 0x81 and U+0451 0xf1; other chars keep
	 * their low byte.
	 */
	static byte[] tobytes(String s) {
		int i, c;
		char[] fn = s.toCharArray();
		byte[] b = new byte[fn.length + 1];
		for (i = 0; i < fn.length; ++i) {
			c = fn[i];
			if (c > 1024) { //Cyrillic
				c -= 1024;
				if (c >= 0x10 && c < 0x40) c += 0x70;
				else if (c >= 0x40 && c < 0x50) c += 0xa0;
				else if (c == 0x01) c = 0xf0;
				else if (c == 0x51) c = 0xf1;
			}
			b[i] = (byte) c;
		}
		b[i] = 0;
		return b;
	}

	/**
	 * Reads the zaklmax 3-byte bookmarks at n and resumes reading at the first.
	 */
	void getlabels(byte[] b, int n) {
		int i = -1;
		while (++i < zaklmax) {
			page[pagemax + i] = getint3b(b, n);
			n += 3;
		}
		textpos = page[pagemax];
	}

	/**
	 * Compares len bytes as signed values and returns the first difference, or 0.
	 */
	int memcmp(byte[] b1, int n1, byte[] b2, int n2, int len) {
		int i = -1;
		while (++i < len)
			if (b1[n1 + i] != b2[n2 + i])
				return b1[n1 + i] - b2[n2 + i];
		return 0;
	}

	/**
	 * Little-endian: bytes 50 4b 05 06 give 0x06054b50.
	 */
	public int getlong(byte[] b, int i) {
		return b[i] & 0xff | (b[i + 1] & 0xff) << 8 |
			(b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/**
	 * Stores the low 24 bits little-endian, so offsets up to 16777215 survive a save.
	 */
	void int2bytes(int x, byte[] b, int n) {
		b[n] = (byte) x;
		b[n + 1] = (byte) (x >> 8);
		b[n + 2] = (byte) (x >> 16);
	}

	int getint3b(byte[] b, int i) {
		return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16;
	}

	short getshort(byte[] b, int i) {
		return (short) (b[i] & 0xff | (b[i + 1] & 0xff) << 8);
	}

	/**
	 * Opens fname on hfile, closing the old handle, and loads its central directory into zipdir
	 * and zipidx for texts or the sound pair otherwise. The end record is read only from the
	 * file's last 22 bytes, so an archive ending in a comment is rejected; the entry count comes
	 * from offset 8, the directory's size and offset from 12 and 16. Returns the open handle, or 0
	 * after closing it on any failure.
	 */
	int loadzipdir(File textfile, int hfile, String fname, boolean filesonly,
				   boolean deb) {
		int i, space;
		try {
			if (hfile > 0) textfile.close(hfile);
			hfile = textfile.open(fname);
		} catch (IOException e) {
			return 0;
		}

		byte[] buf = new byte[pk0506size];
		try {
			if ((space = textfile.length(hfile) - pk0506size) < 0) throw new IOException();
			textfile.seek(hfile, space);
			textfile.read(hfile, buf, 0, pk0506size);
			if (getlong(buf, 0) != pk0506) throw new IOException();
			textfile.seek(hfile, getlong(buf, 16));
			if (filesonly) {
				zipdir = new byte[getlong(buf, 12)];
				zipidx = new short[getshort(buf, 8) + 1];
				textfile.read(hfile, zipdir, 0, zipdir.length);
				i = 1;
				// Each header is 46 fixed bytes plus name, extra field and comment, whose lengths
				// are at 28, 30 and 32: a 9-byte name and nothing else take 55 bytes.
				for (int k = 0, q = 1; q < zipidx.length; ++q) {
					if (getlong(zipdir, k) != pk0102) throw new IOException();
					zipidx[i++] = (short) k;
					k += pk0102size + getshort(zipdir, k + 28) + getshort(zipdir, k + 30) +
						getshort(zipdir, k + 32); //name, extra field, comment
				}
				zipidx[0] = (short) (i - 1);
			} else {
				soundzipdir = new byte[getlong(buf, 12)];
				soundzipidx = new short[getshort(buf, 8) + 1];
				textfile.read(hfile, soundzipdir, 0, soundzipdir.length);
				i = 1;
				for (int k = 0, q = 1; q < soundzipidx.length; ++q) {
					if (getlong(soundzipdir, k) != pk0102) throw new IOException();
					soundzipidx[i++] = (short) k;
					k += pk0102size + getshort(soundzipdir, k + 28) + getshort(soundzipdir, k + 30) +
						getshort(soundzipdir, k + 32); //name, extra field, comment
				}
				soundzipidx[0] = (short) (i - 1);
			}
		} catch (IOException e) {
			try {
				textfile.close(hfile);
			} catch (IOException x) {}
			return 0;
		}
		return hfile;
	}

	/**
	 * Extracts the entry whose central header starts at idx. Sizes and local header offset come
	 * from offsets 20, 24 and 42. Output goes to text (filesonly), to emulator memory at 0x14000
	 * or zx (writez80), to outhandle in pieces (writesound), or to sound. Equal sizes mean a
	 * stored copy; otherwise raw deflate is inflated in zipbufsize pieces. Returns bytes produced,
	 * 0 after a read or data error.
	 */
	int unpack(File textfile, int hfile, byte[] zipdir, int idx, boolean filesonly,
			   boolean writesound, boolean writez80) {
		int k, plen, usize, offset, j = 0;
		offset = getlong(zipdir, idx + 42); //local header
		plen = getlong(zipdir, idx + 20); //cprsize
		usize = getlong(zipdir, idx + 24);
		// An entry larger than z80.mem above 0x14000 sets fz128 and reloads the ROM before
		// anything is written.
		if (writez80 && !fz128 && (usize > z80.mem.length - 0x14000)) {
			fz128 = true;
			z80.loadrom();
		}
		inflater.reset();
		if (filesonly) {
			if (!writez80) {
				text = new byte[textend = usize];
			}
		} else sound = new byte[writesound ? outfilesize : usize];

		try {
			textfile.seek(hfile, offset);
			// The 30-byte local header goes into sign[224..253], so its name and extra lengths, at
			// 26 and 28, are read at 250 and 252.
			textfile.read(hfile, sign, 224, 30);
			textfile.seek(hfile, offset + 30 + getshort(sign, 250) + getshort(sign, 252)); //skip the local header
			if (plen == usize) { //stored
				if (filesonly) {
					if (writez80) {
						return z80.zxfilesize = textfile.read(hfile, fz128 ? z80.zx : z80.mem,
							fz128 ? 0 : 0x14000, plen);
					}
					textend = textfile.read(hfile, text, 0, plen);
					return j;
				}
				if (writesound) {
					do {
						k = textfile.read(hfile, sound, 0, Math.min(zipbufsize, usize - j));
						outfile.write(outhandle, sound, 0, k);
						j += k;
					} while (k > 0 && j < usize);
					return j;
				}
				return textfile.read(hfile, sound, 0, plen);
			}
			do {
				textfile.read(hfile, zipbuf, 0,
					Math.min(zipbufsize, plen));
				inflater.setInput(zipbuf, 0, Math.min(zipbufsize, plen));
				plen -= zipbufsize;
				try {
					// Streaming: each inflate call fills sound from its start and the bytes are
					// written out; it goes on while the buffer comes back full.
					if (!filesonly && writesound) {
						do {
							k = inflater.inflate(sound);
							outfile.write(outhandle, sound, 0, k);
							j += k;
						} while (k == sound.length);
					} else if (writez80) {
						if (fz128) k = inflater.inflate(z80.zx, j,
							z80.zx.length - j);
						else k = inflater.inflate(z80.mem, j + 0x14000,
							z80.mem.length - j - 0x14000);
						j += k;
					} else {
						k = inflater.inflate(filesonly ? text : sound, j,
							(filesonly ? text.length : sound.length) - j);
						j += k;
					}
				} catch (DataFormatException ex) {
					fmessage = 14;
					repaint();
					serviceRepaints();
					return 0;
				}
			} while (j < usize && k != 0);
		} catch (IOException e) {
			return 0;
		}
		return j;
	}

	/**
	 * Extracts every entry of archive s into a folder named after it without the 4-character
	 * extension: "a:/MUS.ZIP" gives "a:/MUS/". The player is released first; entries failing
	 * staysinfolder and folder entries are skipped, and extraction stops when free space is below
	 * the entry's size plus 10000 or an output file can't be opened.
	 */
	void unzip(String s) {
		int i;
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		if ((soundhandle = loadzipdir(soundfile, soundhandle, s, false, true)) == 0) return;
		s = s.substring(0, s.length() - 4) + "/";
		try {
			for (int k = 1;
				 k <= soundzipidx[0] && File.spaceAvailable() >=
					 getlong(soundzipdir, (i = soundzipidx[k]) + 24) + 10000; ++k) {
				String entry = new String(soundzipdir, i + pk0102size,
					getshort(soundzipdir, i + 28));
				if (!staysinfolder(entry) || entry.endsWith("/")) continue; //a folder: made with its files
				if ((outhandle = outfile.open(s + entry)) <= 0) break;
				unpack(soundfile, soundhandle, soundzipdir, i, false, true, false);
				outfile.close(outhandle);
				outhandle = 0;
			}
			if (soundhandle > 0) {
				soundfile.close(soundhandle);
				soundhandle = 0;
			}
		} catch (IOException e) {
			return;
		}
		sound = null;
	}

	/**
	 * Accepts only relative names with no colon and no ".." segment, backslashes counting as
	 * slashes: "a\b.txt" passes, "x/../y" and "/x" don't.
	 */
	private static boolean staysinfolder(String name) {
		if (name.length() == 0 || name.charAt(0) == '/' || name.charAt(0) == '\\' ||
			name.indexOf(':') >= 0) return false;
		String n = name.replace('\\', '/');
		int start = 0;
		while (start <= n.length()) {
			int end = n.indexOf('/', start);
			if (end < 0) end = n.length();
			if (n.substring(start, end).equals("..")) return false;
			start = end + 1;
		}
		return true;
	}

	void saveparam() { //ini writing
		boolean asave;
		int i, l;

		if (filename == null) offile = filenuminzip = 0;
		// A file without a record gets one at offsound, which moves past the 22 fixed bytes and
		// the zero-terminated name: the first file "a:/BOOK.TXT" after the 72-byte header gets
		// offile 72, and offsound becomes 106.
		if (asave = offile == 0 && filename != null) {
			offile = offsound;
			offsound += (filenamepath + filename).length() +
				1 + filerecsize;
		}
		if (soundname == null) soundnuminzip = l = 0;
		else l = (soundnamepath + soundname).length() + 1;
		// Header: 0 'H', 1-3 offsound, 4-6 offile, 7 and 8 option bits, 9 sound path length with
		// its zero, 10-15 the two colours, 16-29 font, code page, spacing, level, fps, repeat,
		// light and timer settings, 30-31 sound entry, 32 mhz, 33 more option bits, 34 zstep, 35
		// txtbufshift, two zeros; key[] follows at 38 for 72 bytes.
		byte[] b = {'H', (byte) offsound, (byte) (offsound >> 8), (byte) (offsound >> 16),
			(byte) offile, (byte) (offile >> 8), (byte) (offile >> 16),
			(byte) ((fdelcr ? 1 : 0) | (fperenos ? 2 : 0) |
				(fshirina ? 4 : 0) | (ftab ? 8 : 0) | (fbigfont ? 16 : 0) |
				(frotate ? 32 : 0) | (frnd ? 64 : 0) | (fmute ? 128 : 0)),
			(byte) ((fupdn ? 1 : 0) | (fautoplay ? 2 : 0) | (fhidden ? 4 : 0) |
				(fshowidx ? 8 : 0) | (fzxrotate ? 16 : 0) | (f123down ? 32 : 0) |
				(fshowmid ? 64 : 0) | (fzxsmall ? 128 : 0)),
			(byte) l, //soundnamelen
			(byte) foncolor, (byte) (foncolor >> 8), (byte) (foncolor >> 16),
			(byte) bkcolor, (byte) (bkcolor >> 8), (byte) (bkcolor >> 16),
			foncur, codepage, fondeltay, vol, (byte) fps, repeat, light,
			autoexit, autosave, eyeguard, autostop, slideshow1, slideshow2, slideshow3,
			(byte) soundnuminzip, (byte) (soundnuminzip >> 8), (byte) mhz,
			(byte) ((faltkey ? 1 : 0) | (fz128 ? 2 : 0) | (ldir ? 4 : 0) | (fenglish ? 8 : 0) |
				(fc65 ? 16 : 0) | (funzipnall ? 32 : 0) | (fsna ? 64 : 0)),
			zstep, txtbufshift, 0, 0};
		if (fsiemens) {
			try {
				inifile.seek(inihandle, 0);
				inifile.write(inihandle, b, 0, b.length);
				inifile.write(inihandle, key, 0, key.length);
				if (filename != null) {
					// An existing record is updated from its fourth byte on, only the bookmarks; a
					// new one gets length, entry number, bookmarks and name.
					inifile.seek(inihandle, offile + (!asave ? 4 : 0));
					if (asave) {
						b[0] = (byte) ((filenamepath + filename).length() + 1);
						b[1] = 0;
						b[2] = (byte) filenuminzip;
						b[3] = (byte) (filenuminzip >> 8);
						i = 4;
					} else i = 0;
					// Bookmark 0 holds the current position.
					page[pagemax] = textpos;
					for (int n = 0; n < zaklmax; ++n, i += 3)
						int2bytes(page[pagemax + n], b, i);
					inifile.write(inihandle, b, 0, i);
					if (asave) {
						byte[] name = tobytes((filenamepath + filename).toUpperCase());
						inifile.write(inihandle, name, 0, name.length);
					}
				}
				if (l > 0) {
					inifile.seek(inihandle, offsound);
					inifile.write(inihandle, tobytes((soundnamepath + soundname).toUpperCase()), 0, l);
				}
			} catch (IOException ex) {}
		} else {
			try {
				RecordStore rec = RecordStore.openRecordStore("ReadPlayZX",
					true);
				// Without the file API only header and keys are kept, in record 1 of a
				// RecordStore; there are no per-file records.
				byte[] r = new byte[paramlength]; //the settings and the ZX keys
				System.arraycopy(b, 0, r, 0, b.length);
				System.arraycopy(key, 0, r, b.length, key.length);
				if (rec.getNumRecords() == 0) rec.addRecord(r, 0, r.length);
				else rec.setRecord(1, r, 0, r.length);
				rec.closeRecordStore();
			} catch (RecordStoreException ex) {}
		}
	}

	int loadparam() {
		int i = 0, k, l;
		byte[] s, b = null;
		if (fsiemens || (b = loadRMS()) == null) {
			try {
				if (!fsiemens) throw(new IOException(""));
				if (!bstart) inihandle = inifile.open(new String(sign,
					i = fonidx[fonidx[fonmax]], strlen(sign, i)));
				else inifile.seek(inihandle, 0);
				b = new byte[i = inifile.length(inihandle)];
				if (i < paramlength || inihandle < 0 ||
					inifile.read(inihandle, b, 0, i) < i ||
					b[0] != 'H') throw(new IOException(""));
			} catch (IOException
				e2) {
				// After start a bad settings file is left as is; defaults are written only at
				// start.
				if (bstart) return 0;
				try {
					InputStream in = this.getClass().getResourceAsStream("/Read.idx");
					b = new byte[i = paramlength];
					in.read(b, 0, b.length);
					in.close();
					if (fsiemens) inifile.write(inihandle, b, 0, b.length);
					else { //default ZX keys
						b[39] = 3;
						b[42] = 43;
						b[45] = 25;
						b[48] = 38;
					}
				} catch (IOException e1) {
				}
			}
			if ((offsound = getint3b(b, 1)) > i) return 0;
		}

		if (bstart) { //search the labels of the current file
			s = tobytes((filenamepath + filename).toUpperCase());
			l = s.length;
			// Records run from the header's end to offsound, each 22 bytes plus its name; cheap
			// checks of length, two name bytes and entry number come before the full comparison.
			for (offile = paramlength; offile < offsound; offile += k + filerecsize)
				if ((k = b[offile] & 0xff) == l &&
					b[offile + filerecsize - 6 + l] == s[l - 6] &&
					b[offile + filerecsize - 7 + l] == s[l - 7] &&
					b[offile + 2] == (byte) numinzip &&
					memcmp(b, offile + filerecsize, s, 0, l) == 0 &&
					b[offile + 3] == (byte) (numinzip >> 8)) {
					getlabels(b, offile + 4);
					return offile;
				}
			for (i = 0; i < zaklmax; ++i)
				page[pagemax + i] = textpos = 0;
			offile = 0;
			return offile;
		}
		fdelcr = (b[7] & 1) != 0;
		fperenos = (b[7] & 2) != 0;
		fshirina = (b[7] & 4) != 0;
		ftab = (b[7] & 8) != 0;
		fbigfont = (b[7] & 16) != 0;
		frotate = (b[7] & 32) != 0;

		frnd = (b[7] & 64) != 0;
		fmute = (b[7] & 128) != 0;
		fupdn = (b[8] & 1) != 0;
		fautoplay = (b[8] & 2) != 0;
		fhidden = (b[8] & 4) != 0;
		fshowidx = (b[8] & 8) != 0;
		fzxrotate = (b[8] & 0x10) != 0;
		f123down = (b[8] & 32) != 0;
		fshowmid = (b[8] & 64) != 0;
		fzxsmall = (b[8] & 128) != 0;
		faltkey = (b[33] & 1) != 0;
		ldir = (b[33] & 4) != 0;
		fenglish = (b[33] & 8) != 0;
		fc65 = (b[33] & 16) != 0;
		funzipnall = (b[33] & 32) != 0;
		fsna = (b[33] & 64) != 0;
		foncolor = getint3b(b, 10);
		bkcolor = getint3b(b, 13);

		foncur = b[16];
		codepage = b[17];
		fondeltay = b[18];

		vol = b[19];
		fps = b[20] & 0xff;
		repeat = b[21];
		light = b[22];

		autoexit = b[23];
		autosave = b[24];
		eyeguard = b[25];

		autostop = b[26];
		slideshow1 = b[27];
		slideshow2 = b[28];
		slideshow3 = b[29];

		soundnuminzip = getshort(b, 30);
		mhz = b[32] & 0xff;
		zstep = b[34] == 0 ? 1 : b[34];
		// Text buffer size: txtbufshift 0 gives 32768 bytes, 4 gives 524288.
		txtbufsize = 1 << ((txtbufshift = b[35]) + 15);

		System.arraycopy(b, 38, key, 0, key.length);
		if ((offsound = getint3b(b, 1)) == 0) offsound = paramlength;

		if ((offile = getint3b(b, 4)) > 0) {
			numinzip = getshort(b, offile + 2);
			getlabels(b, offile + 4);
			String ss = tostring(b, offile + filerecsize, (b[offile] & 0xff) - 1);
			i = ss.lastIndexOf('/') + 1;
			filenamepath = ss.substring(0, i);
			filename = ss.substring(i);
		}
		if (b[9] != 0) {
			String ss = tostring(b, offsound, (b[9] & 0xff) - 1);
			i = ss.lastIndexOf('/') + 1;
			soundnamepath = ss.substring(0, i);
			soundname = ss.substring(i);
		}
		return offile;
	}

	/**
	 * Shows s in red as message 22 for 3 s, blocking the caller; at most 22 bytes with the zero
	 * end are copied. fzx is cleared during the repaint so paint draws the message, and fyesno -1
	 * makes the next key only close it.
	 */
	void error(String s) {
		int k = foncolor;
		foncolor = 0xff0000;
		boolean l = fzx;
		fzx = false;
		byte[] b = tobytes(s);
		int len;
		if ((len = strlen(b, 0) + 1) > ErrMessage) len = ErrMessage;
		fmessage = ErrMessage;
		System.
			arraycopy(b, 0, sign, fonidx[fonidx[fonmax] + ErrMessage], len);
		repaint();
		serviceRepaints();
		fzx = l;
		foncolor = k;
		fyesno = -1;
		try { Thread.sleep(3000); } catch (InterruptedException e) {}
	}

	/**
	 * Sets device flags from substrings of the microedition.platform property: fsiemens, which
	 * turns on the file API paths, is set only from fx65 or fx75, and stays false when any
	 * substring of the first group matches. Otherwise fnojsr is set when the FileConnection
	 * version property lacks "1.0"; String.valueOf turns a missing property into "null".
	 */
	void getmobile() {
		String mobile = System.getProperty("microedition.platform").
			toUpperCase();
		if (!(mobile.
			indexOf("650") >= 0 || mobile.indexOf("700") >= 0 ||
			mobile.indexOf("750") >= 0 || mobile.indexOf("850") >= 0 ||
			(fs75 = mobile.indexOf("S65") >= 0))) {
			fx65 = mobile.indexOf("65") >= 0 || mobile.indexOf("70") >= 0 ||
				mobile.startsWith("CF62") ||
				mobile.endsWith("6V") || mobile.endsWith("6T");
			fx75 = mobile.indexOf("75") >= 0 || mobile.indexOf("80") >= 0 ||
				mobile.indexOf("85") >= 0;
			fsiemens = fx65 | fx75;
		}
		if (!fsiemens) {
			fnojsr = String.valueOf(System.getProperty("microedition.io.file.FileConnection.version")).indexOf(
				"1.0") <
				0;
		}
	}

	/**
	 * Returns record 1 of the settings store, or null when the store or record can't be read.
	 */
	byte[] loadRMS() {
		byte[] b = null;
		try {
			RecordStore rec = RecordStore.openRecordStore("ReadPlayZX",
				false);
			b = rec.getRecord(1);
			rec.closeRecordStore();
		} catch (RecordStoreException ex) { b = null; }
		return b;
	}

	/**
	 * Decodes an MP3 into memory and writes it as a WAV whose name replaces '.' with '_':
	 * "SONG.MP3" gives "SONG_MP3.WAV". Nothing is written unless free space exceeds the length
	 * plus 10000; the list is dropped so paint reads the folder again.
	 */
	void mp3towav(String path, String filename) {
		fmessage = 2;
		repaint();
		File sfile = new File();
		int len, hwav;
		try {
			sound = new byte[mp3buffer];
			mp3 = new MP3(this);
			len = mp3.decode(path, filename, sound);
			if (len > 0 && File.spaceAvailable() > len + 10000) {
				hwav = sfile.
					open(path + filename.replace('.', '_') + ".WAV");
				try {
					sfile.write(hwav, sound, 0, len);
					File.truncate(hwav, len);
				} finally {
					sfile.close(hwav);
				}
			}
		} catch (IOException ex1) {}

		if (menunum == 0) filelist = null;
		else soundlist = null;
		sound = null;
		mp3.exit();
		mp3 = null;
		fpaint = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws a bar 98 pixels long over the turned-back buffer, filling len rows for len percent
	 * clamped to 0 to 100, turns it again and shows it at once.
	 */
	void progressbar(int len /*percent*/) {
		if (len < 0) len = 0;
		if (len > 100) len = 100;
		if (frotate)
			if (fc65) rotate2();
			else rotate();
		int x0 = (height - 98) >> 1;
		int y0 = ((width - fonsizey) >> 1) + 20;
		window(x0, y0, 98, fonsizey);
		int pos = (x0 + 1) * width - y0 - fonsizey;
		for (int k = 0; k < len; ++k, pos += width) {
			for (int y = 0; y < fonsizey; ++y) screen[pos + y] = foncolor;
		}
		if (frotate) rotate();
		fmessage = 2;
		repaint();
		serviceRepaints();
	}

	/**
	 * Repaints while emulator mode is on; z80start schedules it every 1000 / fps ms.
	 */
	private static class TimerRepaint extends TimerTask {
		private final ReadPlay play;

		private TimerRepaint(ReadPlay play) {
			this.play = play;
		}

		public void run() {
			if (play.fzx) play.repaint();
		}
	}

	/**
	 * Every 500 ms counts timeslide down; at zero it resets it to slideshow and asks the UI thread
	 * through callSerially to turn the page, checking fslideshow again there in case the show
	 * stopped meanwhile.
	 */
	private static class TimerSlide extends TimerTask {
		private final ReadPlay play;

		private TimerSlide(ReadPlay play) {
			this.play = play;
		}

		public void run() {
			if (play.fslideshow) {
				if (play.timeslide > 0) --play.timeslide;
				else {
					Display.getDisplay(play.main).callSerially(new Runnable() {
						public void run() {
							if (play.fslideshow) play.PgDn(true, true);
						}
					});
					play.timeslide = play.slideshow;
				}
			}
		}
	}

	/**
	 * Runs once a minute: refreshes the statistics clock, saves settings every autosave minutes,
	 * stops playback after autostop idle minutes, exits after autoexit idle minutes, turns the
	 * light off after light idle minutes, and vibrates 800 ms on the hour and 500 ms on minutes
	 * divisible by eyeguard.
	 */
	private static class TimerMinute extends TimerTask {
		private final ReadPlay play;

		private TimerMinute(ReadPlay play) {
			this.play = play;
		}

		public void run() {
			if (play.fstat) {
				play.repaint();
				play.serviceRepaints();
			}

			if (play.autosave > 0 && ++play.timesave >= play.autosave) {
				play.timesave = 0;
				play.saveparam();
			}
			if (play.autostop > 0 && play.fplay && ++play.timestop >= play.autostop) {
				play.timestop = 0;
				if (play.player != null) {
					try { play.player.stop(); } catch (MediaException
						e) {}
					play.fplay = false;
				}
			}
			if (play.autoexit > 0 && ++play.timeexit >= play.autoexit) play.exit();

			if (play.light > 0 && play.timelight < play.light)
				if (++play.timelight == play.light && play.fsiemens) Light.setLightOff();

			if (play.eyeguard > 0) {
				if ((play.tmp = Calendar.getInstance().get(Calendar.MINUTE)) ==
					0)
					Vibrator.
						triggerVibrator(800);
				else if (play.tmp % play.eyeguard == 0) Vibrator.triggerVibrator(500);
			}
		}
	}
}

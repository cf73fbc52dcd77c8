/*
 * Drives ReadPlay with simulated key presses to test the music features on sounds created at
 * setup: a folder with MIDI, WAV, a text file and a subfolder, plus a zip of three tracks. The
 * lettered tests share one ReadPlay and run in name order, each starting from the state the
 * previous one left, so renaming or reordering them changes what they test.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.zip.*;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.*;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/* The music jobs, run in order through ReadPlay as Main starts it, on sounds made here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
	static final int FIRE = ReadPlay.K_FIRE, DOWN = ReadPlay.K_DOWN, MENU = ReadPlay.K_SOFT_LEFT,
		EXIT = ReadPlay.K_EXIT, LEFT = ReadPlay.K_LEFT, CALL = ReadPlay.K_CALL, ON = Player.STARTED;
	static ReadPlay p;

	/**
	 * The WAV is silence at 8 samples per millisecond. The MIDI ends with a note-off at ms * 96 /
	 * 100 ticks, so 2000 ms gives 1920 ticks, two seconds at 960 ticks a second.
	 */
	static byte[] sound(String name, int ms) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (name.endsWith(".wav")) {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[ms * 8]),
				new AudioFormat(8000, 8, 1, true, false), ms * 8), AudioFileFormat.Type.WAVE, o);
		} else {
			Sequence s = new Sequence(Sequence.PPQ, 480); //960 ticks a second
			s.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ms * 96 / 100));
			MidiSystem.write(s, 0, o);
		}
		return o.toByteArray();
	}

	static void keys(int... k) throws Exception {
		Phone.keys(p, k);
		// The pause lets the event thread handle the keys before the assertions.
		Thread.sleep(100);
	}

	static void music(int item) throws Exception { //an item of the music menu
		keys(MENU);
		for (int i = 1; i < item; ++i) keys(DOWN);
		keys(FIRE, EXIT);
	}

	static void open(int pos) throws Exception { //a place in the sound list shown
		// At most 9 steps, so a position never reached cannot loop forever.
		for (int i = 0; p.menupos != pos && i < 9; ++i) keys(DOWN);
		keys(FIRE);
	}

	@BeforeClass
	public static void start() throws Exception {
		p = Phone.start("cx65");
		Phone.file("a:/m/sub").mkdirs();
		String[] s = {"a.mid", "b.wav", "c.mid", "d.txt"};
		for (int i = 0; i < s.length; ++i)
			new FileOutputStream(Phone.file("a:/m/" + s[i])).write(sound(s[i], 60000));
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Phone.file("a:/m/s.zip")));
		s = new String[] {"e.mid", "f.wav", "the_g_song.mid"};
		for (int i = 0; i < s.length; ++i) {
			z.putNextEntry(new ZipEntry(s[i]));
			z.write(sound(s[i], i == 0 ? 2000 : 60000));
		}
		z.close();
	}

	@Test
	public void a_openShowsSoundsOnlyAndPlays() throws Exception {
		keys(MENU, FIRE); //music, open sound
		open(2); //m/
		// The first entry of soundidx is the count of kept entries.
		assertEquals(5, p.soundidx[0]); //sub, a, b, c, s.zip: no d.txt
		open(4);
		assertEquals("b.wav", p.soundname);
		assertEquals(ON, p.player.getState());
	}

	@Test
	public void b_callKeyPausesAndResumes() throws Exception {
		keys(CALL);
		assertEquals(Player.PREFETCHED, p.player.getState());
		keys(CALL);
		assertEquals(ON, p.player.getState());
	}

	@Test
	public void c_randomNeverTheSameNorAFolderOrZip() throws Exception {
		for (int i = 0; i < 12; ++i) {
			String s = p.soundname;
			keys(LEFT);
			// Each pick differs from the last and ends in d or v, so it is a .mid or .wav.
			assertNotEquals(s, p.soundname);
			assertTrue(p.soundname.endsWith("d") || p.soundname.endsWith("v"));
		}
	}

	@Test
	public void d_inOrderLeftStarHeadsetGoOnRightGoesBack() throws Exception {
		music(3); //random off
		for (int i = 0; !p.soundname.equals("b.wav") && i < 3; ++i) keys(LEFT);
		String got = "";
		int[] k = {LEFT, '*', ReadPlay.K_GARNITURE, ReadPlay.K_RIGHT};
		for (int i = 0; i < k.length; ++i) {
			keys(k[i]);
			got += p.soundname + " ";
		}
		// Expected order after b.wav, skipping the zip and the subfolder.
		assertEquals("c.mid a.mid b.wav a.mid ", got); //past s.zip and sub/
	}

	@Test
	public void e_oneAndThreeSetTheVolume() throws Exception {
		keys('1', '3', '3');
		// The level reached from what earlier tests left.
		assertEquals(75, p.vol);
		assertEquals(75, ((VolumeControl) p.player.getControl("VolumeControl")).getLevel());
	}

	@Test
	public void f_zipTrackOnTheStatusScreen() throws Exception {
		keys(MENU, FIRE);
		open(6); //s.zip
		open(3);
		assertEquals(ON, p.player.getState());
		keys('5');
		int i = Phone.count(p.screen, p.foncolor);
		keys(LEFT); //on to the_g_song.mid
		assertEquals(3, p.soundnuminzip);
		// '5' shows the status screen; the longer track name draws more foreground pixels.
		assertTrue(Phone.count(p.screen, p.foncolor) > i + 50);
		keys('5');
	}

	@Test
	public void g_repeatThenTheNextTrackStartsByItself() throws Exception {
		music(2); //repeat 2
		keys(MENU, FIRE);
		open(2); //e.mid, 2 s
		keys(MENU, FIRE); //the sound list open meanwhile
		// e.mid lasts 2 s and repeats once, so the next track starts after about 4 s.
		Thread.sleep(4000);
		assertEquals(3, p.menupos);
		assertEquals(3, p.menuold); //the highlight moves with the cursor
		open(2);
		keys(MENU); //another menu open meanwhile
		Thread.sleep(2000);
		assertEquals(1, p.soundnuminzip);
		Thread.sleep(2000);
		assertEquals(2, p.soundnuminzip);
		assertEquals(ON, p.player.getState());
		assertEquals(1, p.menupos); //its cursor stays
		keys(EXIT);
	}

	@Test
	public void h_autoStop() throws Exception {
		keys(ReadPlay.K_SOFT_RIGHT);
		for (int i = 0; i < 11; ++i) keys(i == 4 ? FIRE : DOWN); //timers, its 7th item
		keys(FIRE, EXIT, EXIT); //stop after 10 minutes
		// Each run counts one minute; the tenth stops playback.
		for (int i = 0; i < 9; ++i) p.timerminute.run();
		assertEquals(ON, p.player.getState());
		p.timerminute.run();
		assertEquals(Player.PREFETCHED, p.player.getState());
	}

	@Test
	public void i_autoplayAndTheLastSoundAtTheNextStart() throws Exception {
		keys(MENU, FIRE);
		open(1); //out of the zip
		open(4); //b.wav
		music(5); //autoplay
		p.exit();
		p = Phone.boot("cx65");
		// The name comes back in the case stored in the settings record.
		assertEquals("B.WAV", p.soundname);
		assertEquals(ON, p.player.getState());
		keys(LEFT);
		assertEquals("c.mid", p.soundname);
	}

	@Test
	public void j_muteLetsThePlayerKeysPageTheText() throws Exception {
		music(4);
		int t = p.textpos;
		// With sound muted, LEFT pages the text and the track stays.
		keys(CALL, LEFT);
		assertEquals("c.mid", p.soundname);
		assertEquals(ON, p.player.getState());
		assertTrue(p.textpos > t);
	}

	@Test
	public void k_s65SaysNotSupported() throws Exception {
		p.exit();
		p = Phone.boot("s65");
		keys(MENU);
		int i = Phone.count(p.screen, p.foncolor);
		keys(FIRE);
		assertNotEquals(i, Phone.count(p.screen, p.foncolor)); //the message
		// The music menu stays open with its items and no sound list is built.
		assertEquals(6, p.menunum);
		assertNull(p.soundlist);
	}

	@Test
	public void soundListFilter() throws Exception {
		String[] s = {"1.AMR", "2.imy", "3.txt", "4.idx", "5.Zip", "6.mp3", "7.acc", "8.Wav", "9.MID"};
		short[] i = p.getidx("a:/", s, false);
		// Entry 0 is the count; then come the indices of the kept names, with fzip marking the
		// zip; .txt and .idx are dropped and the unused tail stays 0.
		assertArrayEquals(new short[] {7, 0, 1, 4 | ReadPlay.fzip, 5, 6, 7, 8, 0, 0}, i);
	}
}

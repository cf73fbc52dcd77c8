/*
 * Starts a ReadPlay under the Phone harness, puts a real MP3 and a file that is not an MP3 on
 * drive a:, and checks the WAV that mp3towav writes beside the source and the sound that loadsound
 * plays. The 8 kHz mono input gives a 2000 Hz WAV because decoding keeps one byte per four
 * samples.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/* tone.mp3: 1 s of 500 Hz, mono, 8 kHz, 8 kbit/s (lame); it decodes to a WAV of 2000 Hz */
public class MP3Test {
	static ReadPlay p;

	@BeforeClass
	public static void start() throws Exception {
		p = Phone.start("cx65");
		Phone.write("a:/T.MP3", Files.readAllBytes(Paths.get(MP3Test.class.getResource("/tone.mp3").toURI())));
		Phone.write("a:/X.MP3", "not an mp3".getBytes());
	}

	@Test
	public void mp3towavWritesTheWavBeside() throws Exception {
		Phone.on(p, () -> p.mp3towav("a:/", "T.MP3"));
		byte[] w = Files.readAllBytes(Phone.file("a:/T_MP3.WAV").toPath());
		ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(w, 0, 4));
		assertEquals("WAVEfmt ", new String(w, 8, 8));
		assertEquals("data", new String(w, 36, 4));
		assertEquals(w.length - 8, b.getInt(4));
		assertEquals(w.length - 44, b.getInt(40));
		// 8000 Hz divided by four.
		assertEquals(2000, b.getInt(24));
		assertEquals(1, b.getShort(22));
		assertEquals(8, b.getShort(34));
		// One second at 2000 bytes a second; the upper bound leaves room for extra frames.
		assertTrue(w.length > 44 + 2000 && w.length < 44 + 2600);
		assertFalse(p.fmp3);
		Phone.on(p, () -> p.mp3towav("a:/", "X.MP3"));
		// Input with no decodable samples yields no WAV.
		assertFalse(Phone.file("a:/X_MP3.WAV").exists());
	}

	@Test
	public void loadsoundPlaysTheDecodedWav() throws Exception {
		Phone.on(p, () -> p.loadsound("a:/", "T.MP3", 1, true));
		assertEquals("RIFF", new String(p.sound, 0, 4));
		assertEquals(Player.STARTED, p.player.getState());
		// Duration in microseconds, between 1 and 1.3 seconds.
		assertTrue(p.player.getDuration() > 1000000 && p.player.getDuration() < 1300000);
		Phone.on(p, () -> p.loadsound("a:/", "X.MP3", 1, true));
		// A failed decode leaves neither a player nor a sound.
		assertNull(p.player);
		assertNull(p.sound);
	}
}

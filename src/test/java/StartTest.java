/*
 * Boots with no file, then checks that the whole built-in help is loaded, shown from its start and
 * drawn in the text colour.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheHelpAsTheFirstPage() throws Exception {
		ReadPlay p = Phone.start("cx65");
		assertNull(p.filename);
		assertEquals(ReadPlay.class.getResourceAsStream("/Help.txt").available(), p.textend);
		assertEquals(0, p.textpos);
		assertTrue(Phone.count(Phone.shown(p), p.foncolor) > 1000);
	}
}

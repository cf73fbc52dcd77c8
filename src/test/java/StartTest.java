import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheHelpAsTheFirstPage() throws Exception {
		ReadPlay p = Phone.start("cx65");
		assertNull(p.filename);
		assertEquals(ReadPlay.class.getResourceAsStream("/Help.txt").available(), p.textend);
		assertTrue(p.textnextpos > 0);
		int ink = 0;
		for (int i = 0; i < p.screenlength; ++i) if (p.screen[i] == p.foncolor) ++ink;
		assertTrue(ink > 1000);
	}
}

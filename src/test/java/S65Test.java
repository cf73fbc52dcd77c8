import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/* A phone without the Siemens API: built-in texts, "not supported", settings in RMS, exit. */
public class S65Test {
	@Test
	public void builtInTextsSettingsInRmsAndExit() throws Exception {
		ReadPlay p = Phone.start("s65");
		assertFalse(p.fsiemens || p.fnojsr);
		System.clearProperty("microedition.io.file.FileConnection.version"); //a phone without the file API
		// getmobile runs again after the property is cleared, so fnojsr is decided anew.
		Phone.on(p, p::getmobile);
		assertTrue(p.fnojsr);
		Phone.menu(p, 1, 0);
		Phone.keys(p, '1');
		byte[] one = new byte[200];
		int n = ReadPlay.class.getResourceAsStream("/1.TXT").read(one);
		assertEquals(new String(one, 0, n), new String(p.text, 0, p.textend));
		Phone.keys(p, Phone.LEFT);
		p.menupos = 1;
		Phone.keys(p, Phone.FIRE);
		assertEquals(6, p.menunum);
		assertNull(p.soundlist);
		Phone.keys(p, '1');
		Phone.menu(p, 3, 8);
		Phone.keys(p, '1', '1');
		byte[][] rec = new byte[1][];
		Phone.on(p, () -> {
			p.saveparam(); //the first record of an empty store
			try {
				RecordStore rs = RecordStore.openRecordStore("ReadPlayZX", false);
				rec[0] = rs.getRecord(1);
				rs.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// These are changed after the save, so loadparam must bring them back from the record.
			p.fshirina = false;
			p.key[5] = 0;
			p.bstart = false;
			p.loadparam();
			p.bstart = true;
		});
		assertEquals(ReadPlay.paramlength, rec[0].length);
		assertEquals(4, rec[0][7] & 4);
		assertTrue(p.fshirina);
		// key[5] is stored at byte 38 + 5, so the key table starts at byte 38.
		assertEquals(p.key[5], rec[0][38 + 5]);
		assertEquals(19, p.key[5]);
		Phone.keys(p, Phone.LEFT);
		p.menupos = 8;
		Phone.keys(p, Phone.FIRE); //exit from the music menu
		assertNull(p.screen);
	}
}

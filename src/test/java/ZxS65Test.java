import static org.junit.Assert.*;

import org.junit.Test;

/* ZX Spectrum as the S65, without the Siemens API: the demo and the built-in slots come from the jar */
public class ZxS65Test {
	@Test
	public void demoAndSlotFromTheJar() throws Exception {
		ZxTest.p = Phone.start("s65");
		ZxTest.demo();
		// Zeroing this byte blanks pixel (60, 44), so red again shows the slot came from the jar.
		ZxTest.p.z80.mem[0x58a7] = 0;
		ZxTest.act(9, 2);
		ZxTest.p.yesno('0');
		assertEquals(ZxTest.red, ZxTest.at(60, 44));
	}
}

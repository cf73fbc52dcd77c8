import javax.microedition.lcdui.Graphics;

class Z80 {
	ReadPlay play;
	byte[] mem, zx;
	int zxfilesize, tstatesPerInterrupt;
	int[] keylines = new int[8];

	Z80(ReadPlay play) {
		this.play = play;
	}

	void loadrom() {}
	void zxspstart(boolean restore) {}
	void execute() {}
	void saveZ80(byte[] buf, int off) {}
	void zxpaint(Graphics g) {}
	void zxpaintsmall(Graphics g) {}
	void zxpaintrotate(Graphics g) {}
}

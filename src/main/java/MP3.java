class MP3 {
	ReadPlay play;

	MP3(ReadPlay play) {
		this.play = play;
	}

	int decode(String path, String name, byte[] out) {
		return 0;
	}

	void exit() {}
}

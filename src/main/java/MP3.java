/*
 * Decodes an MP3 file frame by frame with JLayer into the caller's byte array as 8-bit mono
 * samples, then writes a 44-byte WAV header in front of them. decode reads the file through a
 * Siemens File handle wrapped as an InputStream, and counts the bytes read into done so it can
 * report progress through ReadPlay's progressbar. ReadPlay's fmp3 flag is raised at the start and
 * cleared at the end, and clearing it from outside stops the loop. decode leaves the stream and
 * handle open; exit closes them.
 */
import java.io.IOException;
import java.io.InputStream;

import com.siemens.mp.io.File;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/* MP3 to WAV (mono, 8 bits, a quarter of the MP3's rate) with JLayer */
class MP3 {
	ReadPlay play;
	File file = new File();
	/**
	 * size is one hundredth of the file length plus one, so done / size gives the percent of the
	 * file read so far.
	 */
	int handle, size, done;
	Bitstream bits;
	Decoder dec;

	MP3(ReadPlay play) {
		this.play = play;
	}

	int decode(String path, String name, byte[] out) {
		int pos = 44, rate = 0, pc = 0, i, j, k, n, ch, s;
		play.fmp3 = true;
		try {
			handle = file.open(path + name);
			// The +1 keeps size above zero for files under 100 bytes, so the division in the
			// progress step cannot throw.
			size = file.length(handle) / 100 + 1;
			bits = new Bitstream(new InputStream() {
				public int read() throws IOException {
					byte[] b = new byte[1];
					// The mask gives 0..255, so a 0xFF byte is not mistaken for the -1 that marks
					// the end.
					return read(b, 0, 1) > 0 ? b[0] & 0xff : -1;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					if (len <= 0) return 0;
					// A result of 0 or less from file.read becomes -1, the end of the stream for
					// Bitstream.
					len = file.read(handle, b, off, len);
					done += len;
					return len > 0 ? len : -1;
				}
			});
			dec = new Decoder();
			Header h;
			// A decode error jumps to the catch below, and the samples already written are kept.
			while (play.fmp3 && pos < out.length && (h = bits.readFrame()) != null) {
				SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bits);
				short[] b = sb.getBuffer();
				n = sb.getBufferLength();
				// Each output byte averages channels times four interleaved samples, which
				// quarters the rate. For mono 8000 Hz, ch = 4 and rate = 2000, so 1152 samples
				// give 288 bytes.
				ch = sb.getChannelCount() << 2;
				if (rate == 0) rate = sb.getSampleFrequency() >> 2;
				for (i = 0; i + ch <= n && pos < out.length; i += ch) {
					for (s = 0, j = i; j < i + ch; ++j) s += b[j];
					// The signed 16-bit average shifted right by 8 lies in -128..127; adding 128
					// makes it unsigned 8-bit. Averages of -32768 and 32767 give 0 and 255.
					out[pos++] = (byte) ((s / ch >> 8) + 128);
				}
				bits.closeFrame();
				k = Math.max(done / size, (pos - 44) * 100 / (out.length - 44));
				// The bar is redrawn only after at least 5 more points.
				if (k >= pc + 5) play.progressbar(pc = k);
			}
		} catch (Exception e) {}
		play.fmp3 = false;
		// With no samples no header is written, and 0 tells the caller nothing was decoded.
		if (pos == 44) return 0;
		// The template holds the fixed fields of a PCM mono 8-bit header; the blanks are the sizes
		// and rates filled in below.
		byte[] w = "RIFF    WAVEfmt \20\0\0\0\1\0\1\0        \1\0\10\0data    ".getBytes();
		System.arraycopy(w, 0, out, 0, 44);
		put(out, 4, pos - 8);
		put(out, 24, rate);
		// One byte per sample, so the byte rate equals the sample rate.
		put(out, 28, rate);
		put(out, 40, pos - 44);
		return pos;
	}

	static void put(byte[] b, int at, int v) {
		// Writes v as four little-endian bytes.
		for (int i = 0; i < 4; ++i, v >>= 8) b[at + i] = (byte) v;
	}

	void exit() {
		try {
			if (bits != null) bits.close();
			if (handle > 0) file.close(handle);
		} catch (Exception e) {}
		bits = null;
		dec = null;
		handle = 0;
	}
}

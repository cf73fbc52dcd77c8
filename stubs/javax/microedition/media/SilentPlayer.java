/*
 * Stand-in for the phone's media player: a Player of MIDI or WAV that plays in
 * silence for the media's real length (taken with javax.sound, which reads files
 * without a sound device), loops as setLoopCount() says, posts END_OF_MEDIA when
 * it has played out, and prints a line at each start, stop and end.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

class SilentPlayer implements Player, VolumeControl, Runnable {
	String name, type;
	long len, pos, since;	// ms: one loop, played of it until since
	int state = UNREALIZED, loops = 1, left = 1, level = 100;
	boolean mute;
	Thread thread;
	Vector listeners = new Vector();

	SilentPlayer(String name, byte[] b) throws MediaException {
		this.name = name;
		String head = new String(b, 0, Math.min(12, b.length));
		try {
			if (head.startsWith("MThd")) {
				len = MidiSystem.getSequence(new ByteArrayInputStream(b)).getMicrosecondLength() / 1000;
				type = "audio/midi";
			} else if (head.startsWith("RIFF") && head.endsWith("WAVE")) {
				AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(b));
				len = (long) (f.getFrameLength() * 1000L / f.getFormat().getFrameRate());
				type = "audio/x-wav";
			}
		} catch (Exception e) {
			throw new MediaException(name + ": " + e);
		}
		if (type == null) throw new MediaException(name + ": not MIDI or WAV");
		len = Math.max(len, 1);
	}

	void say(String what) {
		long at = state == STARTED ? pos + System.currentTimeMillis() - since : pos;
		System.out.println("media: " + what + " " + name + " at " + at + " of " + len + " ms, loop " +
			(loops - left + 1) + " of " + (loops < 0 ? "ever" : "" + loops) + ", volume " + (mute ? 0 : level));
	}

	public void realize() { if (state == UNREALIZED) state = REALIZED; }
	public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }

	public synchronized void start() {
		if (state == CLOSED) throw new IllegalStateException("closed");
		if (state == STARTED) return;
		prefetch();
		state = STARTED;
		since = System.currentTimeMillis();
		say("start");
		(thread = new Thread(this)).start();
	}

	public synchronized void stop() {
		if (state != STARTED) return;
		pos += System.currentTimeMillis() - since;
		state = PREFETCHED;
		thread = null;
		notifyAll();
		say("stop");
	}

	public void run() {
		synchronized (this) {
			for (;;) {
				if (thread != Thread.currentThread()) return;
				long t = len - pos - (System.currentTimeMillis() - since);
				if (t > 0) {
					try { wait(t); } catch (InterruptedException e) { return; }
				} else if (left == 1) break;
				else {
					since += len - pos;
					pos = 0;
					if (left > 0) --left;
				}
			}
			say("end");
			thread = null;
			state = PREFETCHED;
			pos = 0;
			left = loops;
		}
		// Only END_OF_MEDIA is posted here, with null data, unlike MIDP, which also posts STARTED,
		// STOPPED and CLOSED and gives the media time.
		for (int i = 0; i < listeners.size(); ++i)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
	}

	public void deallocate() { stop(); if (state == PREFETCHED) state = REALIZED; }
	public synchronized void close() { stop(); state = CLOSED; listeners.removeAllElements(); }
	public int getState() { return state; }
	/**
	 * This makes no state check, unlike MIDP, which throws IllegalStateException when the player
	 * is started or closed.
	 */
	public void setLoopCount(int n) { if (n == 0) throw new IllegalArgumentException(); left = loops = n; }
	public void addPlayerListener(PlayerListener l) { listeners.addElement(l); }
	public void removePlayerListener(PlayerListener l) { listeners.removeElement(l); }
	public Control getControl(String s) { return s.endsWith("VolumeControl") ? this : null; }
	public Control[] getControls() { return new Control[] {this}; }
	public long getDuration() { return len * 1000; }
	/**
	 * Here pos moves only on stop, so while the player is started this lags, unlike MIDP, which
	 * gives the live position.
	 */
	public long getMediaTime() { return pos * 1000; }
	/**
	 * Here t is ignored and the current time is returned, unlike MIDP, where the player seeks to
	 * t.
	 */
	public long setMediaTime(long t) { return pos * 1000; }
	public String getContentType() { return type; }
	public int setLevel(int l) {
		l = Math.max(0, Math.min(100, l));
		if (l != level && state == STARTED) System.out.println("media: volume " + l + " " + name);
		return level = l;
	}
	public int getLevel() { return level; }
	public void setMute(boolean m) { mute = m; }
	public boolean isMuted() { return mute; }
}

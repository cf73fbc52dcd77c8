/*
 * Stand-in for MicroEmulator's own event queue of the phone's screen, shadowing the one in its jar.
 * It runs the events of the MIDlet (keys, paints, calls) one after another as the host's does, but a
 * serviceRepaints() on the event thread paints the pending repaint there and takes it off the queue,
 * as MIDP says, so that the program's screens are painted once and not again over what it draws.
 */
package org.microemu.device.ui;

import org.microemu.device.DeviceFactory;

public class EventDispatcher implements Runnable {
	public static final String EVENT_DISPATCHER_NAME = "event-thread";
	public static int maxFps = -1;
	volatile boolean cancelled = false;
	Event head = null, tail = null;
	PaintEvent paint = null;
	Event now = null;
	Thread thread = null;

	public void run() {
		thread = Thread.currentThread();
		thread.setName("events"); //the host paints at once where the thread has its own name
		while (!cancelled) {
			Event e;
			synchronized (this) {
				if ((e = head) == null) {
					try { wait(); } catch (InterruptedException ex) {}
					continue;
				}
				if ((head = e.next) == null) tail = null;
				if (e == paint) paint = null;
				now = e;
			}
			e.run();
			synchronized (this) {
				now = null;
				notifyAll();
			}
		}
	}

	public final void cancel() {
		cancelled = true;
		synchronized (this) { notifyAll(); }
	}

	public synchronized void put(Event e) {
		if (e instanceof PaintEvent) {
			if (paint != null) {
				paint.merge((PaintEvent) e);
				return;
			}
			paint = (PaintEvent) e;
		}
		e.next = null;
		if (tail == null) head = e;
		else tail.next = e;
		tail = e;
		notifyAll();
	}

	public void put(Runnable r) {
		put(new RunnableEvent(r));
	}

	public void serviceRepaints() {
		PaintEvent p;
		synchronized (this) {
			if ((p = paint) == null) return;
			if (Thread.currentThread() != thread) {
				while ((paint == p || now == p) && !cancelled)
					try { wait(); } catch (InterruptedException ex) { return; }
				return;
			}
			Event e = head, last = null;
			while (e != p) e = (last = e).next;
			if (last == null) head = p.next;
			else last.next = p.next;
			if (tail == p) tail = last;
			paint = null;
		}
		p.run();
	}

	protected void post(Event e) {
		e.run();
	}

	public abstract class Event implements Runnable {
		Event next;
	}

	public final class PaintEvent extends Event {
		int x, y, w, h;

		public PaintEvent(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		public void run() {
			DeviceFactory.getDevice().getDeviceDisplay().repaint(x, y, w, h);
		}

		public final void merge(PaintEvent p) {
			int xe = Math.max(x + w, p.x + p.w), ye = Math.max(y + h, p.y + p.h);
			x = Math.min(x, p.x);
			y = Math.min(y, p.y);
			w = xe - x;
			h = ye - y;
		}
	}

	class RunnableEvent extends Event {
		Runnable r;

		public RunnableEvent(Runnable r) {
			this.r = r;
		}

		public void run() {
			r.run();
		}
	}

	public final class ShowNotifyEvent extends RunnableEvent {
		public ShowNotifyEvent(Runnable r) {
			super(r);
		}
	}

	public final class HideNotifyEvent extends RunnableEvent {
		public HideNotifyEvent(Runnable r) {
			super(r);
		}
	}

	public final class PointerEvent extends RunnableEvent {
		public static final short POINTER_PRESSED = 0, POINTER_RELEASED = 1, POINTER_DRAGGED = 2;

		public PointerEvent(Runnable r, short type, int x, int y) {
			super(r);
		}
	}
}

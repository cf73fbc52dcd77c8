/*
 * Stand-in for the Siemens phone's own file API (com.siemens.mp.io.File).
 * It does real file work: the phone's drives a:, b:, 3: and 4: are folders
 * under one folder of this machine, named by the system property
 * readplay.drives (by default the folder "phone" in the working directory).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class File {
	static RandomAccessFile[] files = new RandomAccessFile[64];

	static java.io.File local(String name) throws IOException {
		int i = name.indexOf(":/");
		if (i < 1) throw new IOException("no drive: " + name);
		java.io.File f = new java.io.File(System.getProperty("readplay.drives", "phone"));
		String[] s = (name.substring(0, i) + "/" + name.substring(i + 2)).split("/");
		for (int k = 0; k < s.length; ++k) { //the phone's FAT knows no case: A:/MUSIC/X.MID is a/Music/x.mid
			java.io.File g = new java.io.File(f, s[k]);
			String[] l = g.exists() ? null : f.list();
			for (int n = 0; l != null && n < l.length; ++n) if (l[n].equalsIgnoreCase(s[k])) g = new java.io.File(f, l[n]);
			f = g;
		}
		return f;
	}

	static RandomAccessFile file(int handle) throws IOException {
		if (handle < 1 || handle >= files.length || files[handle] == null) throw new IOException("bad handle " + handle);
		return files[handle];
	}

	public int open(String name) throws IOException {
		java.io.File f = local(name);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		synchronized (files) {
			for (int h = 1; h < files.length; ++h)
				if (files[h] == null) {
					files[h] = new RandomAccessFile(f, "rw");
					return h;
				}
		}
		throw new IOException("too many files");
	}

	public void close(int handle) throws IOException {
		file(handle).close();
		files[handle] = null;
	}

	public int read(int handle, byte[] buf, int off, int len) throws IOException {
		int n = file(handle).read(buf, off, len);
		return n < 0 ? 0 : n;
	}

	public int write(int handle, byte[] buf, int off, int len) throws IOException {
		file(handle).write(buf, off, len);
		return len;
	}

	public int seek(int handle, int pos) throws IOException {
		file(handle).seek(pos);
		return pos;
	}

	public int length(int handle) throws IOException {
		return (int) file(handle).length();
	}

	public static int exists(String name) {
		try {
			return local(name).exists() ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	public static boolean isDirectory(String name) throws IOException {
		return local(name).isDirectory();
	}

	public static String[] list(String name) throws IOException {
		String[] s = local(name).list();
		if (s == null) throw new IOException("not a folder: " + name);
		java.util.Arrays.sort(s);
		return s;
	}

	public static int delete(String name) throws IOException {
		if (!local(name).delete()) throw new IOException("not deleted: " + name);
		return 0;
	}

	public static int truncate(int handle, int len) throws IOException {
		file(handle).setLength(len);
		return len;
	}

	public static int spaceAvailable() throws IOException {
		java.io.File root = new java.io.File(System.getProperty("readplay.drives", "phone"));
		root.mkdirs();
		return (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace());
	}
}

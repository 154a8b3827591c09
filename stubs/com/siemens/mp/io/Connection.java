/*
 * Stand-in for the Siemens phone's SMS port connection, which no registry serves. This phone's
 * number is the system property "tilt.phone" (by default 1). While a listener is set, a thread
 * takes the messages that the network (see SMS) holds for this number, oldest first, and hands
 * the data of those sent to this port to the listener; the others are dropped. A message is 32
 * header bytes, the data length plus 4 at byte 16 and the port at byte 28, then the data.
 */
package com.siemens.mp.io;

import com.siemens.mp.gsm.SMS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Connection implements Runnable {

	private int port;
	private volatile ConnectionListener listener;
	private Thread th = null;

	// Opens a port, e.g. "SMS://:100".
	public Connection(String url) {
		port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
	}

	public synchronized void setListener(ConnectionListener l) {
		listener = l;
		if (l != null && th == null) {
			th = new Thread(this);
			th.setDaemon(true);
			th.start();
		}
	}

	public void run() {
		File dir = SMS.inbox(SMS.property("tilt.phone", "1"));
		while (listener != null) {
			String[] names = dir.list();
			if (names != null) {
				Arrays.sort(names);
				for (int i = 0; i < names.length && listener != null; i++) {
					if (names[i].endsWith(".sms")) {
						receive(new File(dir, names[i]));
					}
				}
			}
			try {
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
			}
		}
		synchronized (this) {
			th = null;
			if (listener != null) {
				setListener(listener);
			}
		}
	}

	private void receive(File f) {
		byte[] msg = new byte[(int)f.length()];
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0;
				while (n < msg.length) {
					n += in.read(msg, n, msg.length - n);
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			return;
		}
		if (!f.delete() || msg.length < 32 || (msg[28] & 0xff) != port) {
			return;
		}
		int len = Math.min((msg[16] & 0xff) - 4, msg.length - 32);
		ConnectionListener l = listener;
		if (len >= 0 && l != null) {
			byte[] data = new byte[len];
			System.arraycopy(msg, 32, data, 0, len);
			l.receiveData(data);
		}
	}

}

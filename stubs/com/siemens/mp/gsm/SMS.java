/*
 * Stand-in for the Siemens phone's SMS sender and the network behind it, which no registry serves.
 * The network is a spool directory shared by the phones on this machine (system property
 * "tilt.sms.dir", by default tilt-sms in the temporary directory): each message for a number is a
 * file in the folder of that number, which the receiving phone's Connection reads and deletes.
 */
package com.siemens.mp.gsm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SMS {

	private static int sequence = 0;

	// A system property, or def where it is not set. The emulator loads this class as part of the
	// MIDlet and serves only the one-argument System.getProperty to it.
	public static String property(String key, String def) {
		String value = System.getProperty(key);
		return value == null ? def : value;
	}

	// Network folder of a phone number.
	public static File inbox(String number) {
		String dir = property("tilt.sms.dir", new File(System.getProperty("java.io.tmpdir"), "tilt-sms").getPath());
		return new File(dir, number);
	}

	// Delivers data to the phone with this number; it is written under a temporary name and then
	// renamed, so the receiver never reads half a message. Names sort in the order of sending.
	public static synchronized void send(String number, byte[] data) throws IOException {
		if (number == null || number.length() == 0) {
			throw new IOException("No number");
		}
		File dir = inbox(number);
		dir.mkdirs();
		String name = System.currentTimeMillis() + "-" + (1000000 + sequence++) + "-" + System.identityHashCode(data);
		File tmp = new File(dir, name + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
		if (!tmp.renameTo(new File(dir, name + ".sms"))) {
			throw new IOException("Not delivered to " + number);
		}
	}

}

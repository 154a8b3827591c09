/*
 * The SMS jobs of SmsForm, which Tilt_2 picks when the Siemens classes (the stand-in in stubs/)
 * are on the phone: a level sent to the phone's own number comes back on the Receive screen.
 */
package Tilt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class SmsTest {

	private static final String NUMBER = "5550001";

	private Tilt_2 midlet;
	private SmsForm form;

	@Before
	public void start() throws Exception {
		// The name is reserved by the temp file and then freed, so the spool folder is new and no
		// message from another run or test can reach this phone.
		File dir = File.createTempFile("tilt-sms", "");
		dir.delete();
		System.setProperty("tilt.sms.dir", dir.getPath());
		// The phone's own number is NUMBER, so a message sent to NUMBER comes back to this phone.
		System.setProperty("tilt.phone", NUMBER);
		midlet = Phone.start();
		form = (SmsForm)midlet.sms;
	}

	private void sendLevel() throws Exception {
		Phone.press(midlet, form, "Options");
		Phone.choose(midlet, form.op, 4);
		Phone.await(midlet, form.tx);
	}

	private String size() {
		// Item 1 of the send form holds the size label.
		return ((StringItem)form.tx.get(1)).getText();
	}

	@Test
	public void aSentLevelIsReceivedIntoTheInboxOrTheChosenLevel() throws Exception {
		sendLevel();
		assertEquals("Level (Bytes):" + form.compress(form.sd).length, size());
		// The number is set only in the first round. The second send relies on the field still
		// holding it.
		form.tx.number.setString(NUMBER);
		Phone.press(midlet, form.tx, "Send");
		Phone.press(midlet, form.rx, "OK");
		Phone.await(midlet, form);
		// Received with OK, the sent level 1 must land in the inbox, b[0].
		assertArrayEquals(form.gm.bd.b[1], form.gm.bd.b[0]);

		sendLevel();
		Phone.press(midlet, form.tx, "Send");
		Phone.press(midlet, form.rx, "Save As");
		// With Save As, index 3 of the level list must store the received level into b[3].
		Phone.choose(midlet, form.lv, 3);
		Phone.press(midlet, form.rx, "OK");
		Phone.await(midlet, form);
		assertArrayEquals(form.gm.bd.b[1], form.gm.bd.b[3]);
	}

	@Test
	public void aLevelOfMoreThan107BytesIsRefused() throws Exception {
		for (int y = 0; y < Board.Y_MAX; y++) {
			for (int x = 0; x < Board.X_MAX; x++) {
				// The cell values run through 0 to 31, so neighbouring cells always differ, and
				// the label must report 150 bytes.
				form.gm.bd.b[1][y][x] = (byte)((x + Board.X_MAX * y) % 32);
			}
		}
		sendLevel();
		assertEquals("Level (Bytes):150", size());
		// Above 107 bytes the Send command is not offered, so send is called directly to reach its
		// own check, which shows an Alert.
		assertNull(Phone.command(form.tx, "Send"));
		form.send(form.compress(form.sd), NUMBER);
		Phone.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Phone.current(midlet) instanceof Alert;
			}
		});
		assertEquals("Text too long:150", ((Alert)Phone.current(midlet)).getString());
	}

	@Test
	public void everyLevelComesBackFromCompressAndExpand() throws Exception {
		for (int l = 0; l < Board.Z_MAX; l++) {
			// Each level is flattened row by row into X_MAX*Y_MAX bytes; its packed form must stay
			// under 108 bytes and expand back unchanged.
			byte[] level = new byte[Board.X_MAX * Board.Y_MAX];
			for (int y = 0; y < Board.Y_MAX; y++) {
				System.arraycopy(form.gm.bd.b[l][y], 0, level, y * Board.X_MAX, Board.X_MAX);
			}
			byte[] packed = form.compress(level);
			assertTrue(packed.length < 108);
			assertArrayEquals(level, form.expand(packed));
		}
	}
}

/*
 * Test helper: starts Tilt_2 in MicroEmulator, run headless in this JVM, and drives its screens by
 * their commands.
 */
package Tilt;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Phone {

	// Starts the MIDlet on a new phone, with an empty record store, and waits for its form.
	static Tilt_2 start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Tilt.Tilt_2" });
		final Tilt_2 midlet = (Tilt_2)MIDletBridge.getCurrentMIDlet();
		until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return midlet.sms != null && current(midlet) == midlet.sms;
			}
		});
		return midlet;
	}

	static Displayable current(Tilt_2 midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static void await(final Tilt_2 midlet, final Displayable d) throws InterruptedException {
		until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return current(midlet) == d;
			}
		});
	}

	// Waits until the MIDlet has ended.
	static void ended(final Tilt_2 midlet) throws InterruptedException {
		until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return MIDletBridge.getMIDletContext(midlet) == null;
			}
		});
	}

	// The command of d with this label, or null when d does not offer it.
	static Command command(Displayable d, String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector)m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			if (((Command)commands.elementAt(i)).getLabel().equals(label)) {
				return (Command)commands.elementAt(i);
			}
		}
		return null;
	}

	// Every screen of the game has the main form as its command listener.
	static void press(Tilt_2 midlet, Displayable d, String label) throws Exception {
		await(midlet, d);
		((CommandListener)midlet.sms).commandAction(command(d, label), d);
	}

	static void choose(Tilt_2 midlet, List list, int index) throws Exception {
		await(midlet, list);
		list.setSelectedIndex(index, true);
		((CommandListener)midlet.sms).commandAction(List.SELECT_COMMAND, list);
	}

	// Options, then Edit Level; presses the keys on the board, then SELECT to leave the editor.
	static void edit(Tilt_2 midlet, List options, Game gm, int[] keys) throws Exception {
		press(midlet, midlet.sms, "Options");
		choose(midlet, options, 2);
		await(midlet, gm);
		for (int i = 0; i < keys.length; i++) {
			gm.keyPressed(keys[i]);
		}
		gm.keyPressed(gm.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		await(midlet, midlet.sms);
	}
}

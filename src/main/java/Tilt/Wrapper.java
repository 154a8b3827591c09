/*
 * Base Form with a Display field and empty hooks, letting the MIDlet drive either screen through
 * one type.
 */
package Tilt;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

class Wrapper extends Form {
	public Display ds;

	// Generic wrapper.
	Wrapper(String title) {
		super(title);
	}

	public void initialise(Tilt_2 parent) {
	}

	public void reset(boolean reg) {
	}

}

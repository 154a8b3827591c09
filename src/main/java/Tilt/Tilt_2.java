/*
 * Entry point of the MIDlet: it shows a splash screen, then builds the main form on a separate
 * thread. The SMS form is loaded by name only after the phone's SMS Connection class is found; if
 * either lookup fails, the NoSmsForm fallback is used instead. Both share the Wrapper type, so
 * initialise and display work the same either way.
 */
package Tilt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Tilt_2 extends MIDlet implements Runnable {
	public Display display;
	public Splash splash;
	private Thread th = null;
	public Wrapper sms;
	public boolean initialised = false;

	public Tilt_2() {
	}

	public void startApp() {
		// If not yet initialised.
		if (!initialised) {
			try {
				Class.forName("com.siemens.mp.io.Connection");
				sms = (Wrapper)Class.forName("Tilt.SmsForm").newInstance();
				initialised = true;
			}
			catch(Exception e) {
			}
			if (!initialised) {
				sms = new NoSmsForm();
				initialised = true;
			}
			display = Display.getDisplay(this);
			splash = new Splash();
			display.setCurrent(splash);
			th = new Thread(this);
			th.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		sms.initialise(this);
		display.setCurrent(sms);
	}

	static class Splash extends Canvas {
		private int left, top;
		private Image im;

		// Show a SPLASH screen.
		public Splash() {
			try {
				im = Image.createImage("/Tilt/splash.png");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Centres the image, clamping to the top-left corner when it is larger than the
			// screen.
			left = (getWidth() - im.getWidth()) / 2;
			if (left < 0) {
				left = 0;
			}
			top = (getHeight() - im.getHeight()) / 2;
			if (top < 0) {
				top = 0;
			}
		}

		public void paint(Graphics g) {
			// Yellow fills the area around the centred image.
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(im, left, top, Graphics.TOP | Graphics.LEFT);
		}

	}

}

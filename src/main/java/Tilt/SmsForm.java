/*
 * Runs the SMS-capable main screen of the Tilt game: it builds the help form, the option, level,
 * send, save and receive screens, and routes every command from them through one commandAction.
 * Outgoing levels are copied from the current board into sd, run-length coded and bit-packed by
 * compress, then sent by a worker thread. Incoming messages land in an 8-slot ring buffer through
 * receiveData and are unpacked by expand when the user confirms on the Receive screen. Two flags,
 * changed for levels 1 to 5 and changedInbox for level 0, decide what gets written to storage on
 * exit.
 */
package Tilt;

import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class SmsForm extends Wrapper implements CommandListener, ConnectionListener, Runnable {
	/**
	 * Ring-buffer indices into in: receiveData advances wPtr and storeReceivedData advances rPtr,
	 * both modulo 8; equal values mean no message is waiting.
	 */
	private volatile byte rPtr = 0, wPtr = 0;
	private byte[][] in = new byte[8][];
	Tilt_2 parent;
	private Thread th1 = null, th2 = null;
	private boolean terminate = false, saving = false;
	private Command startCommand;
	private Command optionsCommand;
	public Connection conn = null;
	public Game gm;
	public Options op;
	public Level lv;
	public SendForm tx;
	public Form hg;
	public Save sa;
	public Receive rx;
	public byte[] sd = new byte[Board.X_MAX * Board.Y_MAX], rd;
	/**
	 * Shared scratch space for compress and expand, so each copies its result into a fresh array
	 * before returning.
	 */
	private byte[] buf1 = new byte[256], buf2 = new byte[256], out;
	private boolean changedInbox = false, changed = false;
	Image level, gamepad, editpad;

	SmsForm() {
		super("Tilt");
	}

	/**
	 * Must run before the form is shown, since it creates every sub-screen that commandAction
	 * compares against; the game thread starts here and the SMS listener is registered last.
	 */
	public void initialise(Tilt_2 p) {
		parent = p;
		ds = Display.getDisplay(p);
		gm = new Game(this);
		op = new Options(this);
		lv = new Level(this);
		tx = new SendForm(this);
		hg = new Form("Tilt");
		hg.append("Busy...");
		sa = new Save(this);
		rx = new Receive(this);
		// Level 0 is the Inbox, so it is loaded alongside the built-in levels before any screen
		// can use it.
		gm.bd.loadInbox();
		try {
			level = Image.createImage("/Tilt/level.png");
			gamepad = Image.createImage("/Tilt/gamepad.png");
			editpad = Image.createImage("/Tilt/editpad.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		th1 = new Thread(gm);
		th1.start();
		append("Roll the ball to the entrance of the next level. Don't fall back to the previous level.");
		append2(level);
		append("\nGame keys:");
		append2(gamepad);
		append("\nEdit keys:");
		append2(editpad);
		append("\nSELECT key saves.");
		append("\nCopyright Sam Example 2003. Tilt is freeware and without warranty.");
		startCommand = new Command("Start", Command.SCREEN, 1);
		optionsCommand = new Command("Options", Command.SCREEN, 2);
		addCommand(startCommand);
		addCommand(optionsCommand);
		setCommandListener(this);
		registerListener();
	}

	// Show the form.
	public void reset(boolean reg) {
		if (reg) {
			registerListener();
		}
		ds.setCurrent(this);
	}

	// Show an image.
	private void append2(Image img) {
		append(new ImageItem(null, img, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "failed"));
	}

	public void commandAction(Command cmd, Displayable disp) {
        if (cmd == startCommand) {
			// Incoming levels are not taken while a game is running; the listener returns through
			// reset(true).
			removeListener();
			gm.setNewGame();
			ds.setCurrent(gm);
		}
		else if (cmd == optionsCommand) {
			ds.setCurrent(op);
		}
		else if ((cmd == List.SELECT_COMMAND) & (disp == op)) {
			switch (op.getSelectedIndex()) {
				case 0: // Set Level
					lv.setLevel(gm.getLevel());
					ds.setCurrent(lv);
					break;
				case 1: // Load Game
					ds.setCurrent(hg);
					// Loading or saving brings the game in line with storage, so there is nothing
					// left to ask about on exit.
					changed = false;
					gm.loadGame();
					break;
				case 2: // Edit Level
					// Level 0 is the Inbox, which is saved separately from the game on exit, so
					// edits are tracked in two flags.
					if (gm.getLevel() > 0) {
						changed = true;
					}
					else {
						changedInbox = true;
					}
					gm.setEditMode();
					ds.setCurrent(gm);
					break;
				case 3: // Copy Level
					lv.setCopyLevel(gm.getLevel());
					ds.setCurrent(lv);
					break;
				case 4: // Send Level
					for (int y = 0; y < Board.Y_MAX; y++) {
						for (int x = 0; x < Board.X_MAX; x++) {
							sd[y * Board.X_MAX + x] = gm.bd.b[gm.getLevel()][y][x];
						}
					}
					// Compressed here only to show its size; the send thread compresses sd again.
					tx.setSize(compress(sd).length);
					ds.setCurrent(tx);
					break;
				case 5: // Save Game
					ds.setCurrent(hg);
					changed = false;
					gm.saveGame();
					break;
				case 6: // Exit
					// Unsaved level edits route through the Save screen, whose Yes/No both start
					// the same exit thread with a different saving flag.
					if (changed) {
						ds.setCurrent(sa);
					}
					else {
						saving = false;
						terminate = true;
						ds.setCurrent(hg);
						th2 = new Thread(this);
						th2.start();
					}
				default:
			}
		}
		else if ((cmd == op.backCommand) & (disp == op)) { // Back
			ds.setCurrent(this);
		}
		else if ((cmd == List.SELECT_COMMAND) & (disp == lv)) {
			// The same Level list serves three purposes; mode, set by setLevel, setCopyLevel or
			// setSaveLevel, picks what a selection means.
			switch (lv.mode) {
				case Level.SET: // Set
					gm.setLevel(lv.getSelectedIndex());
					ds.setCurrent(this);
					break;
				case Level.COPY: // Copy
					gm.copyLevel(lv.getSelectedIndex());
					if (lv.getLevel() > 0) {
						changed = true;
					}
					else {
						changedInbox = true;
					}
					ds.setCurrent(this);
					break;
				case Level.SAVE: // Save
					rx.setLevel(lv.getSelectedIndex());
					ds.setCurrent(rx);
					break;
				default:
			}
		}
		else if ((cmd == lv.cancelCommand) & (disp == lv)) {
			switch (lv.mode) {
				case Level.SET:
				case Level.COPY:
					ds.setCurrent(this);
					break;
				// In Save As mode the list was opened from the Receive screen, so cancelling goes
				// back there.
				case Level.SAVE:
					ds.setCurrent(rx);
					break;
				default:
			}
		}
		else if ((cmd == tx.sendCommand) & (disp == tx)) {
			ds.setCurrent(this);
			terminate = false;
			th2 = new Thread(this);
			th2.start();
		}
		else if ((cmd == tx.cancelCommand) & (disp == tx)) {
			ds.setCurrent(this);
		}
		else if ((cmd == sa.yesCommand) & (disp == sa)) {
			saving = true;
			ds.setCurrent(hg);
			terminate = true;
			th2 = new Thread(this);
			th2.start();
		}
		else if ((cmd == sa.noCommand) & (disp == sa)) {
			saving = false;
			ds.setCurrent(hg);
			terminate = true;
			th2 = new Thread(this);
			th2.start();
		}
		else if ((cmd == rx.saveAsCommand) & (disp == rx)) {
			lv.setSaveLevel(rx.getLevel());
			ds.setCurrent(lv);
		}
		else if ((cmd == rx.okCommand) & (disp == rx)) {
			storeReceivedData(rx.getLevel());
			if (rx.getLevel() > 0) {
				changed = true;
			}
			else {
				changedInbox = true;
			}
			// Resets the target to Inbox for the next queued message; the Receive screen stays up
			// until the queue is empty.
			rx.setLevel(0);
			if (rPtr == wPtr) {
				ds.setCurrent(this);
			}
		}
	}

	// Send.
	void send(byte[] data, String receiver) {
		byte[] tdata = new byte[140];
		byte[] hdata = { '/', '/', 'S', 'E', 'O', 0x01, 'p', 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 'j', 'd', 0x04, 'j', 's', 'm', 's', 0x00, 0x00, 0x00, 0x00 };
		// The 32-byte header plus at most 107 data bytes fits the 140-byte message; longer
		// payloads are refused with an alert.
		if (data.length < 108) {
			System.arraycopy(hdata, 0, tdata, 0, hdata.length);
			System.arraycopy(data, 0, tdata, hdata.length, data.length);
			tdata[16] = (byte)(data.length + 4);
			tdata[28] = 100;
			try {
   				SMS.send(receiver, tdata);
			}
			catch(Exception e) {
				System.out.println(e.toString());
				showAlert(e.toString());
			}
		}
		else {
			showAlert("Text too long:" + data.length);
		}
	}

	private void registerListener() {
		// Guarded so repeated calls keep a single Connection and listener.
		if (conn == null) {
			conn = new Connection("SMS://:100");
			conn.setListener(this);
		}
	}

	private void removeListener() {
		conn.setListener(null);
		conn = null;
	}

	public void receiveData(byte[] data) {
		saveReceivedData(data);
	}

	private void saveReceivedData(byte[] data) {
		// Only the low 8 bits of the length are used, e.g. 300 bytes gives 44.
		final int len = data.length & 0xff;
		byte[] buf = new byte[len];
		System.arraycopy(data, 0, buf, 0, len);
		in[wPtr] = buf;
		wPtr = (byte)((wPtr + 1) % 8);
		// Each arriving message shows the Receive screen; it is stored only when the user presses
		// OK.
		ds.setCurrent(rx);
	}

	public void storeReceivedData(int l) {
		if (rPtr != wPtr) {
			rd = expand(in[rPtr]);
			rPtr = (byte)((rPtr + 1) % 8);
			// Anything that expands to fewer bytes than a full board is dropped, though its slot
			// has already been consumed.
			if (rd.length < Board.X_MAX * Board.Y_MAX) {
				return;
			}
			for (int y = 0; y < Board.Y_MAX; y++) {
				for (int x = 0; x < Board.X_MAX; x++) {
					gm.bd.b[l][y][x] = rd[y * Board.X_MAX + x];
				}
			}
		}
	}

	private void showAlert(String str) {
		Alert alert = new Alert("Error!",	str, null, null);
		parent.display.setCurrent(alert);
	}

	/**
	 * Run-length codes the board into tokens: a literal run is a count k of 1 to 15 followed by k
	 * bytes, a repeat is 16 plus k (2 to 15) followed by the repeated byte. Eight tokens are then
	 * packed, five bits each, into five bytes. Example: 3,3,3,1,2 gives tokens 19,3,2,1,2; five
	 * tokens pack into (25+7)/8 = 4 bytes.
	 */
	public byte[] compress(byte[] in) {
		int i, j, t, size;
		int k;
		i = 0;
		j = 0;
		while (i < in.length) {
			t = i;
			k = 0;
			while ((i < in.length - 1) && ((in[i] != in[i + 1]) & (k < 15))) {
				i++;
				k++;
			}
			// The final byte has no successor to compare with, so it is added to the literal run
			// here.
			if ((i == in.length - 1) & (k < 15)) {
				k++;
				i++;
			}
			if (k > 0) {
				buf1[j++] = (byte)k;
				while(t < i) {
					buf1[j++] = in[t++];
				}
			}
			k = 1;
			while ((i < in.length - 1) && ((in[i] == in[i + 1]) & (k < 15))) {
				i++;
				k++;
			}
			if (k > 1) {
				buf1[j++] = (byte)(16 + k);
				buf1[j++] = in[i++];
			}
		}
		// Zero pads the last group; the packing reads up to 7 tokens past size.
		buf1[j] = 0;
		size = j;
		i = 0;
		j = 0;
		while(i < size) {
			buf2[j + 0] = (byte) (buf1[i + 0] + ((buf1[i + 1] & 0x07) << 5));
			buf2[j + 1] = (byte) (((buf1[i + 1] & 0x18) >> 3) + (buf1[i + 2] << 2) + ((buf1[i + 3] & 0x01) << 7));
			buf2[j + 2] = (byte) (((buf1[i + 3] & 0x1e) >> 1) + ((buf1[i + 4] & 0x0f) << 4));
			buf2[j + 3] = (byte) (((buf1[i + 4] & 0x10) >> 4) + (buf1[i + 5] << 1) + ((buf1[i + 6] & 0x03) << 6));
			buf2[j + 4] = (byte) (((buf1[i + 6] & 0x1c) >> 2) + (buf1[i + 7] << 3));
			i += 8;
			j += 5;
		}
		size = (size * 5 + 7) / 8;
		out = new byte[size];
		for (i = 0; i < size; i++) {
			out[i] = buf2[i];
		}
		return out;
	}

	/**
	 * Reverses compress: each 5 bytes unpack into eight 5-bit tokens, then bit 0x10 of a header
	 * selects a repeat of its low 4 bits, otherwise that many literal bytes follow. Output is
	 * capped at 256 bytes.
	 */
	public byte[] expand(byte[] in) {
		int i, j, size, k;
		int n = Math.min(in.length, buf1.length);
		for (i = 0; i < n; i++) {
			buf1[i] = in[i];
		}
		i = 0;
		j = 0;
		while ((i < n) && (i + 4 < buf1.length) && (j + 8 <= buf2.length)) {
			buf2[j + 0] = (byte) (buf1[i + 0] & 0x1f);
			buf2[j + 1] = (byte) (((buf1[i + 0] & 0xe0) >> 5) + ((buf1[i + 1] & 0x03) << 3));
			buf2[j + 2] = (byte) ((buf1[i + 1] & 0x7c) >> 2);
			buf2[j + 3] = (byte) (((buf1[i + 1] & 0x80) >> 7) + ((buf1[i + 2] & 0x0f) << 1));
			buf2[j + 4] = (byte) (((buf1[i + 2] & 0xf0) >> 4) + ((buf1[i + 3] & 0x01) << 4));
			buf2[j + 5] = (byte) ((buf1[i + 3] & 0x3e) >> 1);
			buf2[j + 6] = (byte) (((buf1[i + 3] & 0xc0) >> 6) + ((buf1[i + 4] & 0x07) << 2));
			buf2[j + 7] = (byte) ((buf1[i + 4] & 0xf8) >> 3);
			i += 5;
			j += 8;
		}
		// Limits decoding to tokens the input actually carried, e.g. 4 bytes yield 6 tokens.
		size = Math.min(n * 8 / 5, j);
		i = 0;
		j = 0;
		while (i < size - 1) {
			k = buf2[i] & 0x0f;
			if ((buf2[i++] & 0x10) == 0) {
				while ((k-- > 0) & (j < 256) && (i < buf2.length)) {
					buf1[j++] = buf2[i++];
				}
			}
			else {
				while ((k-- > 0) & (j < 256)) {
					buf1[j++] = buf2[i];
				}
				i++;
			}
		}
		size = j;
		out = new byte[size];
		for (i = 0; i < size; i++) {
			out[i] = buf1[i];
		}
		return out;
	}

	/**
	 * One thread body serves two jobs; terminate, set before the thread starts, picks
	 * exit-with-saving or sending the level held in sd.
	 */
	public void run() {
		// Thread to save/send.
		if (terminate) {
			if (saving) {
				gm.bd.saveGame();
			}
			gm.terminateGame();
			// Inbox edits are stored whether or not the user chose to save the game.
			if (changedInbox) {
				gm.bd.saveInbox();
			}
			removeListener();
			parent.destroyApp(true);
		}
		else {
			send(compress(sd),	tx.number.getString());
		}
	}

	static class Options extends List {
		public Command backCommand;

		// Options List.
		Options(SmsForm listener) {
			super("Options", List.IMPLICIT);
			super.append("Set Level", null);
			super.append("Load Game", null);
			super.append("Edit Level", null);
			super.append("Copy Level", null);
			super.append("Send Level", null);
			super.append("Save Game", null);
			super.append("Exit", null);
			backCommand = new Command("Back", Command.SCREEN, 1);
			addCommand(backCommand);
			setCommandListener(listener);
		}

	}

	/**
	 * Index 0 is the Inbox and 1 to 5 are the levels, matching the level numbers used by the game
	 * board.
	 */
	static class Level extends List {
		private static final int SET = 0, COPY = 1, SAVE = 2;
		public int mode;
		public Command cancelCommand;

		// Level List.
		Level(SmsForm listener) {
			super(" ", List.IMPLICIT);
			super.append("Inbox", null);
			super.append("Level 1", null);
			super.append("Level 2", null);
			super.append("Level 3", null);
			super.append("Level 4", null);
			super.append("Level 5", null);
			cancelCommand = new Command("Cancel", Command.SCREEN, 1);
			addCommand(cancelCommand);
			setCommandListener(listener);
		}

		public void setLevel(int l) {
			mode = SET;
			super.setSelectedIndex(l, true);
			if (l == 0) {
				super.setTitle("Level [Inbox]");
			}
			else {
				super.setTitle("Level [" + l + "]");
			}
		}

		public void setCopyLevel(int l) {
			mode = COPY;
			super.setSelectedIndex(l, true);
			if (l == 0) {
				super.setTitle("Copy Inbox to:");
			}
			else {
				super.setTitle("Copy Level " + l + " to:");
			}
		}

		public void setSaveLevel(int l) {
			mode = SAVE;
			super.setSelectedIndex(l, true);
			super.setTitle("Save As");
		}

		public int getLevel() {
			return (super.getSelectedIndex());
		}

	}

	static class Save extends Form {
		public Command yesCommand, noCommand;

		// Leave Without Saving Form.
		Save(SmsForm listener) {
			super("Save");
			super.append("Save Changes?");
			yesCommand = new Command("Yes", Command.OK, 1);
			noCommand = new Command("No", Command.SCREEN, 2);
			addCommand(yesCommand);
			addCommand(noCommand);
			setCommandListener(listener);
		}

    }

	static class SendForm extends Form {
		public TextField number;
		private StringItem si1, si2;
		Command sendCommand, cancelCommand;

		// Send Level Form.
		SendForm(SmsForm listener) {
			super("Tilt");
			number = new TextField("Phone Number:", "", 15, TextField.PHONENUMBER);
			si1 = new StringItem("", "Level (Bytes):");
			si2 = new StringItem("", "Max (Bytes):107");
			sendCommand = new Command("Send", Command.SCREEN, 1);
			cancelCommand = new Command("Cancel", Command.SCREEN, 2);
			append(number);
			append(si1);
			append(si2);
			addCommand(sendCommand);
			addCommand(cancelCommand);
			setCommandListener(listener);
		}

		/**
		 * 107 is the largest payload send accepts, so the Send command is only offered for levels
		 * that fit.
		 */
		public void setSize(int size) {
			si1.setText("Level (Bytes):" + size);
			if (size > 107) {
				removeCommand(sendCommand);
			}
			else {
				addCommand(sendCommand);
			}
		}
  }

	/**
	 * Holds the destination level for the next stored message; 0 means the Inbox.
	 */
	static class Receive extends Form {
		private StringItem si;
		private int level;
		public Command saveAsCommand, okCommand;

		// Received Level Form.
		Receive(SmsForm listener) {
			super("Tilt");
			si = new StringItem("", "To: [Inbox]");
			level = 0;
			append("Level Received");
			append(si);
			okCommand = new Command("OK", Command.SCREEN, 1);
			saveAsCommand = new Command("Save As", Command.SCREEN, 2);
			addCommand(saveAsCommand);
			addCommand(okCommand);
			setCommandListener(listener);
		}

		public int getLevel() {
			return (level);
		}

		public void setLevel(int l) {
			level = l;
			if (l == 0) {
				si.setText("To: [Inbox]");
			}
			else {
				si.setText("To: [Level " + l + "]");
			}
		}

	}

}

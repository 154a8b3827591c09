/*
 * Acts as the application's main screen. initialise() builds the game canvas and the option,
 * level, busy and save-prompt screens, loads the inbox, starts the game thread and fills in the
 * help text. commandAction() routes each menu choice, either switching the current Displayable or
 * calling into Game, whose game thread later returns here through reset(). The changed and
 * changedInbox flags record edits, so the exit path knows what to save. Exiting runs on a second
 * thread that optionally saves, stops the game loop, saves the inbox and destroys the MIDlet.
 */
package Tilt;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

/**
 * Main form of the application, without sms support.
 */
class NoSmsForm extends Wrapper implements CommandListener, Runnable {

// Private references

    Tilt_2 parent;

// Private data

    /** Game thread. */
    private Thread th1 = null;
    /** Miscellaneous thread. */
    private Thread th2 = null;

    /** Save level on exit. */
    private boolean saving = false;

// Private components

    private Command startCommand;
    private Command optionsCommand;

// Public components

    public Game gm;
    public Options op;
    public Level lv;
    public Form hg;
    public Save sa;

    /** Inbox was changed. */
    private boolean changedInbox = false;
    /** Level was changed. */
    private boolean changed = false;

    /**
     * Pictures shown in the help text of this form.
     */
    Image level;
    Image gamepad;
    Image editpad;


// Public methods

    /** Constructor. */
    NoSmsForm() {

        super("Tilt");
    }

    /**
     * Must run before any command arrives, since every screen and the game are created here; it
     * needs the MIDlet to obtain the Display.
     */
    public void initialise(Tilt_2 p) {

        parent = p;
        super.ds = Display.getDisplay(p);
        gm = new Game(this);
        op = new Options(this);
        lv = new Level(this);
        hg = new Form("Tilt");
        hg.append("Busy...");
        sa = new Save(this);
        // The inbox is loaded before the game thread starts.
        gm.bd.loadInbox();
        try {
            // If an image fails to load, the exception is printed and the form is still built.
            level = Image.createImage("/Tilt/level.png");
            gamepad = Image.createImage("/Tilt/gamepad.png");
            editpad = Image.createImage("/Tilt/editpad.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The game thread starts paused and waits until Start or a resume notifies it.
        th1 = new Thread(gm);
        th1.start();
        append("Roll the ball to the entrance of the next level. Don't fall back to the previous level.");
        append2(level);
        append("\nGame keys:");
        append2(gamepad);
        append("\nEdit keys:");
        append2(editpad);
        append("\nSELECT key saves.");
        append("\nCopyright Jo Sample 2003. Tilt is freeware and without warranty.");
        startCommand = new Command("Start", Command.SCREEN, 1);
        optionsCommand = new Command("Options", Command.SCREEN, 2);
        addCommand(startCommand);
        addCommand(optionsCommand);
        setCommandListener(this);
    }

    /** Set new current form. */
    public void reset(boolean reg) {
        // The reg flag is ignored; the game thread after a load or save and the canvas keys all
        // land back on this form.
        super.ds.setCurrent(this);
    }

    private void append2(Image img) {
        // The alt text is for implementations that cannot display the image.
        append(new ImageItem(null, img, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT,  "failed"));
    }


    /** Perform action. */
    public void commandAction(Command cmd, Displayable disp) {

        if (cmd == startCommand) {
            // Start restarts the current level, or level 1 after game over, before showing the
            // canvas.
            gm.setNewGame();
            super.ds.setCurrent(gm);
        } else if (cmd == optionsCommand) {
            super.ds.setCurrent(op);
        } else if (cmd == List.SELECT_COMMAND & disp == op) {
            // Cases follow the append order in Options: Set Level, Load Game, Edit Level, Copy
            // Level, Save Game, Exit.
            switch (op.getSelectedIndex()) {
                case 0:
                    lv.setLevel(gm.getLevel());
                    super.ds.setCurrent(lv);
                    break;
                case 1:
                    // The busy form stays up until the game thread finishes loading and calls
                    // reset(false); loading discards the record of unsaved level edits.
                    super.ds.setCurrent(hg);
                    changed = false;
                    gm.loadGame();
                    break;
                case 2:
                    // Level 0 is the inbox, which is saved separately on exit, so edits there set
                    // changedInbox instead of changed.
                    if (gm.getLevel() > 0)
                        changed = true;
                    else
                        changedInbox = true;
                    gm.setEditMode();
                    super.ds.setCurrent(gm);
                    break;
                case 3:
                    lv.setCopyLevel(gm.getLevel());
                    super.ds.setCurrent(lv);
                    break;
                case 4:
                    super.ds.setCurrent(hg);
                    changed = false;
                    gm.saveGame();
                    break;
                case 5:
                    // Only unsaved numbered-level edits bring up the Save prompt; otherwise exit
                    // starts at once. The exit work runs on th2, so this callback returns and the
                    // busy form can show.
                    if (changed)
                        super.ds.setCurrent(sa);
                    else {
                        saving = false;
                        super.ds.setCurrent(hg);
                        th2 = new Thread(this);
                        th2.start();
                    }
                    break;
            }
        } else if (cmd == op.backCommand & disp == op) {
            super.ds.setCurrent(this);
        } else if (cmd == List.SELECT_COMMAND & disp == lv) {
            // mode is SET after setLevel and COPY after setCopyLevel. List indices equal level
            // numbers, with index 0 being the inbox.
            switch (lv.mode) {
                case Level.SET: // Set level
                    gm.setLevel(lv.getSelectedIndex());
                    super.ds.setCurrent(this);
                    break;
                case Level.COPY: // Copy level
                    gm.copyLevel(lv.getSelectedIndex());
                    // The flag follows the copy target: copying to index 0 marks the inbox
                    // changed, and any other index marks a numbered level changed.
                    if (lv.getLevel() > 0)
                        changed = true;
                    else
                        changedInbox = true;
                    super.ds.setCurrent(this);
                    break;
            }
        } else if (cmd == lv.cancelCommand & disp == lv) {
            switch (lv.mode) {
                case Level.SET:
                case Level.COPY:
                    super.ds.setCurrent(this);
                    break;
            }
        } else if (cmd == sa.yesCommand & disp == sa) {
            // Yes and No both start the exit thread; only the saving flag differs.
            saving = true;
            super.ds.setCurrent(hg);
            th2 = new Thread(this);
            th2.start();
        } else if (cmd == sa.noCommand & disp == sa) {
            saving = false;
            super.ds.setCurrent(hg);
            th2 = new Thread(this);
            th2.start();
        }
    }

    /** Save level changes and exit. */
    public void run() {

        // Runs on th2. The game is saved by a direct board call rather than through Game's flag,
        // so it completes before terminateGame() and destroyApp().
        if (saving)
            gm.bd.saveGame();
        gm.terminateGame();
        if (changedInbox)
            gm.bd.saveInbox();
        parent.destroyApp(true);
    }


// Inner classes

    /** Options to select. */
    static class Options extends List {

        public Command backCommand;

        Options(NoSmsForm parent) {
            super("Options", List.IMPLICIT);
            append("Set Level", null);
            append("Load Game", null);
            append("Edit Level", null);
            append("Copy Level", null);
            append("Save Game", null);
            append("Exit", null);
            backCommand = new Command("Back", Command.SCREEN, 1);
            addCommand(backCommand);
            setCommandListener(parent);
        }
    }

    /** Level selection. */
    static class Level extends List {

        /** Values stored in mode. */
        private static final int SET = 0;
        private static final int COPY = 1;

        public int mode;

        public Command cancelCommand;

        Level(NoSmsForm parent) {
            super(" ", List.IMPLICIT);
            append("Inbox", null);
            append("Level 1", null);
            append("Level 2", null);
            append("Level 3", null);
            append("Level 4", null);
            append("Level 5", null);
            cancelCommand = new Command("Cancel", Command.SCREEN, 1);
            addCommand(cancelCommand);
            setCommandListener(parent);
        }

        /** Set level display. */
        public void setLevel(int l) {
            mode = SET;
            // Pre-selects the current level and titles the list, naming index 0 as the inbox.
            setSelectedIndex(l, true);
            if (l == 0)
                setTitle("Level [Inbox]");
            else
                setTitle("Level [" + l + "]");
        }

        public void setCopyLevel(int l) {
            mode = COPY;
            setSelectedIndex(l, true);
            if (l == 0)
                setTitle("Copy Inbox to:");
            else
                setTitle("Copy Level " + l + " to:");
        }

        /** Get level display. */
        public int getLevel() {
            // The highlighted index doubles as the level number.
            return getSelectedIndex();
        }
    }

    /** Save changes? */
    static class Save extends Form {

        public Command yesCommand;
        public Command noCommand;

        Save(NoSmsForm parent) {
            super("Save");
            append("Save Changes?");
            yesCommand = new Command("Yes", Command.OK, 1);
            noCommand = new Command("No", Command.SCREEN, 2);
            addCommand(yesCommand);
            addCommand(noCommand);
            setCommandListener(parent);
        }
    }

}

/*
 * Drives a tilt-the-board ball game on a canvas, with a worker thread and the key callbacks
 * sharing state through the board object's monitor. run() loops on its own thread: it performs a
 * pending load or save, waits on bd while paused or over, and otherwise moves the ball in the held
 * direction, repaints and waits one frame. Key handlers and the public setters change flags under
 * the same lock and call bd.notify() so that a waiting loop wakes up. Because gamePaused starts
 * true, the loop sleeps until setNewGame() or an unpause notifies it. In edit mode, keys write
 * cell codes into the board instead of steering the ball.
 */
package Tilt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tilt puzzle game canvas. Runs the game thread and handles
 * both play and level editing.
 */

class Game extends Canvas implements Runnable {

// Public references

    public Wrapper parent;
    /**
     * Board holding the game state, and also the lock and wait/notify monitor for every handoff
     * between threads in this class.
     */
    public Board bd;

// Private data

    /** Directions of movement. */
    private volatile byte direction = 0;

    /** Deactivate game. */
    private boolean terminateGame = false;
    /** Load game. */
    private boolean loadGame = false;
    /** Save game. */
    private boolean saveGame = false;

    /** Game suspended. */
    public boolean gamePaused = true;
    /** Game has ended. */
    public boolean gameOver = false;
    /** Game score. */
    public int score = 0;
    /** Default font. */
    private Font f;
    /** Text height. */
    private int height;
    /** Text movement. */
    private int showScore = 0;
    /** Clear the whole screen on the next paint. */
    private boolean clearScreen;

    /** Enable level editing. */
    public boolean editMode = false;

    /** Index of editing colour. */
    private int colour;


// Public methods

    /** Constructor. */
    Game(Wrapper wrapper) {

        parent = wrapper;
        bd = new Board(this);
        // The font height sizes the score banner and drives its slide animation in paint().
        f = Font.getDefaultFont();
        height = f.getHeight();
    }

    /** Set level number. */
    public void setLevel(int l) {
        synchronized (bd) {
            bd.level = l;
        }
    }

    /** Get level number. */
    public int getLevel() {
        synchronized (bd) {
            return bd.level;
        }
    }

    /** Set edit mode. */
    public void setEditMode() {
        // Puts the cursor on the top-left cell and pauses play, so the game thread stays in its
        // wait while keys edit the board.
        synchronized (bd) {
            bd.xp = 0;
            bd.yp = 0;
            editMode = true;
            gamePaused = true;
        }
    }

    /** Start new game. */
    public void setNewGame() {
        synchronized (bd) {
            // After game over, play restarts at level 1; otherwise the current level is rebuilt.
            // Resetting showScore starts the banner slide, clearScreen whitens the margin, and
            // notify wakes the thread from its paused or game-over wait.
            if (gameOver) {
                bd.newLevel(1);
            } else
                bd.newLevel(bd.level); // Restart current level
            gameOver = false;
            gamePaused = false;
            score = 0;
            showScore = height;
            clearScreen = true;
            bd.notify();
        }
    }

    /** Update score. */
    public void updateScore(int s) {
        score += s;
        // Setting showScore to the text height makes the next paints slide the score banner in
        // again; the total is clamped so it never goes below zero.
        showScore = height;
        if (score < 0)
            score = 0;
    }

    /** Save current game. */
    public void saveGame() {
        synchronized (bd) {
            // Only flags the request; the game thread does the saving on its next pass, clears the
            // flag and calls parent.reset(false). Pausing keeps the loop waiting afterwards.
            saveGame = true;
            gamePaused = true;
            bd.notify();
        }
    }

    /** Load current game. */
    public void loadGame() {
        synchronized (bd) {
            // Same handoff as saveGame(): the load itself runs on the game thread.
            loadGame = true;
            gamePaused = true;
            bd.notify();
        }
    }

    /** Copy current level to another. */
    public void copyLevel(int level) {
        synchronized (bd) {
            // Unlike load and save, the copy runs on the calling thread while it holds the lock.
            gamePaused = true;
            bd.copyLevel(level);
        }
    }

    /** Deactivate game thread. */
    public void terminateGame() {
        synchronized (bd) {
            // The loop tests this flag at the top of each pass, and notify wakes a waiting thread
            // so that it sees the flag.
            terminateGame = true;
            bd.notify();
        }
    }

    /** Game operation. */
    public void keyPressed(int keyCode) {

        int gameAction = getGameAction(keyCode);
        if (editMode) {
            synchronized (bd) {
                int l = bd.level;
                // xp and yp are pixel offsets, and shifting by 3 gives the 8-pixel cell; this is
                // why cursor moves step by 8. For example, xp 24 is column 3.
                int x = bd.xp >> 3;
                int y = bd.yp >> 3;
                int t;
                switch (keyCode) {
                    // Each cell byte holds a type in the bits above the low two and the current
                    // colour index in the low two bits. For example, a top-left slope in colour 2
                    // is 8+2 = 10.
                    case KEY_NUM1: // Add slope, solid top-left
                        bd.b[l][y][x] = (byte) (8+colour);
                        break;
                    case KEY_NUM7: // Add slope, solid bottom-left
                        bd.b[l][y][x] = (byte) (4+colour);
                        break;
                    case KEY_NUM9: // Add slope, solid bottom-right
                        bd.b[l][y][x] = (byte) (0+colour);
                        break;
                    case KEY_NUM3: // Add slope, solid top-right
                        bd.b[l][y][x] = (byte) (12+colour);
                        break;
                    case KEY_NUM0: // Add clear square
                        bd.b[l][y][x] = (byte) (20+colour);
                        break;
                    case KEY_NUM5: // Add solid block
                        bd.b[l][y][x] = (byte) (16+colour);
                        break;
                    case KEY_NUM2: // Move cursor up
                        if (y > 0)
                            bd.yp -= 8;
                        break;
                    case KEY_NUM8: // Move cursor down
                        if (y < Board.Y_MAX - 1)
                            bd.yp += 8;
                        break;
                    case KEY_NUM4: // Move cursor left
                        if (x > 0)
                            bd.xp -= 8;
                        break;
                    case KEY_NUM6: // Move cursor right
                        if (x < Board.X_MAX - 1)
                            bd.xp += 8;
                        break;
                    case KEY_POUND: // Cycle clear, finish and return
                        // Cycles the type field t>>2 through 5, 6, 7 and back to 5, keeping the
                        // colour bits; any other type becomes 5. For example, 21 (type 5, colour
                        // 1) becomes 25 (type 6, colour 1).
                        t = bd.b[l][y][x];
                        int icon = t >> 2;
                        switch (icon) {
                            case 5:
                            case 6:
                                icon++;
                                break;
                            default:
                                icon = 5;
                                break;
                        }
                        bd.b[l][y][x] = (byte)((t&3) + (icon<<2));
                        break;
                    case KEY_STAR: // Change colour of the square
                        // Advances the cell's colour bits modulo 4, so 11 becomes 8; on a
                        // two-colour board the colour is forced to 0. The new colour is remembered
                        // for later placements.
                        t = bd.b[l][y][x];
                        if (bd.colours == 2)
                            colour = 0;
                        else
                            colour = ((t&3) + 1) % 4;
                        bd.b[l][y][x] = (byte)((t&0xFC) + colour);
                        break;
                    default:
                        // Keys with no numeric meaning fall back to their game action, so arrow
                        // keys also move the cursor.
                        switch (gameAction) {
                            case UP: // Move cursor up
                                if (y > 0)
                                    bd.yp -= 8;
                                break;
                            case DOWN: // Move cursor down
                                if (y < Board.Y_MAX - 1)
                                    bd.yp += 8;
                                break;
                            case LEFT: // Move cursor left
                                if (x > 0)
                                    bd.xp -= 8;
                                break;
                            case RIGHT: // Move cursor right
                                if (x < Board.X_MAX - 1)
                                    bd.xp += 8;
                                break;
                            default:
                                // Exit edit mode
                                editMode = false;
                                parent.reset(true);
                                break;
                        }

                        break;
                }
                // Repaints after every edit key, because the paused game thread does not repaint.
                repaint();
            }
        } else {
            switch (keyCode) {
                case KEY_STAR:
                    // Star pauses play and returns to the main form, leaving the game thread
                    // waiting until play resumes.
                    synchronized (bd) {
                        gamePaused = true;
                        parent.reset(true);
                    }
                    break;
                case KEY_POUND: // Toggle pause
                    synchronized (bd) {
                        // Notify only on resume, when the game thread is waiting in its paused
                        // branch. Setting showScore to 0 makes the banner slide away over the next
                        // paints.
                        gamePaused = !gamePaused;
                        if (!gamePaused)
                            bd.notify(); // Resume game
                        showScore = 0;
                        repaint();
                    }
                    break;
            }
            switch (gameAction) {
                case UP:
                case DOWN:
                case LEFT:
                case RIGHT:
                    // The direction stays set until keyReleased clears it, so the ball keeps
                    // moving while the key is held down.
                    direction = (byte) gameAction;
                    break;
            }
        }
    }

    /** Release key. */
    public void keyReleased(int keyCode) {

        direction = 0;
    }

    /** Game thread. */
    public void run() {

        // Times are in milliseconds. Each frame waits on bd rather than sleeping, so a notify from
        // a key handler can wake the loop early.
        final int FRAME = 100;
        final int OVERFRAME = 150;
        long now;
        long delay;

        while (!terminateGame) {
            now = System.currentTimeMillis();
            try {
                synchronized (bd) {
                    // Load and save run here on the game thread while it holds the lock;
                    // afterwards the loop waits until a key handler or setNewGame notifies it.
                    if (loadGame) {
                        bd.loadGame();
                        loadGame = false;
                        parent.reset(false);
                        bd.wait();
                    } else if (saveGame) {
                        bd.saveGame();
                        saveGame = false;
                        parent.reset(false);
                        bd.wait();
                    } else if (gameOver) { // Wait for key
                        repaint();
                        bd.wait();
                    } else if (gamePaused) {
                        repaint();
                        bd.wait(); // Wait for key
                    } else { // Move ball
                        bd.move(direction);
                        repaint();
                        // delay is what remains of the 100 ms frame after the move. With a 30 ms
                        // move it is 70; a move that overruns the frame is followed by 150 ms.
                        delay = FRAME - (System.currentTimeMillis() - now);
                        if (delay > 0)
                            bd.wait(delay);
                        else
                            bd.wait(OVERFRAME);
                    }
                }
            } catch (InterruptedException err) {}
        }

    }

    /** Display board. */
    protected void paint(Graphics g) {

        int i;

        // Whitens the whole canvas once, then leaves the clip at the board area so that later
        // drawing stays inside it.
        if (clearScreen) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setClip(0, 0, bd.width, bd.height);
            clearScreen = false;
        }
        bd.paint(g);
        if (!editMode) {
            if (gameOver) {
                // Holding showScore at 2 means each paint decrements it to 1, which keeps the
                // banner fully shown while the game is over or paused.
                showScore = 2;
                g.setColor(0xFFFFFF);
                // Each message is drawn in white one pixel down and right, then in black, giving a
                // shadow that stays readable over the board.
                g.drawString("Game Over", bd.width / 2 + 1, bd.height / 2 + 1,
                                                Graphics.HCENTER|Graphics.TOP);
                g.setColor(0x000000);
                g.drawString("Game Over", bd.width / 2, bd.height / 2,
                                                Graphics.HCENTER|Graphics.TOP);
            } else {
                if (gamePaused) {
                    showScore = 2;
                    g.setColor(0xFFFFFF);
                    g.drawString("Paused", bd.width / 2+1, bd.height / 2+1,
                                                Graphics.HCENTER|Graphics.TOP);
                    g.setColor(0x000000);
                    g.drawString("Paused", bd.width / 2, bd.height / 2,
                                                Graphics.HCENTER|Graphics.TOP);
                }
            }
            // showScore counts down from height to -height, one step per paint. Above height/2, i
            // = 2*showScore - height slides the banner in; down to 0, i is 0 and it is fully
            // shown; below 0 it slides out by -showScore. With height 16, showScore 15 gives i 14,
            // 8 gives 0 and -5 gives 5.
            if (showScore > -height) {
                showScore--;
                if (showScore > height >> 1)
                    i = (showScore << 1) - height;
                else if (showScore > 0)
                    i = 0;
                else
                    i = -showScore;
                // j is the visible banner height; the white strip and separator line are drawn
                // before the score and level text, which is shifted up by i.
                int j = height - i;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, bd.width, j+2);
                g.setColor(0x000000);
                g.drawLine(0, j+2, bd.width-1, j+2);
                g.setColor(0x000000);
                g.drawString("Score " + score, 4, 1-i, Graphics.TOP|Graphics.LEFT);
                g.drawString("Level " + bd.level, bd.width-4, 1-i, Graphics.TOP|Graphics.RIGHT);
            }
        }
    }

}

/*
 * Stores six 15x15 levels of packed block bytes, draws the current level through an offscreen
 * image built from generated 8x8 block icons, and steps a ball around it. Construction runs in a
 * required order: the Images constructor fills the shared icon table that paint reads, and the
 * Ball is created last. newLevel raises a flag so the next paint redraws the offscreen image, and
 * paint scrolls that image so the ball stays near the centre. Each move call passes a tilt
 * direction to Ball, which accelerates, probes four points inside the ball against the level
 * bytes, bounces, and writes the rounded position back into xp and yp. Levels persist one row per
 * record in the record store "Tilt", with level 0 in records 1 to 15 and levels 1 to 5 from record
 * 16 on.
 */
package Tilt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Board {

	public Game parent;
	public Images im;
	private Ball bl;
	/**
	 * Whole-board image, X_MAX*8 by Y_MAX*8 (120 by 120) pixels, redrawn only on a new level or in
	 * edit mode; paint shifts it instead of redrawing every block each frame.
	 */
	public Image sc;
	/**
	 * Indexed [block type][colour] by the type bits and the low two colour bits of a board byte;
	 * it is null until the Images constructor fills it.
	 */
	public Image[][] icon;
	public int height; // Screen height and width
	public int width;
	public int colours; // Number of colours the display supports
	public boolean colour; // True on a colour display
	private boolean newLevel = false;
	/**
	 * Derived from the clamped screen size, e.g. a 96-pixel-wide screen gives 12 columns; a
	 * partial block is not counted.
	 */
	public int xm; // Visible width and height in blocks
	public int ym;
	public int level = 1; // Player starts on level 1
	/**
	 * Top-left of the ball's 8x8 square, since paint draws the ball as an 8x8 arc from this point.
	 */
	public int xp = 0; // Position of player on the whole board, in pixels
	public int yp = 0;
	public int xv = 0; // Velocity of player
	public int yv = 0;
	static int X_MAX = 15; // Board width in blocks
	static int Y_MAX = 15; // Board height in blocks
	static int Z_MAX = 6; // Number of Levels (Zs) in game
	/**
	 * These counters are fields, so the save, load and copy loops all share them; paint declares
	 * its own locals instead.
	 */
	private int i, j, k;
	private RecordStore rs;
	// Each block: low 2 bits colour, upper bits type (0-3 slopes, 4 solid,
	// 5 clear, 6 finish, 7 return)
	public byte b[][][] = { { { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
			20, 20, 20 }, { 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23,
			23, 23 }, { 23, 23, 3, 19, 19, 19, 11, 23, 3, 11, 3, 11, 23, 23,
			23 }, { 23, 23, 23, 3, 11, 23, 23, 3, 11, 3, 19, 11, 23, 23, 23 },
			{ 23, 23, 3, 11, 3, 11, 3, 11, 3, 11, 23, 23, 23, 23, 23 }, { 23, 3,
					11, 3, 11, 3, 11, 3, 19, 11, 23, 23, 23, 23, 23 }, { 23, 23,
					23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23 }, { 20,
					20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 },
			{ 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21 }, {
					21, 21, 21, 1, 17, 17, 9, 21, 1, 9, 1, 9, 21, 21, 21 }, {
					21, 21, 21, 1, 9, 21, 21, 1, 9, 1, 17, 9, 21, 21, 21 }, {
					21, 21, 1, 9, 1, 9, 1, 9, 1, 9, 21, 21, 21, 21, 21 }, { 21,
					1, 9, 1, 9, 1, 9, 1, 17, 9, 21, 21, 21, 21, 21 }, { 21, 21,
					21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21 }, { 20,
					20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 } }, {
			{ 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 }, {
					18, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 18, 18, 18, 18, 18, 18, 18, 18, 18, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 22, 22, 22, 27, 27, 18, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 22, 22, 22, 27, 27, 18, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 18, 18, 18, 18, 18, 18, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 18, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 18, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 22, 22, 22, 22, 22, 18, 18, 18, 18 }, {
					18, 22, 22, 18, 22, 22, 22, 22, 22, 22, 22, 18, 22, 22, 18 }, {
					18, 22, 22, 18, 18, 18, 18, 18, 18, 18, 18, 18, 22, 22, 18 }, {
					18, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 } }, {
			{ 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 }, {
					19, 19, 19, 11, 23, 23, 23, 23, 23, 23, 15, 19, 19, 19, 19 }, {
					19, 19, 11, 23, 3, 19, 19, 19, 7, 23, 23, 15, 19, 19, 19 }, {
					19, 11, 23, 3, 19, 11, 23, 23, 23, 23, 23, 23, 15, 19, 19 }, {
					19, 23, 3, 19, 11, 23, 23, 23, 23, 23, 23, 23, 23, 15, 19 }, {
					19, 23, 19, 11, 23, 23, 31, 3, 19, 19, 19, 7, 23, 23, 19 }, {
					19, 23, 19, 23, 23, 23, 31, 24, 24, 23, 23, 23, 23, 23, 19 }, {
					19, 23, 23, 23, 23, 23, 31, 24, 24, 23, 23, 23, 23, 23, 19 }, {
					19, 23, 23, 23, 23, 23, 31, 31, 31, 19, 23, 23, 23, 23, 19 }, {
					19, 23, 19, 23, 23, 23, 23, 23, 23, 19, 7, 23, 23, 3, 19 }, {
					19, 23, 19, 7, 23, 23, 23, 23, 3, 19, 19, 19, 19, 19, 19 }, {
					19, 23, 15, 19, 7, 23, 23, 3, 19, 11, 23, 23, 15, 19, 19 }, {
					19, 23, 23, 15, 19, 19, 19, 19, 11, 23, 23, 23, 23, 19, 19 }, {
					19, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 3, 19, 19 }, {
					19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 } }, {
			{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, {
					16, 20, 20, 12, 8, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16 }, {
					16, 20, 24, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16 }, {
					16, 4, 20, 20, 20, 20, 0, 20, 4, 20, 20, 20, 20, 0, 16 }, {
					16, 8, 28, 28, 16, 16, 16, 20, 12, 4, 28, 28, 28, 12, 16 }, {
					16, 20, 20, 20, 16, 16, 16, 20, 20, 12, 4, 20, 20, 20, 16 }, {
					16, 20, 20, 0, 16, 16, 16, 4, 20, 20, 12, 4, 20, 20, 16 }, {
					16, 20, 20, 20, 20, 20, 12, 16, 4, 20, 20, 20, 20, 20, 16 }, {
					16, 20, 20, 12, 4, 20, 20, 12, 16, 16, 16, 8, 20, 20, 16 }, {
					16, 20, 20, 20, 12, 4, 20, 20, 16, 16, 16, 20, 20, 20, 16 }, {
					16, 4, 20, 20, 20, 12, 4, 20, 16, 16, 16, 20, 20, 0, 16 }, {
					16, 8, 20, 20, 20, 28, 12, 20, 8, 20, 20, 20, 20, 12, 16 }, {
					16, 20, 20, 20, 20, 28, 20, 20, 20, 20, 20, 20, 20, 20, 16 }, {
					16, 20, 20, 0, 4, 28, 20, 20, 20, 20, 20, 20, 20, 20, 16 }, {
					16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 } }, {
			{ 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 }, {
					17, 29, 13, 9, 29, 29, 29, 1, 9, 21, 21, 21, 21, 21, 17 }, {
					17, 5, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 17 }, {
					17, 9, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 17 }, {
					17, 21, 21, 21, 1, 17, 5, 21, 21, 1, 9, 21, 21, 21, 17 }, {
					17, 21, 21, 21, 9, 29, 13, 5, 1, 9, 29, 21, 21, 1, 17 }, {
					17, 21, 21, 21, 21, 21, 29, 17, 9, 29, 21, 21, 1, 9, 17 }, {
					17, 1, 21, 21, 21, 21, 1, 9, 21, 21, 21, 1, 9, 29, 17 }, {
					17, 9, 21, 21, 21, 1, 9, 21, 21, 21, 1, 9, 29, 29, 17 }, {
					17, 21, 21, 21, 1, 9, 21, 21, 29, 1, 9, 29, 29, 29, 17 }, {
					17, 21, 21, 1, 9, 21, 21, 29, 1, 9, 21, 21, 21, 1, 17 }, {
					17, 21, 21, 17, 21, 21, 21, 21, 21, 21, 21, 21, 21, 17, 17 }, {
					17, 21, 21, 13, 5, 21, 21, 21, 21, 21, 21, 21, 21, 13, 17 }, {
					17, 21, 21, 21, 13, 5, 21, 21, 21, 21, 1, 17, 5, 25, 17 }, {
					17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 } }, {
			{ 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16, 16, 16, 16 }, {
					17, 9, 21, 29, 21, 21, 21, 21, 29, 17, 8, 20, 20, 12, 16 }, {
					17, 21, 21, 21, 21, 1, 5, 21, 21, 21, 20, 20, 25, 20, 16 }, {
					17, 21, 21, 21, 21, 13, 9, 21, 21, 21, 20, 20, 25, 20, 16 }, {
					17, 21, 21, 29, 21, 21, 21, 21, 29, 17, 4, 20, 20, 0, 16 }, {
					17, 5, 21, 13, 17, 17, 17, 17, 17, 17, 16, 16, 16, 16, 16 }, {
					19, 11, 23, 23, 15, 31, 31, 11, 23, 23, 23, 23, 15, 19, 19 }, {
					19, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 15, 19 }, {
					19, 31, 31, 7, 23, 23, 23, 23, 3, 31, 31, 7, 23, 23, 19 }, {
					19, 31, 31, 19, 19, 19, 19, 19, 19, 19, 19, 19, 23, 23, 19 }, {
					18, 22, 22, 22, 22, 22, 30, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 22, 22, 22, 30, 22, 22, 22, 22, 22, 22, 22, 18 }, {
					18, 22, 22, 18, 22, 22, 22, 22, 22, 18, 22, 22, 22, 22, 18 }, {
					18, 22, 2, 18, 6, 22, 22, 22, 2, 18, 6, 30, 30, 2, 18 }, {
					18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 } } };

	Board(Game game) {
		parent = game;
		height = game.getHeight();
		// Screen size is capped at the board size of 120 pixels, so scroll limits such as Y_MAX*8
		// - height in paint never go negative.
		if (height > 8 * Y_MAX)
			height = 8 * Y_MAX; // Limit height
		width = game.getWidth();
		if (width > 8 * X_MAX)
			width = 8 * X_MAX; // Limit width
		colours = game.parent.ds.numColors();
		colour = game.parent.ds.isColor();
		sc = Image.createImage(X_MAX * 8, Y_MAX * 8);
		// Must run before any paint, because the Images constructor stores into this Board's icon
		// field.
		im = new Images(colour, colours);
		xm = width / 8;
		ym = height / 8;
		bl = new Ball(this);
	}

	/**
	 * Sets the start to column 1, row 13 (pixels 8 and 104) before Ball.newLevel, which copies xp
	 * and yp into its doubled coordinates; reversing the order would start the ball at the old
	 * spot. The flag makes the next paint rebuild sc from the new level.
	 */
	public void newLevel(int lvl) {
		System.gc(); // Free some memory
		synchronized (this) {
			newLevel = true;
			level = lvl;
			xp = 8; // column 1 from the left
			yp = (Y_MAX - 2) * 8; // position 13 near bottom
			bl.newLevel();
		}
	}

	/**
	 * dir is a Canvas game action; any other value adds no acceleration, but the ball still takes
	 * one step at its current velocity.
	 */
	public void move(int dir) {
		bl.move(dir);
	}

	/**
	 * Writes the rows of level 0 as records from 1, X_MAX bytes each; existing records are
	 * overwritten in place, and rows beyond the current record count are appended.
	 */
	public void saveInbox() { // From board 0
		try {
			rs = RecordStore.openRecordStore("Tilt", true);
			int z = rs.getNumRecords();
			int r = 1;
			for (j = 0; j < Y_MAX; j++) {
				if (r > z)
					rs.addRecord(b[0][j], 0, X_MAX);
				else
					rs.setRecord(r++, b[0][j], 0, X_MAX);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			closeStore();
			/* !!!TODO: Handle error */
		}
	}

	/**
	 * Opens without creating, so with no store the RecordStoreException is swallowed and level 0
	 * keeps its current bytes; each record fills one row of b[0] from offset 0.
	 */
	public void loadInbox() { // To board 0
		try {
			rs = RecordStore.openRecordStore("Tilt", false);
			int r = 1;
			for (j = 0; j < Y_MAX; j++) {
				rs.getRecord(r++, b[0][j], 0);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			closeStore();
			/* !!!TODO: Handle error */
		}
	}

	/**
	 * Closes the store after a failed read or write, so that it is not left open; a store that is
	 * closed already, or was never opened, stays as it is.
	 */
	private void closeStore() {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (RecordStoreException err) {
		}
	}

	/**
	 * Rows of levels 1 to Z_MAX-1 start at record Y_MAX+1 (16), after the 15 rows of level 0, so
	 * both save paths share one store.
	 */
	public void saveGame() {
		try {
			rs = RecordStore.openRecordStore("Tilt", true);
			// A new store gets the inbox rows first, so that level 1 starts at record 16.
			for (j = rs.getNumRecords(); j < Y_MAX; j++)
				rs.addRecord(b[0][j], 0, X_MAX);
			int z = rs.getNumRecords();
			int r = Y_MAX + 1;
			for (i = 1; i < Z_MAX; i++)
				for (j = 0; j < Y_MAX; j++) {
					if (r > z)
						rs.addRecord(b[i][j], 0, X_MAX);
					else
						rs.setRecord(r++, b[i][j], 0, X_MAX);
				}
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			closeStore();
			/* !!!TODO: Handle error */
		}
	}

	/**
	 * Reads 75 records, 16 through 90 (five levels of 15 rows), into b[1] to b[5].
	 */
	public void loadGame() {
		try {
			rs = RecordStore.openRecordStore("Tilt", false);
			int r = Y_MAX + 1;
			for (i = 1; i < Z_MAX; i++)
				for (j = 0; j < Y_MAX; j++) {
					rs.getRecord(r++, b[i][j], 0);
				}
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			closeStore();
			/* !!!TODO: Handle error */
		}
	}

	/**
	 * Copies the level being played over level copyTo, row by row; copying onto the current level
	 * changes nothing.
	 */
	public void copyLevel(int copyTo) {
		for (i = 0; i < Y_MAX; i++)
			for (j = 0; j < X_MAX; j++)
				b[copyTo][i][j] = b[level][i][j];
	}

	/**
	 * Computes two views: xx/xo (first visible block and its pixel offset) to place the cursor or
	 * ball, and i/j (pixel scroll of sc) for the board image.
	 */
	public void paint(Graphics g) {
		// Sort out xx,yy,xo,yo (pixel at top left of screen)
		// Left
		int Lxx = 0, Lxo = 0; // L - pos if at left edge
		// Middle
		int Mxx = (xp >> 3) - (xm >> 1); // Centre scrolling
		// Negated pixel offset inside the player's block, e.g. xp 60 with xm 12 gives Mxx = 7 - 6
		// = 1 and Mxo = -4.
		int Mxo = -(xp & 7);
		// Right
		int Rxx = X_MAX - xm - 1; // R - pos if at right edge
		// At the right edge the offset lines up the partial last column; with width 96 (xm 12),
		// Rxx is 2 and Rxo is -8.
		int Rxo = -(8 - (width & 7));
		int xx = Mxx, xo = Mxo;
		if (Mxx < Lxx) {
			xx = Lxx;
			xo = Lxo;
		}
		if (Mxx > Rxx) {
			xx = Rxx;
			xo = Rxo;
		} else if (Mxx == Rxx) {
			if (Mxo < Rxo) {
				xx = Rxx;
				xo = Rxo;
			}
		}
		// Up
		int Lyy = 0, Lyo = 0; // U - pos if at top edge
		// Middle
		int Myy = (yp >> 3) - (ym >> 1); // Centre scrolling
		int Myo = -(yp & 7);
		// Down
		int Ryy = Y_MAX - ym - 1; // D - pos if at bottom edge
		// Same edge handling as the horizontal case, using the clamped height.
		int Ryo = -(8 - (height & 7));
		int yy = Myy, yo = Myo;
		if (Myy < Lyy) {
			yy = Lyy;
			yo = Lyo;
		}
		if (Myy > Ryy) {
			yy = Ryy;
			yo = Ryo;
		} else if (Myy == Ryy) {
			if (Myo < Ryo) {
				yy = Ryy;
				yo = Ryo;
			}
		}
		int i, ii, j, jj;
		// Rebuilds sc only when a level has just started, or in edit mode where blocks can change
		// between frames; clearing newLevel here limits the redraw to once per level.
		if (parent.editMode | newLevel) {
			newLevel = false;
			Graphics g2 = sc.getGraphics();
			for (i = 0; i < Y_MAX; i++) {
				for (j = 0; j < X_MAX; j++) {
					int t = b[level][i][j];
					// The type in the upper bits picks the icon row and the low two bits pick the
					// colour; each block lands at column*8, row*8.
					g2.drawImage(icon[t >> 2][t & 3], j << 3, i << 3,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Scroll the prepared board image so the ball stays in view
		i = yp - (height >> 1);
		// Scroll is clamped to 0..Y_MAX*8-height; e.g. height 96 and yp 104 give 56, reduced to 24
		// so the board's bottom edge meets the screen bottom.
		ii = Y_MAX * 8 - height;
		if (i < 0)
			i = 0;
		if (i > ii)
			i = ii;
		j = xp - (width >> 1);
		jj = X_MAX * 8 - width;
		if (j < 0)
			j = 0;
		if (j > jj)
			j = jj;
		g.drawImage(sc, -j, -i, Graphics.TOP | Graphics.LEFT);
		// Draw editor cursor or ball
		int x, y;
		if (parent.editMode) {
			// Cursor block relative to the first visible block; the 10x10 white rectangle with a
			// black one a pixel inside frames the 8x8 block on both light and dark squares.
			x = (xp >> 3) - xx;
			y = (yp >> 3) - yy;
			g.setColor(0xffffff);
			g.drawRect(xo + x * 8 - 2, yo + y * 8 - 2, 9 + 1, 9 + 1);
			g.setColor(0x000000);
			g.drawRect(xo + x * 8 - 1, yo + y * 8 - 1, 9 + 1, 9 + 1);
		} else {
			// Ball pixel from the xx/xo view, e.g. xp 60, xx 1 and xo -4 draw at x = 60 - 8 - 4 =
			// 48.
			x = xp - xx * 8 + xo;
			y = yp - yy * 8 + yo;
			g.setColor(0x000000);
			g.fillArc(x, y, 8, 8, 0, 360);
		}
	}

	/**
	 * The constructor fills all 32 icons, 8 types by 4 colours, as mutable 8x8 images.
	 */
	class Images { // Generate block images

		Images(boolean colour, int colours) {
			icon = new Image[8][4]; // [type][colour]
			// Sloped blocks
			for (int i = 0; i < 4; i++) { // Different directions
				for (int c = 0; c < 4; c++) { // Different colours (2 bits)
					icon[i][c] = Image.createImage(8, 8);
					Graphics g = icon[i][c].getGraphics();
					// On a two-colour display every colour index is drawn as index 0, so blocks
					// are black on white whatever their colour bits.
					int c2 = (colours == 2) ? 0 : c;
					// Colours 1 to 3 get a pale tinted background, e.g. index 1 gives 0xc0c0c0 +
					// 0x3f0000 = 0xffc0c0.
					if (c2 == 0)
						g.setColor(0xffffff); // White background
					else
						g.setColor(0xc0c0c0 + (63 << (3 - c2) * 8)); // Clear
																			// (in
																			// editor)
					g.fillRect(0, 0, 8, 8);
					// 0xff shifted by (3-c2)*8 gives red 0xff0000 for 1, green for 2 and blue for
					// 3; index 0 shifts into the top byte, which setColor ignores, so it draws
					// black.
					g.setColor(0xff << ((3 - c2) * 8)); // Block colour
					// Seven diagonals fill one triangle; for case 0 the lines cover points where x
					// + y is 8 to 14, the same region Sensor treats as solid for type 0.
					for (int j = 0; j < 7; j++)
						switch (i) {
						case 0:
							g.drawLine(7 - j, 7, 7, 7 - j);
							break;
						case 1:
							g.drawLine(0, 7 - j, j, 7);
							break;
						case 2:
							g.drawLine(j, 0, 0, j);
							break;
						case 3:
							g.drawLine(7, j, 7 - j, 0);
							break;
						}
				}
			}
			// Set obstruction
			for (int c = 0; c < 4; c++) {
				// Solid blocks are filled completely in the block colour.
				icon[4][c] = Image.createImage(8, 8);
				Graphics g = icon[4][c].getGraphics();
				int c2 = (colours == 2) ? 0 : c;
				g.setColor(0xff << ((3 - c2) * 8));
				g.fillRect(0, 0, 8, 8);
			}
			// Clear field
			for (int c = 0; c < 4; c++) {
				icon[5][c] = Image.createImage(8, 8);
				Graphics g = icon[5][c].getGraphics();
				int c2 = (colours == 2) ? 0 : c;
				if (c2 == 0)
					g.setColor(0xffffff); // Ensure clear and not coloured wall
				else
					g.setColor(0xc0c0c0 + (63 << (3 - c2) * 8)); // Clear
																		// (in
																		// editor)
				g.fillRect(0, 0, 8, 8);
			}
			// Clear finish
			for (int c = 0; c < 4; c++) {
				icon[6][c] = Image.createImage(8, 8);
				Graphics g = icon[6][c].getGraphics();
				int c2 = (colours == 2) ? 0 : c;
				if (c2 == 0)
					g.setColor(0xffffff); // Ensure clear
				else
					g.setColor(0xc0c0c0 + (63 << (3 - c2) * 8)); // Clear
																		// (in
																		// editor)
				g.fillRect(0, 0, 8, 8);
				g.setColor(0x000000); // Black box
				g.drawRect(0, 0, 8 - 1, 8 - 1);
			}
			// Clear return
			for (int c = 0; c < 4; c++) {
				icon[7][c] = Image.createImage(8, 8);
				Graphics g = icon[7][c].getGraphics();
				int c2 = (colours == 2) ? 0 : c;
				if (c2 == 0)
					g.setColor(0xffffff); // Ensure clear
				else
					g.setColor(0xc0c0c0 + (63 << (3 - c2) * 8)); // Clear
																		// (in
																		// editor)
				g.fillRect(0, 0, 8, 8);
				g.setColor(0x000000); // Black cross
				g.drawLine(0, 0, 7, 7);
				g.drawLine(0, 8 - 1, 8 - 1, 0);
			}
		}
	}

	class Ball {

		/**
		 * Doubled coordinates allow half-pixel steps, e.g. a velocity of 3 moves the ball 1.5
		 * pixels per move.
		 */
		private int xpm; // Position *2 DO NOT USE OUTSIDE WITHOUT TRUNCATION!
		private int ypm;
		private int xv; // Velocity
		private int yv;
		/**
		 * Caps each axis at 3 half-pixels per step, at most 1.5 pixels.
		 */
		private int MAX_V = 3; // Maximum velocity per move
		private Board parent;

		Ball(Board board) {
			parent = board;
		}

		/**
		 * Must follow Board setting xp and yp; both velocities are zeroed so the ball starts at
		 * rest.
		 */
		public void newLevel() {
			xpm = parent.xp << 1;
			ypm = parent.yp << 1;
			xv = 0;
			yv = 0;
		}

		/**
		 * Turns a point offset from the ball's top-left into a board block and a position inside
		 * it, then tests that point against the block's shape; e.g. xpm 16, ypm 208 and offset
		 * (4,1) give pixel (12,105), which is column 1, row 13, with offsets 4 and 1.
		 */
		public int Sensor(int x, int y) {
			// return 0:No collide 1:solid 2:finish block 3:return block
			int xx = ((xpm >> 1) + x) >> 3;
			int yy = ((ypm >> 1) + y) >> 3;
			int xo = ((xpm >> 1) + x) & 7;
			int yo = ((ypm >> 1) + y) & 7;
			int r = 0;
			// Points off the board count as solid, so the board edge acts as a wall even where
			// there are no border blocks.
			if (xx < 0 || xx >= X_MAX || yy < 0 || yy >= Y_MAX)
				return 1;
			int b = parent.b[parent.level][yy][xx];
			// Masking with 7 keeps the type in 0..7 even though the bytes are signed.
			int i = (b >> 2) & 7;
			switch (i) {
			case 0: // Bottom right
				// Solid where xo + yo is 8 or more, matching the triangle drawn for icon[0].
				if (xo > 7 - yo)
					r = 1;
				break;
			case 1: // Bottom left
				if (xo < yo)
					r = 1;
				break;
			case 2: // Top left
				if (xo < 7 - yo)
					r = 1;
				break;
			case 3: // Top right
				if (xo > yo)
					r = 1;
				break;
			case 4: // Solid block
				r = 1;
				break;
			case 5: // Clear block
				r = 0;
				break;
			case 6: // Finish block
				r = 2;
				break;
			case 7: // Return block
				r = 3;
				break;
			}
			return r;
		}

		/**
		 * One physics step: accelerate one unit toward dir, move by the velocity, probe the middle
		 * of each side one pixel inside the ball, then resolve a finish, a return or wall contact.
		 */
		public void move(int dir) {
			int oxpm = xpm, oypm = ypm;
			switch (dir) {
			case Canvas.UP:
				if (yv > -MAX_V)
					yv--;
				break; // Keep slower than
														// hit area!!
			case Canvas.DOWN:
				if (yv < MAX_V)
					yv++;
				break;
			case Canvas.LEFT:
				if (xv > -MAX_V)
					xv--;
				break;
			case Canvas.RIGHT:
				if (xv < MAX_V)
					xv++;
				break;
			}
			xpm += xv;
			ypm += yv;
			// Probe the four edges of the ball
			int sn = Sensor(4, 1);
			int se = Sensor(7, 4);
			int ss = Sensor(4, 7);
			int sw = Sensor(1, 4);
			// Finish takes precedence over return when both touch in the same step; the score
			// grows with the level, e.g. level 3 gives 150. Levels 1 to 4 advance, and finishing
			// level 0 or 5 ends the game.
			if ((sn == 2) | (se == 2) | (ss == 2) | (sw == 2)) {
				parent.parent.updateScore(75 + parent.level * 25);
				if (parent.level > 0 & parent.level < (Z_MAX - 1))
					parent.newLevel(parent.level + 1);
				else
					parent.parent.gameOver = true;
			} else if ((sn == 3) | (se == 3) | (ss == 3) | (sw == 3)) {
				// Return subtracts the same amount and drops back one level, but levels 0 and 1
				// restart themselves; newLevel resets the ball, so the position write-back below
				// is skipped.
				parent.parent.updateScore(-(75 + parent.level * 25));
				if (parent.level > 1)
					parent.newLevel(parent.level - 1);
				else
					parent.newLevel(parent.level);
			} else {

				// Fully enclosed: undo this step, reverse both velocities and probe again from the
				// old position, so the rules below judge that position.
				if (sn == 1 & se == 1 & ss == 1 & sw == 1) { // All sensors hit
					xv = -xv; // Ricochet
					yv = -yv;
					xpm = oxpm; // dont move
					ypm = oypm;
					sn = Sensor(4, 1); // re-calc
					se = Sensor(7, 4);
					ss = Sensor(4, 7);
					sw = Sensor(1, 4);
				}
				// Top-only contact (bottom clear, east and west both hit or both clear) makes
				// vertical speed downward, and a ball at rest in y gets speed 1 to leave the wall;
				// the next three rules mirror this for the other sides.
				if (sn == 1 & ss != 1 & !(se != 1 ^ sw != 1)) {
					if (yv < 0)
						yv = -yv;
					else if (yv == 0)
						yv = 1;
				}
				if (se == 1 & sw != 1 & !(sn != 1 ^ ss != 1)) {
					if (xv > 0)
						xv = -xv;
					else if (xv == 0)
						xv = -1;
				}
				if (ss == 1 & sn != 1 & !(se != 1 ^ sw != 1)) {
					if (yv > 0)
						yv = -yv;
					else if (yv == 0)
						yv = -1;
				}
				if (sw == 1 & se != 1 & !(sn != 1 ^ ss != 1)) {
					if (xv < 0)
						xv = -xv;
					else if (xv == 0)
						xv = 1;
				}
				// Solid corners - exchange velocity
				int t;
				// Corner rules act only when exactly two adjacent sensors hit, a case the side
				// rules skip because their agreement test fails; e.g. xv 2, yv 0 at a top-right
				// contact becomes xv 0, yv 2.
				if (sn == 1 & se == 1 & ss != 1 & sw != 1) {
					t = xv;
					xv = yv;
					yv = t;
				}
				// A bottom-right contact swaps with negation, e.g. xv 2, yv 0 becomes xv 0, yv -2.
				if (sn != 1 & se == 1 & ss == 1 & sw != 1) {
					t = xv;
					xv = -yv;
					yv = -t;
				}
				if (sn != 1 & se != 1 & ss == 1 & sw == 1) {
					t = xv;
					xv = yv;
					yv = t;
				}
				if (sn == 1 & se != 1 & ss != 1 & sw == 1) {
					t = xv;
					xv = -yv;
					yv = -t;
				}
				// Prevent outside corner hangup
				if ((xv == 1 | xv == -1) & (yv == 1 | yv == -1))
					if ((xpm & 1) != (ypm & 1)) {
						xpm |= 1;
						ypm |= 1;
					}
				// Corrections
				if (se == 1 | sw == 1)
					xpm += xv;
				if (sn == 1 | ss == 1)
					ypm += yv;
				// Half-pixel positions round toward the direction of travel: xpm 21 gives 11 when
				// moving right and 10 otherwise.
				if (xv > 0)
					parent.xp = (xpm + 1) >> 1;
				else
					parent.xp = xpm >> 1;
				if (yv > 0)
					parent.yp = (ypm + 1) >> 1;
				else
					parent.yp = ypm >> 1;
			}
		}

	}
}

/*
 * The jobs of the plain (no-SMS) form, run as a user would: Tilt_2 starts on a new phone in
 * MicroEmulator, the screens are driven by their commands and the board by its key handler.
 */
package Tilt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class TiltTest {

	private Tilt_2 midlet;
	private NoSmsForm form;
	private Game gm;

	@Before
	public void start() throws Exception {
		midlet = Phone.start();
		form = (NoSmsForm)midlet.sms;
		gm = form.gm;
	}

	private void startPlay() throws Exception {
		Phone.press(midlet, form, "Start");
		Phone.await(midlet, gm);
	}

	/**
	 * Phone.until polls up to 200 times, 25 ms apart, so the level must change within about 5
	 * seconds.
	 */
	private void until(final int level) throws Exception {
		Phone.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return gm.getLevel() == level;
			}
		});
	}

	// Options, then the option at index; checks the level list's title and chooses a level.
	private void chooseLevel(int option, String title, int level) throws Exception {
		Phone.press(midlet, form, "Options");
		Phone.choose(midlet, form.op, option);
		Phone.await(midlet, form.lv);
		assertEquals(title, form.lv.getTitle());
		Phone.choose(midlet, form.lv, level);
		Phone.await(midlet, form);
	}

	@Test
	public void startShowsTheHelpFormWithStartAndOptions() throws Exception {
		assertNotNull(midlet.splash);
		assertEquals("Tilt", form.getTitle());
		assertNotNull(Phone.command(form, "Start"));
		assertNotNull(Phone.command(form, "Options"));
	}

	@Test
	public void playRollsTheBallPausesAndGoesOnToTheNextLevel() throws Exception {
		// In the play test, reaching a 24 moves play on to level 2 and gives a score of 100.
		gm.bd.b[1][13][3] = 24; // finish in the ball's row
		startPlay();
		final int right = gm.getKeyCode(Canvas.RIGHT);
		// POUND is pressed before RIGHT, so the game is paused: after 500 ms the ball must still
		// be at its start column 8.
		gm.keyPressed(Canvas.KEY_POUND);
		gm.keyPressed(right);
		Thread.sleep(500);
		assertTrue(gm.gamePaused);
		assertEquals(8, gm.bd.xp);
		// The second POUND resumes play with RIGHT still held, so the ball rolls into the 24 in
		// its row.
		gm.keyPressed(Canvas.KEY_POUND);
		until(2);
		assertEquals(100, gm.score);
		gm.keyReleased(right);
		// STAR returns to the form and must leave the game paused.
		gm.keyPressed(Canvas.KEY_STAR);
		Phone.await(midlet, form);
		assertTrue(gm.gamePaused);
	}

	@Test
	public void finishingTheLastLevelIsGameOverAndStartBeginsAgain() throws Exception {
		// The test treats level 5 as the last. Finishing it ends the game with a score of 200, and
		// the level stays at 5.
		gm.bd.b[5][13][2] = 24;
		gm.setLevel(5);
		startPlay();
		gm.keyPressed(gm.getKeyCode(Canvas.RIGHT));
		Phone.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return gm.gameOver;
			}
		});
		assertEquals(200, gm.score);
		assertEquals(5, gm.getLevel());
		// STAR and then Start again must reset play to level 1 with a score of 0.
		gm.keyPressed(Canvas.KEY_STAR);
		startPlay();
		assertFalse(gm.gameOver);
		assertEquals(1, gm.getLevel());
		assertEquals(0, gm.score);
	}

	@Test
	public void setLevelMakesTheChosenLevelThePlayedOne() throws Exception {
		// Option 0 lists the levels under the title "Level [1]". The chosen index 3 must become
		// the played level 3, so the index equals the level number.
		chooseLevel(0, "Level [1]", 3);
		startPlay();
		assertEquals(3, gm.getLevel());
	}

	@Test
	public void editedSquareIsAWallWhenPlaying() throws Exception {
		// Cursor to column 2, row 13, then 5 sets a block.
		Phone.edit(midlet, form.op, gm, new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM6,
				Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8,
				Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8,
				Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5 });
		// The 5 key stores 16 in the edited level 1, at the cursor's row 13, column 2.
		assertEquals(16, gm.bd.b[1][13][2]);
		startPlay();
		gm.keyPressed(gm.getKeyCode(Canvas.RIGHT));
		int max = 0;
		// Samples xp every 100 ms for about 2 s while RIGHT is held. The ball must leave column 8
		// but stay below 16.
		for (int i = 0; i < 20; i++) {
			max = Math.max(max, gm.bd.xp);
			Thread.sleep(100);
		}
		assertTrue("ball went to " + max, max > 8 && max < 16);
	}

	@Test
	public void copyLevelCopiesTheCurrentLevelOverTheChosenOne() throws Exception {
		// Option 3 copies the current level 1 over the chosen index 4.
		chooseLevel(3, "Copy Level 1 to:", 4);
		assertArrayEquals(gm.bd.b[1], gm.bd.b[4]);
	}

	// On a new phone's empty store the saved levels come back, and the inbox stays apart.
	@Test
	public void saveGameAndLoadGameOnANewStore() throws Exception {
		// A Board made before any save holds the default inbox, which is kept for the final check.
		byte[][] inbox = new Board(gm).b[0];
		Phone.edit(midlet, form.op, gm, new int[] { Canvas.KEY_NUM5 });
		assertEquals(16, gm.bd.b[1][0][0]);
		Phone.press(midlet, form, "Options");
		// Option 4 stores the game.
		Phone.choose(midlet, form.op, 4);
		Phone.await(midlet, form);
		Board stored = new Board(gm);
		// The cell is cleared before loading, so a 16 read back can only come from the record
		// store.
		stored.b[1][0][0] = 0;
		stored.loadGame();
		stored.loadInbox();
		assertEquals(16, stored.b[1][0][0]);
		assertArrayEquals(gm.bd.b, stored.b);
		assertArrayEquals(inbox, stored.b[0]);
		// Option 1 loads the stored game, which must restore 16 over the 18 written here.
		gm.bd.b[1][0][0] = 18;
		Phone.press(midlet, form, "Options");
		Phone.choose(midlet, form.op, 1);
		Phone.await(midlet, form);
		assertEquals(16, gm.bd.b[1][0][0]);
	}

	// Options, then Exit; answers the Save Changes prompt and returns the board stored by then.
	private Board exit(String answer) throws Exception {
		Phone.press(midlet, form, "Options");
		// Option 5 exits. After an edit it shows the Save Changes prompt, sa.
		Phone.choose(midlet, form.op, 5);
		Phone.press(midlet, form.sa, answer);
		Phone.ended(midlet);
		// A fresh Board loaded after the MIDlet has ended shows only what the exit stored.
		Board stored = new Board(gm);
		stored.loadGame();
		stored.loadInbox();
		return stored;
	}

	@Test
	public void exitAsksToSaveChangesAndYesSaves() throws Exception {
		Phone.edit(midlet, form.op, gm, new int[] { Canvas.KEY_NUM5 });
		Board stored = exit("Yes");
		assertEquals(16, stored.b[1][0][0]);
	}

	@Test
	public void exitWithNoSavesOnlyTheChangedInbox() throws Exception {
		Phone.edit(midlet, form.op, gm, new int[] { Canvas.KEY_NUM5 });
		// Switching to level 0 makes the second edit change the inbox, where the 1 key stores 8.
		gm.setLevel(0);
		Phone.edit(midlet, form.op, gm, new int[] { Canvas.KEY_NUM1 });
		Board stored = exit("No");
		assertEquals(8, stored.b[0][0][0]);
		// Level 1 reads back 18, not the unsaved 16.
		assertEquals(18, stored.b[1][0][0]);
	}

	@Test
	public void exitWithoutChangesEndsAtOnce() throws Exception {
		Phone.press(midlet, form, "Options");
		// With no edits, Exit ends the MIDlet without any prompt.
		Phone.choose(midlet, form.op, 5);
		Phone.ended(midlet);
	}
}

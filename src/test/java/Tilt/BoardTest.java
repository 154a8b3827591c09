/*
 * Rules of the ball that play rests on, stepped one move at a time on a board of the running game.
 */
package Tilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {

	private Game gm;
	private Board bd;

	@Before
	public void start() throws Exception {
		// The board is built on the game of a newly started phone, whose record store is empty, so
		// every test starts from the same default levels.
		gm = ((NoSmsForm)Phone.start().sms).gm;
		bd = new Board(gm);
	}

	@Test
	public void tiltAcceleratesUpToTheMaximumSpeed() {
		bd.newLevel(1);
		for (int i = 0; i < 5; i++) {
			bd.move(Canvas.RIGHT);
		}
		// 1 + 2 + 3 + 3 + 3 half pixels from pixel 8.
		assertEquals(14, bd.xp);
		assertEquals(104, bd.yp);
	}

	@Test
	public void aWallStopsTheBallAndThrowsItBack() {
		// The cell is written before newLevel(1), so level 1 starts with a 16 in row 13, column 3.
		bd.b[1][13][3] = 16;
		bd.newLevel(1);
		int max = 0;
		for (int i = 0; i < 6; i++) {
			bd.move(Canvas.RIGHT);
			max = Math.max(max, bd.xp);
		}
		// move(0) tilts no way for four steps, so the ball keeps only the speed it had after the
		// bounce, and it must end left of the farthest point it reached.
		for (int i = 0; i < 4; i++) {
			bd.move(0);
		}
		assertTrue("ball went to " + max, max < 17);
		assertTrue("ball stays at " + bd.xp, bd.xp < max);
	}

	@Test
	public void aReturnBlockDropsALevelAndTheScoreStaysAtLeastZero() {
		bd.b[2][13][2] = 28;
		bd.newLevel(2);
		// The bound of 10 moves keeps the test from hanging, and the loop stops as soon as level 2
		// is left.
		for (int i = 0; i < 10 && bd.level == 2; i++) {
			bd.move(Canvas.RIGHT);
		}
		assertEquals(1, bd.level);
		// After dropping to level 1 the ball is back at its start column, and the score, 0 at the
		// start, must not go below zero.
		assertEquals(8, bd.xp);
		assertEquals(0, gm.score);
	}

	@Test
	public void finishingTheInboxIsGameOver() {
		bd.b[0][13][2] = 24;
		bd.newLevel(0);
		for (int i = 0; i < 10 && !gm.gameOver; i++) {
			bd.move(Canvas.RIGHT);
		}
		assertTrue(gm.gameOver);
		assertEquals(75, gm.score);
	}
}

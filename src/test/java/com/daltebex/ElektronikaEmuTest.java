/*
 * Checks the emulator's game-unlock bookkeeping, its game-over signal after missed drops, and its
 * divider flags, each test driving a fresh emulator directly through next().
 */
package com.daltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElektronikaEmuTest
{
	private ElektronikaEmu emu = new ElektronikaEmu();

	/**
	 * Builds the expected unlock array, gameCount long, with 1 at each listed index and 0
	 * elsewhere.
	 */
	private int[] opened(int... games)
	{
		int expected[] = new int[emu.gameCount];
		for(int game : games)
		{
			expected[game] = 1;
		}
		return expected;
	}

	private void ticks(int count)
	{
		for(int i = 0; i < count; i++)
		{
			emu.next();
		}
	}

	@Test
	public void gamesOpenOnlyUpToGameTwoUnderOmed()
	{
		emu.closeAll();
		assertArrayEquals(opened(1), emu.gameOpened);
		assertEquals(-1, emu.hiScoresA[3]);

		emu.hiScoresB[1] = 40;
		emu.hiScoresA[2] = 99;
		emu.checkOpened();
		// Scores in hiScoresB[1] and hiScoresA[2] open games 0 and 2 besides game 1.
		assertArrayEquals(opened(0, 1, 2), emu.gameOpened);

		emu.closeAll();
		emu.openAll();
		// openAll stops at game 2, however many games gameCount allows.
		assertArrayEquals(opened(0, 1, 2), emu.gameOpened);
		emu.closeAll();
		assertArrayEquals(opened(1), emu.gameOpened);
	}

	@Test
	public void gameEndsOnThirdMissedDrop()
	{
		emu.p_CLR = 1;
		emu.start();
		emu.p_K[6] = 1;
		ticks(2 * 16384);
		assertEquals(1, emu.mode);
		assertFalse(emu.checkGameOver());

		ticks(16384);
		assertEquals(0, emu.mode);
		assertTrue(emu.checkGameOver());
		// The game-over signal is reported once; a second call returns false.
		assertFalse(emu.checkGameOver());
	}

	@Test
	public void dividerCountsWhileHeld()
	{
		int seconds = 0;
		int bit7 = 0;
		for(int i = 0; i < 2 * 16384; i++)
		{
			emu.next();
			seconds += emu.checkTimer() ? 1 : 0;
			bit7 += emu.checkTimerBit(7) ? 1 : 0;
		}
		assertEquals(2, seconds);
		// Over 32768 ticks, bit 7 is reported 128 times, once per 256 ticks, and time wraps back
		// to 0.
		assertEquals(128, bit7);
		assertEquals(0, emu.time);
	}
}

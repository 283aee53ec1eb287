/*
 * Models a handheld clocked at 16384 ticks a second. Each `next` call advances a 14-bit divider,
 * runs the clock, turns rising edges of `p_K` into presses, drops an object during a game, drives
 * the speaker bit `p_R` and rewrites `lcd`. While `p_CLR` is 0 only the divider moves. Records
 * live in two places: the saved per-game arrays, and the registers `hiScoreA` and `hiScoreB`.
 * `setHiScoreA`/`setHiScoreB` load the registers for `gameIndex`, `drop` raises them as the score
 * grows, and `updateHiScores` writes them back. `checkOpened` derives from the saved records which
 * games may be chosen.
 */
package com.daltebex;

import java.util.Arrays;

/**
 * Stand-in for the emulated handheld. Its own program and CPU can't be had, so the device side
 * here is a plain stand-in: a divider, a clock and one catch game that every game slot shares.
 * The app side (records, open games, settings) is the app's own logic.
 */
public class ElektronikaEmu
{
	// Игры и рекорды
	public int gameCount = 25;
	public int gameIndex;
	public int gameOpened[] = new int[gameCount];
	public int hiScoresA[] = new int[gameCount];
	public int hiScoresB[] = new int[gameCount];
	public int gameOpenScore = 40;
	/**
	 * Under `isOmed`, only games 0..2 can ever unlock, and `closeAll` gives a starting record only
	 * to the first three.
	 */
	public boolean isOmed = true;

	// Настройки
	public boolean isSound = true;
	public boolean isVibration = true;
	public boolean isShowShadow = true;
	public boolean isShowDots = true;
	public boolean isShowInactive = true;

	// Порты устройства
	public int p_R;							// Динамик: бит 0
	public int p_CLR;						// 1 - устройство работает, 0 - удерживается
	public int p_K[] = new int[9];			// Кнопки 0..8: 1 - нажата
	/**
	 * 38 segments: 4 digits x 7 (a..g), colon 28, mark A 29, mark B 30, catcher at control 0..3
	 * 31..34, misses 1..3 35..37.
	 */
	public int lcd[] = new int[38];

	// Состояние устройства
	int mode;								// 0 часы, 1 игра A, 2 игра B
	int score;
	int misses;
	int time;								// Секунды суток
	/**
	 * Wraps at 16384, so reaching 0 marks each whole second.
	 */
	private int divider;					// Делитель: такты по модулю 16384
	private int hiScoreA;					// Регистр рекорда игры A
	private int hiScoreB;					// Регистр рекорда игры B
	private int catcher;
	private boolean isCatch;
	private boolean isGameOver;
	/**
	 * Each catch sets 1638 ticks, about 0.1 s.
	 */
	private int beep;						// Тактов писка осталось
	private int keysPrev[] = new int[9];

	// Цифры: биты a..g
	private static final int digits[] = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	
	// Открытые игры по рекордам
	public void checkOpened()
	{
		Arrays.fill(gameOpened, 0);
		gameOpened[1] = 1;
		
		for(int i = 0; i < gameCount - 1; i++)
		{
			// Unlocking is a chain: game i opens i+1 only if i is itself open and either of its
			// records reaches `gameOpenScore`. Under `isOmed` only i = 0 and 1 pass the test, so
			// at most games 0, 1 and 2 open. Game 1 is always open afterwards.
			if(gameOpened[i] != 0 && (hiScoresA[i] >= gameOpenScore || hiScoresB[i] >= gameOpenScore) && (!isOmed || i < 2))
			{
				gameOpened[i + 1] = 1;
				// Из игры 1 открывается и игра 0
				if(i == 1)
				{
					gameOpened[0] = 1;
				}
			}
		}
	}

	// Открыть все игры: рекорды, что к ним ведут, не ниже gameOpenScore
	public void openAll()
	{
		// Under `isOmed` only game 1's record A is raised, which opens games 0 and 2.
		for(int i = 1; i < gameCount - 1 && (!isOmed || i < 2); i++)
		{
			hiScoresA[i] = Math.max(hiScoresA[i], gameOpenScore);
		}
		checkOpened();
	}

	// Закрыть все игры: рекорды к началу, как в loadSetup
	public void closeAll()
	{
		for(int i = 0; i < gameCount; i++)
		{
			// A record of -1 is below any score, so those games stay locked; `startScore` clamps
			// it to 0.
			hiScoresA[i] = (!isOmed || i < 3) ? 25 : -1;
			hiScoresB[i] = hiScoresA[i];
		}
		checkOpened();
	}

	public void setHiScoreA()
	{
		hiScoreA = hiScoresA[gameIndex];
	}

	public void setHiScoreB()
	{
		hiScoreB = hiScoresB[gameIndex];
	}

	// Регистры рекордов в сохранённые, если выше
	public void updateHiScores()
	{
		hiScoresA[gameIndex] = Math.max(hiScoresA[gameIndex], hiScoreA);
		hiScoresB[gameIndex] = Math.max(hiScoresB[gameIndex], hiScoreB);
	}

	public int getHiScoreA(boolean isGame)
	{
		return isGame ? hiScoreA : hiScoresA[gameIndex];
	}

	public int getHiScoreB(boolean isGame)
	{
		return isGame ? hiScoreB : hiScoresB[gameIndex];
	}

	// Счёт идущей игры A (0) или B (1) начинается с её рекорда
	public void startScore(int n)
	{
		if(mode == n + 1)
		{
			// Acts only while that game is running. A record of -1 starts the score at 0.
			score = Math.max(n == 0 ? hiScoreA : hiScoreB, 0);
		}
	}

	public void start()
	{
		reset();
	}

	public void reset()
	{
		mode = 0;
		score = 0;
		misses = 0;
		time = 0;
		beep = 0;
		p_R = 0;
		updateLcd();
	}

	public void setTime(int seconds)
	{
		time = seconds;
	}

	public boolean checkTimer()
	{
		return divider == 0;
	}

	// Бит n делителя только что стал 1
	public boolean checkTimerBit(int n)
	{
		// Example with n = 2: the mask is 7, and the test is true when the low three bits are 100,
		// i.e. at divider 4, 12, 20 and so on, once every 8 ticks.
		return (divider & ((2 << n) - 1)) == (1 << n);
	}

	// Конец игры: true один раз
	public boolean checkGameOver()
	{
		// Read-and-clear, so a single game over is reported once.
		boolean isOver = isGameOver;
		isGameOver = false;
		return isOver;
	}

	// Один такт 16384 Гц
	public void next()
	{
		divider = (divider + 1) & 0x3FFF;
		// The divider keeps counting while held, so timer checks keep their phase; the clock, keys
		// and games stop.
		if(p_CLR == 0)
		{
			return;
		}

		// Часы
		if(divider == 0)
		{
			time = (time + 1) % 86400;
		}

		// Нажатия кнопок
		for(int i = 0; i < p_K.length; i++)
		{
			if(p_K[i] != 0 && keysPrev[i] == 0)
			{
				press(i);
			}
			// `keysPrev` is updated on every running tick, so a button held down counts as one
			// press.
			keysPrev[i] = p_K[i];
		}

		// Падение: в игре A раз в секунду, в игре B раз в полсекунды
		if(mode != 0 && (divider & (mode == 1 ? 0x3FFF : 0x1FFF)) == 0)
		{
			drop();
		}

		// Писк 2048 Гц
		if(beep > 0)
		{
			beep--;
		}
		// Bit 2 flips every 4 ticks, giving a period of 8 ticks: 16384 / 8 = 2048 Hz. The bit is 0
		// when silent.
		p_R = beep > 0 ? (divider >> 2) & 1 : 0;
		
		updateLcd();
	}

	private void press(int i)
	{
		// Starts a new game from any mode. Buttons 4, 7 and 8 do nothing here, and controls 0..3
		// do nothing in clock mode.
		if(i == 5 || i == 6)
		{
			// Game A (6) или Game B (5): новая игра
			mode = i == 6 ? 1 : 2;
			score = 0;
			misses = 0;
			isCatch = false;
		}
		else if(i < 4 && mode != 0)
		{
			catcher = i;
			isCatch = true;
		}
	}

	private void drop()
	{
		// A catch counts only if a control was pressed since the last drop. Because `isCatch` is
		// cleared on every drop, one press covers one drop.
		if(isCatch)
		{
			score++;
			beep = 1638;
			// Регистр рекорда следует за счётом
			if(mode == 1)
			{
				hiScoreA = Math.max(hiScoreA, score);
			}
			else
			{
				hiScoreB = Math.max(hiScoreB, score);
			}
		}
		else if(++misses == 3)
		{
			mode = 0;
			isGameOver = true;
		}
		isCatch = false;
	}

	private void updateLcd()
	{
		// Часы: ЧЧ ММ, игра: счёт без незначащих нулей
		int value = mode == 0 ? time / 3600 * 100 + time / 60 % 60 : score;
		
		for(int i = 3; i >= 0; i--, value /= 10)
		{
			// `value` holds the remaining higher digits, so inner zeros still show: score 105
			// shows as blank, 1, 0, 5. The rightmost digit always shows, so a score of 0 appears
			// as "0".
			boolean isShown = mode == 0 || value > 0 || i == 3;
			for(int s = 0; s < 7; s++)
			{
				lcd[i * 7 + s] = isShown ? (digits[value % 10] >> s) & 1 : 0;
			}
		}
		// The colon blinks, lit on even seconds of the clock.
		lcd[28] = mode == 0 && time % 2 == 0 ? 1 : 0;
		lcd[29] = mode == 1 ? 1 : 0;
		lcd[30] = mode == 2 ? 1 : 0;
		for(int i = 0; i < 4; i++)
		{
			// `catcher` keeps the last pressed control, even across new games.
			lcd[31 + i] = mode != 0 && catcher == i ? 1 : 0;
		}
		for(int i = 0; i < 3; i++)
		{
			lcd[35 + i] = mode != 0 && misses > i ? 1 : 0;
		}
	}
}

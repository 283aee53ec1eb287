/*
 * Robolectric tests that drive the app with key scripts through `ElektronikaLauncher`, then check
 * the emulator, the view, saved preferences and platform shadows. `start` writes the given
 * preferences before launching, so the activity starts from them. `play` runs a script and looks
 * up the view and emulator again afterwards. The scripts used here are space-separated tokens: a
 * key with its hold time in ms, `wait:ms`, `restart`, `keyboard:yes|no` and `gravity:x,y,z`.
 * Native graphics mode gives bitmaps real pixels, which the LCD test reads.
 */
package com.daltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElektronikaActivityTest
{
	private ActivityController<ElektronikaActivity> controller;
	private ElektronikaView view;
	private ElektronikaEmu emu;
	private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	// Запуск с сохранёнными настройками: ключ, значение, ...
	private void start(Object... settings) throws InterruptedException
	{
		SharedPreferences.Editor editor = preferences.edit();
		// Arguments alternate key, value. A Boolean value is stored as a boolean; anything else is
		// cast to Integer.
		for(int i = 0; i < settings.length; i += 2)
		{
			if(settings[i + 1] instanceof Boolean)
			{
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			}
			else
			{
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
			}
		}
		// `commit` writes synchronously, so the values exist before launch.
		editor.commit();
		controller = ElektronikaLauncher.start();
		play("");
	}

	private void play(String keys) throws InterruptedException
	{
		// Can return a new controller (for example after `restart`), so references held from
		// before keep the old state.
		controller = ElektronikaLauncher.play(controller, keys);
		view = controller.get().findViewById(R.id.elektronikaView);
		emu = view.elektronikaEmu;
	}

	private void touch(int button, long ms) throws InterruptedException
	{
		int x = view.getButtonScreenX(button);
		int y = view.getButtonScreenY(button);
		// Positions come from the view's own mapping, so the touch hits the button at the current
		// scale; the idle between down and up is the hold time.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ElektronikaLauncher.idle(ms);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Игра A со счёта рекорда: 1 держится 2.5 с, ловец ловит каждые 0.5 с
	private void playFromRecord() throws InterruptedException
	{
		// The raw key stays down across the script, so the Q taps every 0.5 s fall inside the
		// hold.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		play("Q:100 wait:400 Q:100 wait:400 Q:100 wait:400 Q:100 wait:400 Q:100 wait:400");
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		// A last catch, then 1.1 s so a drop counts it.
		play("Q:100 wait:1100");
	}

	// Нажатие стрелки меню вибрирует?
	private boolean pressVibrates() throws InterruptedException
	{
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// Read while the key is still down, since the 20 ms buzz soon ends.
		boolean isVibrating = shadowOf((Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		play("wait:100");
		return isVibrating;
	}

	@After
	public void end()
	{
		if(controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void startsOnGameOneWithClockRunning() throws Exception
	{
		start();
		play("wait:1100");
		assertEquals(1, emu.gameIndex);
		assertEquals(1, emu.p_CLR);
		// After 1.1 s the divider has wrapped at least once, so the clock has ticked.
		assertTrue(emu.time >= 1);
	}

	@Test
	public void timeHoldSetsClockFromPhone() throws Exception
	{
		// Robolectric's phone clock starts at 00:00 like the game's: a zone puts it 5 h ahead
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
		start();
		play("3:2500");
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		// Allows 2 s of drift between reading the two clocks.
		assertEquals(now.hour * 3600 + now.minute * 60 + now.second, emu.time, 2);
	}

	@Test
	public void gamesScoreCatchesAndEndAfterThreeMisses() throws Exception
	{
		start();
		// Game A (1) drops every 1 s, game B (2) every 0.5 s
		for(int mode = 1; mode <= 2; mode++)
		{
			// Key 1 starts game A (mode 1) and key 2 game B (mode 2); Q sets the catcher, then the
			// wait covers one drop period.
			play(mode + ":100 Q:100 wait:" + 1000 / mode);
			assertEquals(mode, emu.mode);
			assertEquals(1, emu.score);
			// Three misses take 3 s in A and 1.5 s in B; waiting 3.5 s and 1.75 s leaves a margin.
			play("wait:" + 3500 / mode);
			assertEquals(0, emu.mode);
			// The activity's game flags are private, so they are read by reflection.
			assertFalse((Boolean) ReflectionHelpers.getField(controller.get(), mode == 1 ? "isGameA" : "isGameB"));
		}
	}

	@Test
	public void scoreStartsAtRecordOpensNextGameAndIsSaved() throws Exception
	{
		start("HISCORE_A1", 39);
		// A record of 39 is just below 40, so game 2 starts closed.
		assertEquals(0, emu.gameOpened[2]);
		playFromRecord();
		assertTrue(emu.score >= 40);
		assertEquals(1, emu.gameOpened[2]);
		assertEquals(1, emu.gameOpened[0]);

		ElektronikaEmu played = emu;
		// The old emulator is kept so its final score can be compared with what was saved.
		play("restart");
		assertEquals(played.score, preferences.getInt("HISCORE_A1", 0));
		assertEquals(played.score, emu.hiScoresA[1]);
		assertEquals(1, emu.gameOpened[2]);
	}

	@Test
	public void noGameOpensPastGameTwoUnderOmed() throws Exception
	{
		start("HISCORE_A1", 40, "HISCORE_A2", 39, "THIS_GAME", 2);
		playFromRecord();
		assertTrue(emu.score >= 40);
		// Game 2's record reaches 40, but under `isOmed` only games 0 and 1 pass the chain on.
		assertEquals(0, emu.gameOpened[3]);
	}

	@Test
	public void aclResetsAndLongHoldClosesAllGames() throws Exception
	{
		start("HISCORE_A1", 60, "THIS_GAME", 2, "SOUND", false);
		// Starts game A, then ACL returns to the clock.
		play("1:100 4:100");
		assertEquals(0, emu.mode);
		assertEquals(1, emu.p_CLR);
		assertEquals(2, emu.gameIndex);

		play("4:4500");
		assertEquals(1, emu.gameIndex);
		// Back at the starting record of 25.
		assertEquals(25, emu.hiScoresA[1]);
		assertEquals(0, emu.gameOpened[2]);
		assertTrue(emu.isSound);
	}

	@Test
	public void alarmLongHoldOpensAllGames() throws Exception
	{
		start();
		play("5:4500");
		assertEquals(1, emu.gameOpened[0]);
		assertEquals(1, emu.gameOpened[2]);
		// `openAll` under `isOmed` raises only game 1, which opens 0 and 2 but not 3.
		assertEquals(0, emu.gameOpened[3]);
	}

	@Test
	public void imHoldOpensMenuAndScreenHoldLeavesIt() throws Exception
	{
		start();
		// 500 ms is under the 1 s hold, so the menu must not open.
		play("TAB:500 wait:700");
		assertFalse(view.isMenu);
		play("TAB:1200 wait:700");
		assertTrue(view.isMenu && view.isScaledOut);
		assertEquals(0, emu.p_CLR);
		play("ENTER:1200 wait:700");
		assertFalse(view.isMenu || view.isScaledOut);
		assertEquals(1, emu.p_CLR);
	}

	@Test
	public void menuTogglesSoundVibrationAndLcdLook() throws Exception
	{
		start();
		play("TAB:1200 wait:700");
		// Метка B в часах не горит
		Bitmap lcd = view.elektronikaDisplay.bitmap;
		// A point inside the mark B segment (0.04..0.14 by 0.26..0.36). Mark B is off in the
		// clock, so only the inactive shade sets it apart from the corner pixel.
		int x = lcd.getWidth() * 9 / 100;
		int y = lcd.getHeight() * 31 / 100;
		assertNotEquals(lcd.getPixel(1, 1), lcd.getPixel(x, y));
		assertTrue(pressVibrates());
		// In the menu, keys 6, 5 and 4 are buttons 14, 8 and 7: Sound, Vibration and LCD look.
		play("6:100 5:100 4:100");
		assertEquals(lcd.getPixel(1, 1), lcd.getPixel(x, y));
		assertFalse(pressVibrates());
		play("restart");
		lcd = view.elektronikaDisplay.bitmap;
		assertEquals(lcd.getPixel(1, 1), lcd.getPixel(x, y));
		assertFalse(preferences.getBoolean("SOUND", true));
		assertFalse(preferences.getBoolean("VIBRATION", true));
		assertFalse(preferences.getBoolean("INACTIVE", true));
	}

	@Test
	public void menuArrowsGoThroughOpenGames() throws Exception
	{
		start("HISCORE_A1", 40);
		// Games 0..2 are open. Right from 1 goes to 2, then wraps past the closed 3..24 to 0; left
		// from 0 goes back through 24..3 to 2.
		play("TAB:1200 wait:700 DPAD_RIGHT:100");
		assertEquals(2, emu.gameIndex);
		play("DPAD_RIGHT:100");
		assertEquals(0, emu.gameIndex);
		play("DPAD_LEFT:100");
		assertEquals(2, emu.gameIndex);
	}

	@Test
	public void menuScreensOpenByRecords() throws Exception
	{
		start("HISCORE_B1", 60);
		// A record of 60 opens screen 2 (needs 50) but not screen 3 (needs 100). Keys 3, 2 and 1
		// are buttons 4, 5 and 6.
		play("TAB:1200 wait:700 3:100");
		assertEquals(0, view.elektronikaDisplay.altScreen);
		play("2:100");
		assertEquals(1, view.elektronikaDisplay.altScreen);
		play("1:100");
		assertEquals(0, view.elektronikaDisplay.altScreen);
	}

	@Test
	public void menuOpensStorePageAndPuzzleLink() throws Exception
	{
		start();
		play("TAB:1200 wait:700");
		// A long hold on IM in the menu, then a long hold on key 7 (LINK); each starts an
		// activity.
		touch(11, 1200);
		play("7:1200");
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// The latest first
		assertEquals("https://t.me/com.example.puzzle.free", application.getNextStartedActivity().getDataString());
		Intent intent = application.getNextStartedActivity();
		assertEquals("https://t.me/sample_channel", intent.getDataString());
		assertEquals("com.android.vending", intent.getPackage());
	}

	@Test
	public void screenHoldZoomsAndBackZoomsOutOpensMenuAndLeaves() throws Exception
	{
		start();
		play("SPACE:1200 wait:700");
		assertTrue(view.isScaledIn);
		assertTrue(preferences.getBoolean("SCREEN", false));
		play("BACK:100 wait:700");
		assertFalse(view.isScaledIn || view.isMenu);
		play("BACK:100 wait:700");
		assertTrue(view.isMenu);
		play("BACK:100");
		// A third BACK, from the menu, moves the task to the back.
		assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
	}

	@Test
	public void keyboardShowsKeysAndVolumeKeyRaisesVolume() throws Exception
	{
		start();
		play("keyboard:yes");
		assertTrue(view.isKeyboard);
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 makes a one-step rise visible; the volume key reaches the system.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		play("VOLUME_UP:100 keyboard:no");
		assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(view.isKeyboard);
	}

	@Test
	public void gravityMovesShadow() throws Exception
	{
		start();
		play("gravity:3,4,0");
		// The in-plane gravity (3, 4) has length 5, so the expected sizes 4/5 and 3/5 come from
		// it, both negative.
		assertEquals(-0.8f, view.elektronikaDisplay.shadowX, 1e-4);
		assertEquals(-0.6f, view.elektronikaDisplay.shadowY, 1e-4);
	}

	@Test
	public void pauseHoldsAndSavesResumeRunsDestroyEndsThreads() throws Exception
	{
		start();
		controller.pause();
		assertEquals(0, emu.p_CLR);
		assertTrue(preferences.contains("THIS_GAME"));
		controller.resume();
		assertEquals(1, emu.p_CLR);

		Thread screenThread = ReflectionHelpers.getField(controller.get(), "screenThread");
		Thread audioThread = ReflectionHelpers.getField(controller.get(), "audioThread");
		controller.pause().stop().destroy();
		controller = null;
		// Waits up to 1 s for each thread to finish.
		screenThread.join(1000);
		audioThread.join(1000);
		assertFalse(screenThread.isAlive() || audioThread.isAlive());
	}

	@Test
	public void displayRepaintsOnlyWhenSegmentsChange()
	{
		ElektronikaDisplay display = new ElektronikaDisplay(100, 60);
		display.elektronikaEmu = new ElektronikaEmu();
		// `drawn` starts at -1, so the first `check` paints even without a full repaint, and the
		// second finds nothing changed.
		assertTrue(display.check());
		assertFalse(display.check());
		display.elektronikaEmu.lcd[0] = 1;
		assertTrue(display.check());
	}
}

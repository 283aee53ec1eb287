/*
 * Runs an emulated handheld LCD game. The activity builds an ElektronikaEmu core and an
 * ElektronikaView, restores saved records and settings, and runs three worker threads until it is
 * destroyed. The game thread paces emulator steps at 16384 per second, counts press-and-hold
 * durations, and samples one output bit into two alternating 8-bit PCM buffers. It wakes the audio
 * and screen threads through paired flag-and-monitor handshakes. The audio thread streams
 * whichever buffer is ready to an AudioTrack, and the screen thread redraws, ends games and
 * unlocks the next game. Touches, keys and back presses become Handler messages that switch modes,
 * animate zoom between game and menu, and save settings to shared preferences.
 */
package com.daltebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.Arrays;

public class ElektronikaActivity extends Activity implements SensorEventListener
{
	// Сенсоры
	private SensorManager sensorManager;
	/**
	 * Gravity sensor, or null when the device has none; onResume registers the listener only when
	 * it is present.
	 */
	private Sensor sensorGravity;
	
	// Громкость звука
	AudioManager audioManager;

	// Звук
	private static final int sampleRateHz = 32768;
	/**
	 * Lower bound for each PCM buffer in bytes. The sample rate of 32768 is twice the 16384 Hz
	 * emulator clock, so each step writes two bytes. 2622 bytes therefore hold 1311 steps, about
	 * 80 ms of sound.
	 */
	private static final int audioTrackBufferMin = 2622;
	/**
	 * Streaming 8-bit mono output. onDestroy releases it and sets it to null, so other code
	 * null-checks it or reads a local copy.
	 */
	private AudioTrack audioTrack;
	/**
	 * Byte length of each of the two buffers. onCreate keeps it even, so the two-byte writes per
	 * emulator step end exactly at the buffer end.
	 */
	private int audioTrackBufferSize;
	/**
	 * Double buffer: the game thread fills one array while the audio thread writes the other,
	 * which it finished earlier, to the track.
	 */
	private byte audioData0[];
	private byte audioData1[];
	/**
	 * Set by the game thread when the matching buffer is full. Both are cleared by the audio
	 * thread after a write and by onPause when it silences the buffers.
	 */
	private boolean isAudioReady0;
	private boolean isAudioReady1;
	private Thread audioThread;
	
	// Эмуляция и графика
	private Thread gameThread;
	/**
	 * The screen thread sleeps between passes and is woken by the game thread; see screenRunnable.
	 */
	private Thread screenThread;
	private ElektronikaEmu elektronikaEmu;
	private ElektronikaView elektronikaView;

	// Золотое сечение для масштабирования
	double goldenRatio  = 1.61803398875;			
	/**
	 * Its product with goldenRatio is about 1, so shrinking into the menu by 0.618 and growing
	 * back out by 1.618 are inverse scales.
	 */
	double goldenRatioInverse  = 0.61803398875;	

	// Флаги
	private boolean isGameA;
	/**
	 * isGameA and isGameB mark which mode's start button has been pressed or is running. A new
	 * start is accepted only while both are false, and game over or any game change clears both.
	 */
	private boolean isGameB;
	/**
	 * True while a zoom animation runs. It blocks new animations, some redraw requests and the
	 * screen thread's per-pass checks.
	 */
	private boolean isAnimating;
	/**
	 * Loop condition of all three worker threads; only onDestroy clears it.
	 */
	private boolean isRunning;
	/**
	 * Wait conditions for the two monitor objects below. A worker sets its flag before waiting,
	 * and the game thread clears it and calls notify under the same monitor.
	 */
	private boolean isAudioPaused;
	private boolean isScreenPaused;
	private Object audioPauseObject = new Object();
	private Object screenPauseObject = new Object();
	
	// Таймер
	private final static float timerClockFrequency = 16384f;		// Частота тактового генератора, Гц
	/**
	 * 1e9 / 16384 = 61035.15625 ns of real time per emulated step.
	 */
	private final static float timerTick = 1000000000f/timerClockFrequency;  // наносекунд на такт
	private final static int timerPerformanceNano = 1000000000;	
	/**
	 * Hold countdown. -1 means idle, and a press sets it to 2 or 4. The game thread decrements it
	 * on each step where checkTimer reports true and vibrates when it reaches 0. A release acts
	 * only if it reads 0, which means the button was held long enough.
	 */
	private long timerCycles = -1;
	
	// Шейдинг
	private float gravityPrevX = 0;
	/**
	 * Last applied normalized gravity components. The shadow is cast opposite to them, and the
	 * menu reuses them when shadows are switched back on.
	 */
	private float gravityPrevY = 0;

	// Коды сообщений от экрана
	private static final int MSG_UPDATE_TIMER = 28676;
	/**
	 * Message codes that arrive on handler from the view after setParentMessageHandler, and from
	 * onBackPressed. handleMessage treats arg2 above zero as a press and any other value as a
	 * release.
	 */
	private static final int MSG_DOWN_GAME_B = 28677;
	private static final int MSG_DOWN_GAME_A = 28678;
	private static final int MSG_DOWN_ALARM = 28679;
	private static final int MSG_DOWN_ACL = 28680;
	private static final int MSG_DOWN_PREVIOUS_GAME = 28681;
	private static final int MSG_DOWN_NEXT_GAME = 28682;
	private static final int MSG_IM_LONG = 28683;
	private static final int MSG_SCREEN_LONG = 28684;
	private static final int MSG_LINK_LONG = 28685;
	private static final int MSG_DOWN_SOUND = 28686;

	// Обработчик сообщений от экрана
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler()
	{
		// Latest zoom animation; each case builds a new one with its own end listener.
		Animation scaleAnimation;

    	// Runs on the thread that created the handler. It writes flags and emulator fields that
    	// the worker threads read on their next pass.
    	@Override
	    public void handleMessage(Message msg) 
		{
    		switch(msg.what)
    		{
				// In the menu, a press switches to alternate screen 1 once either record of the
				// current game reaches 50. In play, a press arms a two-step hold for mode B, and a
				// release after the hold starts scoring with index 1.
				case MSG_DOWN_GAME_B:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0 && elektronikaView.elektronikaDisplay.altScreen != 1 && (elektronikaEmu.hiScoresA[elektronikaEmu.gameIndex] >= 50 || elektronikaEmu.hiScoresB[elektronikaEmu.gameIndex] >= 50))
						{
							elektronikaView.elektronikaDisplay.altScreen = 1;
							isGameA = false;
							isGameB = false;
							elektronikaView.gameChange();
						}
					}
					else
					{
						if(msg.arg2 > 0)
						{
							// A start is accepted only when no mode is already armed or running.
							if(!isGameA && !isGameB)
							{
								isGameB = true;
								
								// Two qualifying timer steps must pass before the release counts.
								timerCycles = 2;
							}
						}
						else
						{
							// The release starts the game only if this press armed mode B and the
							// countdown reached 0; an early release just disarms.
							if(isGameB && timerCycles == 0)
							{
								try
								{
							        Thread.sleep(50);
								} 
								catch(Exception e)
								{
									e.getLocalizedMessage();
								}

								elektronikaEmu.startScore(1);
							}
							
							// Every release returns the countdown to idle, so a later step cannot
							// vibrate for an old press.
							timerCycles = -1;
						}
					}
					break;

				// Menu only: toggles sound, redraws and saves at once, so the setting is stored
				// even if the process is killed later.
				case MSG_DOWN_SOUND:
					if(elektronikaView.isMenu && msg.arg2 > 0)
					{
						elektronikaEmu.isSound = !elektronikaEmu.isSound;
						elektronikaView.postInvalidate();
						saveSetup();
					}
					break;
					
				// In the menu, a press toggles vibration and saves it. In play, a four-step hold
				// followed by release calls openAll.
				case MSG_DOWN_ALARM:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0)
						{
							elektronikaEmu.isVibration = !elektronikaEmu.isVibration;
							elektronikaView.postInvalidate();
							saveSetup();
						}
					}
					else
					{
						if(msg.arg2 > 0)
						{
							// Four timer steps of hold are needed here, twice the hold for the
							// start buttons.
							timerCycles = 4;
						}
						else
						{
							// A release after the full hold opens all games; an early release does
							// nothing.
							if(timerCycles == 0)
							{
								elektronikaEmu.openAll();
							}
							
							timerCycles = -1;
						}
					}
					break;
					
				// In the menu, a press toggles all three LCD look options together. In play, a
				// press resets the emulator, and a long hold then restores every default.
				case MSG_DOWN_ACL:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0)
						{
							elektronikaEmu.isShowInactive = !elektronikaEmu.isShowInactive;
							// Dots and shadow always follow the inactive-segments flag here, so
							// the three options stay equal after a toggle.
							elektronikaEmu.isShowDots = elektronikaEmu.isShowInactive;
							elektronikaEmu.isShowShadow = elektronikaEmu.isShowInactive;
							
							if(elektronikaEmu.isShowInactive)
							{
								// Uses the last gravity reading negated, the same sign getGravity
								// applies, so the shadow is correct before the next sensor event.
								elektronikaView.setShadow(-gravityPrevX, -gravityPrevY); 
								elektronikaView.elektronikaDisplay.repaint(true);
								
								if(!isAnimating)
								{
									elektronikaView.postInvalidate();
								}
							}
							else
							{
								// With the look options off, the shadow offset goes to zero before
								// the display is repainted.
								elektronikaView.setShadow(0, 0);
								elektronikaView.elektronikaDisplay.repaint(true);
								
								if(!isAnimating)
								{
									elektronikaView.postInvalidate();
								}
							}

							saveSetup();
						}
					}
					else
					{
						if(msg.arg2 > 0)
						{
							// Records are stored before the reset so the current score is kept.
							// p_CLR stays 0 until the release.
							elektronikaEmu.updateHiScores();
							isGameA = false;
							isGameB = false;
							elektronikaEmu.p_CLR = 0;
							elektronikaEmu.reset();
							
							timerCycles = 4;
						}
						else
						{
							// After a four-step hold: closeAll, then default settings and hint
							// flags, alternate screen 0 and game 1, and finally save.
							if(timerCycles == 0)
							{
								elektronikaEmu.closeAll();

								isGameA = false;
								isGameB = false;
								elektronikaEmu.isSound = true;
								elektronikaEmu.isVibration = true;
								elektronikaEmu.isShowShadow = true;
								elektronikaEmu.isShowDots = true;
								elektronikaEmu.isShowInactive = true;
								elektronikaView.isIMPressed = false;
								elektronikaView.isScreenPressed = false;
								elektronikaView.elektronikaDisplay.altScreen = 0;
								elektronikaView.gameChange(1);
								saveSetup();
							}
							
							timerCycles = -1;
							// p_CLR returns to 1 on every release, long or short.
							elektronikaEmu.p_CLR = 1;
						}
					}
					break;
					
				// Menu only and not during animation: store records, clear the mode flags and step
				// to the previous game. The game loop applies whichever priority request is
				// pending on its next pass and then clears it.
				case MSG_DOWN_PREVIOUS_GAME:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0 && !isAnimating)
						{
							elektronikaEmu.updateHiScores();
							isGameA = false;
							isGameB = false;
							gameThreadPriority = THREAD_LOW;
							elektronikaView.gameChange(false);
							gameThreadPriority = THREAD_NORMAL;
						}
					}
					break;

				// Same as the previous-game case, stepping forward instead.
				case MSG_DOWN_NEXT_GAME:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0 && !isAnimating)
						{
							elektronikaEmu.updateHiScores();
							isGameA = false;
							isGameB = false;
							gameThreadPriority = THREAD_LOW;
							elektronikaView.gameChange(true);
							gameThreadPriority = THREAD_NORMAL;
						}
					}
					break;
					
				// The first use of IM is recorded once and saved, whether the message is a press
				// or a release.
				case MSG_IM_LONG:
					if(!elektronikaView.isIMPressed)
					{
						elektronikaView.isIMPressed = true;
						saveSetup();
					}

					// For a press while idle and not zoomed in: from play it animates into the
					// menu, and from the menu it leaves.
					if(msg.arg2 > 0 && !isAnimating && !elektronikaView.isScaledIn)
					{
						if(!elektronikaView.isMenu)
						{
							// Set before the animation starts, so the screen thread and other
							// messages stop acting; onAnimationEnd clears it.
							isAnimating = true;
							elektronikaView.buttonsRelease();
							// Holds the emulator with p_CLR 0 and stores records. isMenuOdd flips
							// on each entry to the menu and later chooses the target in
							// openArithmeticInPlayMarket.
							elektronikaEmu.p_CLR = 0;
							elektronikaEmu.updateHiScores();
							elektronikaView.drawLines();
							elektronikaView.isMenuOdd = !elektronikaView.isMenuOdd;
							// Shrinks about the view centre from 1.0 to 0.618. With
							// setFillAfter(false) the view returns to full scale when the end
							// listener switches to the menu drawing.
							scaleAnimation = new ScaleAnimation(1.0f, (float) goldenRatioInverse, 1.0f, (float) goldenRatioInverse, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation arg0)
								{
								}
							
								@Override
								public void onAnimationRepeat(Animation arg0)
								{
								}
							
								@Override
								public void onAnimationEnd(Animation arg0)
								{
									// Audio pauses on entering the menu and resumes in the
									// MSG_SCREEN_LONG end listener.
									if(audioTrack != null)
									{
										audioTrack.pause();
									}
									elektronikaView.isMenu = true;
									elektronikaView.isScaledOut = true;
									elektronikaView.postInvalidate();
									isAnimating = false;
								}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							scaleAnimation.setFillAfter(false);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						}
						else
						{
							// From the menu, the isOmed setting decides between opening an
							// external page and moving the task to the back.
							if(elektronikaEmu.isOmed)
							{
								openAppInPlayMarket();
							}
							else
							{
								exitApp();
							}
						}
					} 
					break;
					
				// Acts only for an opened game. The three blocks below run in order, and each one
				// that runs sets isAnimating, so at most one runs per message: enter play from the
				// menu, zoom out when zoomed in, or zoom in.
				case MSG_SCREEN_LONG:
					if(elektronikaEmu.gameOpened[elektronikaEmu.gameIndex] != 0)
					{
						if(msg.arg2 > 0 && !isAnimating && elektronikaView.isMenu)
						{
							isAnimating = true;
							elektronikaView.buttonsRelease();
							// Grows from 1.0 to 1.618, the inverse of the menu shrink. At the end
							// the game view is shown, p_CLR is set to 1 and audio resumes.
							scaleAnimation = new ScaleAnimation(1.0f, (float) goldenRatio, 1.0f,(float)  goldenRatio, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation arg0)
								{
								}
									
								@Override
								public void onAnimationRepeat(Animation arg0)
								{
								}
							
								@Override
								public void onAnimationEnd(Animation arg0)
								{
									isAnimating = false;
									elektronikaView.isMenu = false;
									elektronikaView.isScaledOut = false;
									elektronikaEmu.p_CLR = 1;
									elektronikaView.postInvalidate();
									if(audioTrack != null)
									{
										audioTrack.play();
									}
								}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							scaleAnimation.setFillAfter(false);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						}
						
						if(msg.arg2 > 0 && !isAnimating && elektronikaView.isScaledIn)
						{
							isAnimating = true;
							elektronikaView.buttonsRelease();
							// Zooms out from 1.9 back to 1.0. isScaledIn is cleared when the
							// animation starts, so the flag is already false while it plays.
							scaleAnimation = new ScaleAnimation(1.9f, 1.0f, 1.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation arg0)
								{
									elektronikaView.isScaledIn = false;
									elektronikaView.postInvalidate();
								}
											
								@Override
								public void onAnimationRepeat(Animation arg0)
								{
								}
								
								@Override
								public void onAnimationEnd(Animation arg0)
								{
									isAnimating = false;
								}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							// setFillAfter(true) keeps the final 1.0 transform in place after the
							// animation ends.
							scaleAnimation.setFillAfter(true);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						}
						
						if(msg.arg2 > 0 && !isAnimating && !elektronikaView.isScaledIn) 
						{
							// The first zoom-in is recorded once and saved.
							if(!elektronikaView.isScreenPressed)
							{
								elektronikaView.isScreenPressed = true;
								saveSetup();
							}
							isAnimating = true;
							elektronikaView.buttonsRelease();
							// Zooms in from 1.0 to 1.9 and keeps that scale. isScaledIn becomes
							// true only when the animation ends.
							scaleAnimation = new ScaleAnimation(1.0f, 1.9f, 1.0f, 1.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation arg0)
								{
								}
									
								@Override
								public void onAnimationRepeat(Animation arg0)
								{
								}
								
								@Override
								public void onAnimationEnd(Animation arg0)
								{
									elektronikaView.isScaledIn = true;
									elektronikaView.postInvalidate();							
									isAnimating = false;
								}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							scaleAnimation.setFillAfter(true);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						}
					} 
					break;

				case MSG_LINK_LONG:
					if(elektronikaView.isMenu)
					{
						// Menu only: opens an external page chosen by openArithmeticInPlayMarket.
						openArithmeticInPlayMarket();
					}
					break;
					
				// In the menu, alternate screen 2 needs a record of 100 or more. In play, a
				// two-step hold with no game running followed by a release sets the emulator clock
				// from the device time.
				case MSG_UPDATE_TIMER:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0 && elektronikaView.elektronikaDisplay.altScreen != 2 && (elektronikaEmu.hiScoresA[elektronikaEmu.gameIndex] >= 100 || elektronikaEmu.hiScoresB[elektronikaEmu.gameIndex] >= 100))
						{
							elektronikaView.elektronikaDisplay.altScreen = 2;
							isGameA = false;
							isGameB = false;
							elektronikaView.gameChange();
						}
					}
					else
					{
						if(msg.arg2 > 0)
						{
							if(!isGameA && !isGameB)
							{
								timerCycles = 2;
							}
						}
						else
						{
							if(timerCycles == 0)
							{
								syncTime();
							}
							
							timerCycles = -1;
						}
					}
					break;
					
				// In the menu, a press returns to alternate screen 0 if another screen is shown.
				// In play, it mirrors the mode B case but calls startScore(0).
				case MSG_DOWN_GAME_A:
					if(elektronikaView.isMenu)
					{
						if(msg.arg2 > 0 && elektronikaView.elektronikaDisplay.altScreen != 0)
						{
							elektronikaView.elektronikaDisplay.altScreen = 0;
							isGameA = false;
							isGameB = false;
							elektronikaView.gameChange();
						}
					} 
					else
					{
						if(msg.arg2 > 0)
						{
							if(!isGameB && !isGameA)
							{
								isGameA = true;
								
								timerCycles = 2;
							}
						}
						else
						{
							if(isGameA && timerCycles == 0)
							{
								try
								{
							        Thread.sleep(50);
								} 
								catch(InterruptedException e)
								{
									e.getLocalizedMessage();
								}
								
								elektronikaEmu.startScore(0);
							}
							
							timerCycles = -1;
						}
					}
					break;
			}

			// The base Handler implementation is empty, so this call has no effect beyond the
			// cases above.
			super.handleMessage(msg);
		}
	};

	// Обработка показаний датчика гравитации
	private void getGravity(SensorEvent sensorEvent)
	{
		// Копируем значения датчика
		float gravityValuesTemp[] = sensorEvent.values.clone();

		// Берем три параметра: ускорение по оси X, Y и Z
		float gravityValueX1 = gravityValuesTemp[1];
        // X takes the sensor's second axis and Y the first, swapped to match the landscape
        // orientation set in onCreate.
        float gravityValueY1 = gravityValuesTemp[0];
        float gravityValueZ1 = gravityValuesTemp[2];
        
		// Нормируем вектор
		float gravityTotal = (float) Math.sqrt(Math.pow(gravityValueX1, 2) + Math.pow(gravityValueY1, 2) + Math.pow(gravityValueZ1, 2));
        // Dividing by the full 3D magnitude keeps X and Y within -1..1. For example, values (0,
        // 4.9, 8.5) give a magnitude of 9.81, X = 4.9/9.81 ≈ 0.5 and Y = 0. A zero magnitude gives
        // NaN, which fails the threshold test below, so nothing changes.
        float gravityValueX = gravityValueX1 / gravityTotal;
        float gravityValueY = gravityValueY1 / gravityTotal;

		// Changes of 0.05 or less on both axes are ignored, so sensor jitter causes no redraws.
		// The stored values update even while shadows are off.
		if(Math.abs(gravityPrevX - gravityValueX) > 0.05f || Math.abs(gravityPrevY - gravityValueY) > 0.05f)
		{
			gravityPrevX = gravityValueX;
			gravityPrevY = gravityValueY;
			if(elektronikaEmu.isShowShadow)
			{
				elektronikaView.setShadow(-gravityValueX, -gravityValueY);
				if(!isAnimating)
				{
					elektronikaView.postInvalidate();
				}
			}
		}
	}
	
	// Загрузка результатов
	private void loadSetup()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int gameIndex;
		String preferenceKey;

		// Keys are HISCORE_A or HISCORE_B followed by the game index, for example HISCORE_A0. A
		// value of -1 marks a missing key.
		for(int i = 0; i < elektronikaEmu.gameCount; i++)
		{
			preferenceKey = HISCORE_A + i;
			elektronikaEmu.hiScoresA[i] = preferences.getInt(preferenceKey, -1);
			preferenceKey = HISCORE_B + i;
			elektronikaEmu.hiScoresB[i] = preferences.getInt(preferenceKey, -1);
			
			// Missing records default to 25, except that games at index 3 and above keep -1 when
			// isOmed is set.
			if(!elektronikaEmu.isOmed || i < 3)
			{	
				// Устанавливаем изначально первый результат
				if(elektronikaEmu.hiScoresA[i] == -1)
				{
					elektronikaEmu.hiScoresA[i] = 25;
				}
				
				if(elektronikaEmu.hiScoresB[i] == -1)
				{
					elektronikaEmu.hiScoresB[i] = 25;
				}
			}
		}

		// Saved game index, defaulting to 1. It falls back to 1 when checkOpened leaves that game
		// closed.
		gameIndex = preferences.getInt(THIS_GAME, 1);
		isGameA = false;
		isGameB = false;
		elektronikaEmu.checkOpened();
		
		// Если игра закрыта, выбираем игру с индексом 1
		if(elektronikaEmu.gameOpened[gameIndex] == 0)
		{
			gameIndex = 1;
		}

		// Each look and hint flag defaults to its first-run value when its key is missing.
		elektronikaEmu.isSound = preferences.getBoolean(SOUND, true);
		elektronikaEmu.isVibration = preferences.getBoolean(VIBRATION, true);
		elektronikaEmu.isShowShadow = preferences.getBoolean(SHADOW, true);
		elektronikaEmu.isShowDots = preferences.getBoolean(DOTS, true);
		elektronikaEmu.isShowInactive = preferences.getBoolean(INACTIVE, true);
		elektronikaView.isIMPressed = preferences.getBoolean(IM, false);
		elektronikaView.isScreenPressed = preferences.getBoolean(SCREEN, false);
		// The game is drawn after the LCD look settings are read
		elektronikaView.gameChange(gameIndex);
		// Shown records are set after gameChange has selected the game.
		elektronikaEmu.setHiScoreA();
		elektronikaEmu.setHiScoreB();
	}
	
	// Сохранение результатов
	private void saveSetup()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		// clear() drops every key in the default preferences file, so after apply only the keys
		// written below remain.
		editor.clear();
		
		// The current scores are folded into the record arrays before the arrays are written.
		elektronikaEmu.updateHiScores();
		
		for(int i = 0; i < elektronikaEmu.gameCount; i++)
		{
			editor.putInt(HISCORE_A + i, elektronikaEmu.hiScoresA[i]);
			editor.putInt(HISCORE_B + i, elektronikaEmu.hiScoresB[i]);
		}
		
		editor.putInt(THIS_GAME, elektronikaEmu.gameIndex);
		editor.putBoolean(SOUND, elektronikaEmu.isSound);
		editor.putBoolean(VIBRATION, elektronikaEmu.isVibration);
		editor.putBoolean(SHADOW, elektronikaEmu.isShowShadow);
		editor.putBoolean(DOTS, elektronikaEmu.isShowDots);
		editor.putBoolean(INACTIVE, elektronikaEmu.isShowInactive);
		editor.putBoolean(IM, elektronikaView.isIMPressed);
		editor.putBoolean(SCREEN, elektronikaView.isScreenPressed);
		// apply() updates the in-memory preferences at once and writes the file in the background.
		editor.apply();
	}

	// Синхронизация времени
	private void syncTime()
	{
		Time currentTime = new Time(Time.getCurrentTimezone());
		currentTime.setToNow();
		// Seconds since local midnight; 13:45:30 gives 13*3600 + 45*60 + 30 = 49530.
		int daySeconds = currentTime.hour * 3600 + currentTime.minute * 60 + currentTime.second;
		elektronikaEmu.setTime(daySeconds);
	}
	
	// Выход из приложения: сворачиваем задачу в фон
	public void exitApp()
	{
		// moveTaskToBack leaves the activity and its threads alive; onPause then lowers priorities
		// and silences audio.
		moveTaskToBack(false);
	}

	
	// Поток проверки и обновления экрана
	public Runnable screenRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Each pass applies any pending priority request and, unless an animation runs, checks
			// display and game state. It then waits until the game thread clears isScreenPaused on
			// timer bit 7, or until onDestroy stops the loop.
			while(isRunning)
			{
				// Priority requests are one-shot. Process.setThreadPriority without a tid changes
				// the calling thread, so the request must be applied here by the worker itself and
				// then reset to THREAD_NONE.
				if(screenThreadPriority > THREAD_NONE)
				{
					switch(screenThreadPriority)
					{
						case THREAD_NORMAL:
							Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
							break;
							
						case THREAD_LOW:
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
							break;
					}
					screenThreadPriority = THREAD_NONE;
				}
				
				// Если нет анимации, то обновляем экранчик
				if(!isAnimating)
				{
					// Обновляем экран, если изменился
					if(elektronikaView.elektronikaDisplay.check())
					{
						elektronikaView.postInvalidate();
					}
					
					// Проверка на наступление конца игры
					if(elektronikaEmu.checkGameOver())
					{
						// Game over clears both mode flags, so a new start press is accepted.
						isGameA = false;
						isGameB = false;
					}
					
					// Проверка на новую игру в списке
					if(!elektronikaView.isMenu && elektronikaEmu.gameIndex < elektronikaEmu.gameCount - 1 && elektronikaEmu.gameOpened[elektronikaEmu.gameIndex + 1] == 0 && 
							(elektronikaEmu.getHiScoreA(isGameA) >= elektronikaEmu.gameOpenScore || elektronikaEmu.getHiScoreB(isGameB) >= elektronikaEmu.gameOpenScore) && 
							(!elektronikaEmu.isOmed || elektronikaEmu.gameIndex < 2))
					{
						// During play, the next closed game unlocks once the current mode's score
						// reaches gameOpenScore; with isOmed this happens only from games 0 and 1.
						// Unlocking from game 1 also opens game 0. The view's next-game flag is
						// set and its radius value reset to 0.
						elektronikaEmu.gameOpened[elektronikaEmu.gameIndex + 1] = 1;
						if(elektronikaEmu.gameIndex == 1)
						{
							elektronikaEmu.gameOpened[elektronikaEmu.gameIndex - 1] = 1;
						}
						
						elektronikaView.isNextGame = true;
						elektronikaView.nextGameRad = 0;
					}
				}
				
				// Ожидаем продолжения
				synchronized(screenPauseObject) 
	        	{
	        		// The flag is set inside the monitor before waiting. The loop re-checks both
	        		// conditions, so a spurious wake-up waits again and onDestroy's notify ends
	        		// the loop.
	        		isScreenPaused = true;
	                while(isScreenPaused && isRunning) 
	                {
	                    try 
	                    {
	                        screenPauseObject.wait();
	                    } 
	                    catch(InterruptedException e) 
	                    {
                             e.getLocalizedMessage();
                        }
                    }
                }
			}
		}
	};

	
	// Основной поток звука
	public Runnable audioRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Each pass applies any pending priority request and writes a ready buffer if sound is
			// on. It then waits for the game thread's next buffer notice.
			while(isRunning)
			{
				if(audioThreadPriority > THREAD_NONE)
				{
					switch(audioThreadPriority)
					{
						case THREAD_NORMAL:
							Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
							break;
							
						case THREAD_LOW:
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
							break;
					}
					audioThreadPriority = THREAD_NONE;
				}
				
				// onDestroy may set the field to null while this thread runs
				AudioTrack track = audioTrack;
				if(elektronikaEmu.isSound && track != null)
				{
					if(isAudioReady0)
					{
						// In stream mode, write blocks until the track has accepted the data,
						// which paces this thread to playback speed.
						track.write(audioData0, 0, audioData0.length);
						// Both flags are cleared after a single write, so if both buffers were
						// flagged, only buffer 0 plays on this pass.
						isAudioReady0 = false;
						isAudioReady1 = false;
					}
					
					if(isAudioReady1)
					{
						track.write(audioData1, 0, audioData1.length);
						isAudioReady1 = false;
						isAudioReady0 = false;
					}
				}

				// Ожидаем продолжения
				synchronized(audioPauseObject) 
	        	{
	                isAudioPaused = true;
	                while(isAudioPaused && isRunning) 
	                {
	                    try {
	                        audioPauseObject.wait();
	                    } 
	                    catch(InterruptedException e) 
	                    {
                             e.getLocalizedMessage();
                        }
                        }
                }
			}
		}
	};

	
	// Основной поток эмулятора и его таймер
	public Runnable gameRunnable = new Runnable()
	{
		// timerValue is the time elapsed since timerStart. timerError banks real time not yet
		// spent on emulator steps and never goes below 0.
		long timerValue = 0;
		long timerStart = 0;
		float timerError = 0;
		// isAudioEven selects which buffer receives samples; audioValue is the current speaker
		// level.
		boolean isAudioEven = true;
		byte audioValue = -128;
		
		@Override
		public void run()
		{
        	// The emulator starts on this thread before the clock reference is taken.
        	elektronikaEmu.start();
	    	timerStart = System.nanoTime();
			
			while(isRunning)
			{
				if(gameThreadPriority > THREAD_NONE)
				{
					switch(gameThreadPriority)
					{
						case THREAD_NORMAL:
							Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
							break;
							
						case THREAD_LOW:
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
							break;
					}
					gameThreadPriority = THREAD_NONE;
				}

				// Идет таймер
				timerValue = System.nanoTime() - timerStart;
      	        // Elapsed time is banked only after a full tick has passed; then the reference
      	        // restarts.
      	        if(timerValue >= timerTick)
      	        {
        	        timerStart = System.nanoTime();
      	        	timerError += timerValue;
      	        }
	
      	        // Такт Электроники сработал, следующий
      	        if(timerError >= timerTick)
      	        {
  	        		// One emulator step per loop pass. If the thread falls behind, timerError
  	        		// stays at or above a tick and the sleep below is skipped until the backlog is
  	        		// worked off. For example, 150000 ns banked gives steps at 150000 and 88965
  	        		// and leaves 27930 ns.
  	        		timerError -= timerTick;
					elektronikaEmu.next();
      	        	
					// On each step where checkTimer reports true, an armed hold counts down;
					// reaching 0 vibrates once to signal a completed hold.
					if(elektronikaEmu.checkTimer())
					{
						if(timerCycles > 0)										// Идёт процесс отсчёта
						{
							timerCycles--;
							if(timerCycles == 0)
							{
								elektronikaView.vibrate(true);
							}
						}					
					}
					
					// Screen checks run only on steps where timer bit 7 is reported, not on every
					// step.
					if(elektronikaEmu.checkTimerBit(7))							// Бит 7 таймера
					{
						// Освобождаем поток проверки экрана
						synchronized(screenPauseObject) 
						{
							isScreenPaused = false;
							try
							{
								screenPauseObject.notify();
							} 
							catch(IllegalMonitorStateException e)
							{
								e.getLocalizedMessage();
							}
						}
					}
					
					// Работаем со звуком
					if((elektronikaEmu.p_R & 0x1) == 0x0)
					{
						// Bit 0 of p_R drives the speaker. Clear gives -64 (unsigned 192) and set
						// gives -128 (unsigned 128, the 8-bit PCM midpoint), so the output is a
						// square wave above the silence level.
						audioValue = -64;
					}
					else
					{
						audioValue = -128;
					}
					
					// Записываем отсчёт и пустой отсчёт в текущий буфер
					if(isAudioEven)
					{
						// Each step writes two bytes, the sample and a midpoint byte, so 16384
						// steps produce 32768 samples per second. audioIndex is also reset by
						// onCreate before the thread starts.
						audioData0[audioIndex++] = audioValue;
						audioData0[audioIndex++] = -128;
					}
					else
					{
						audioData1[audioIndex++] = audioValue;
						audioData1[audioIndex++] = -128;
					}
					
					// Проверяем готовность звуковых буферов
					if(audioIndex >= audioTrackBufferSize)
					{
						// A full buffer swaps writing to the other buffer, flags the finished one
						// as ready and wakes the audio thread. With 2622 bytes this happens every
						// 1311 steps.
						audioIndex = 0;
	
						if(isAudioEven)
						{
							isAudioEven = false;
							isAudioReady0 = true;
						}
						else
						{
							isAudioEven = true;
							isAudioReady1 = true;
						}

						synchronized(audioPauseObject) 
						{
							isAudioPaused = false;
							try
							{
								audioPauseObject.notify();
							} 
							catch(IllegalMonitorStateException e)
							{
								e.getLocalizedMessage();
							}
						}
					}
      	        }

      	        // Sleeps for the rest of the tick, for example 61035 - 27930 ≈ 33105 ns. Because
      	        // timerError stays between 0 and one tick here, the value stays within the
      	        // 0..999999 range that Thread.sleep accepts for nanos.
      	        if(timerError < timerTick)
      	        {
      	        	try
      	        	{
						int sleepNanos = (int) (timerTick - timerError);
      			        Thread.sleep(0, sleepNanos);
      	            }
      	            catch(InterruptedException e)
	      	        {
      	            	e.getLocalizedMessage();
      	            }
      	        }
			}
		}
	};

	
	// Изменение точности датчика не обрабатываем
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	
	// Получили показания сенсора
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only gravity events are passed on; other sensor types are ignored.
		if(event.sensor.getType() == Sensor.TYPE_GRAVITY)
		{
			getGravity(event);
		}
	}

	
	// Самое начало
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Забираем приоритет для главного потока	
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Both calls set the calling thread's priority, the second naming its tid explicitly.
		// onResume repeats them and onPause lowers them.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Альбомная ориентация, удаляем заголовок
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Полноэкранный режим
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Immersive flags hide the system bars; onResume sets them again because the bars can
		// return while the app is in the background.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// Создаём эмулятор
		elektronikaEmu = new ElektronikaEmu();

    	// Привязываем разметку и находим экран
		setContentView(R.layout.activity_elektronika);
        // The emulator is created first because the view and loadSetup both use it.
        elektronikaView = findViewById(R.id.elektronikaView);

		// Получаем размеры экрана
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the area under the system bars, matching the immersive full
        // screen set above.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int elektronikaViewWidth = metrics.widthPixels;
		int elektronikaViewHeight = metrics.heightPixels;

        // Инициализируем класс
        elektronikaView.initialize(elektronikaViewWidth, elektronikaViewHeight);
        // Handler and emulator are attached before loadSetup calls gameChange on the view.
        elektronikaView.setParentMessageHandler(handler);
		elektronikaView.setEmu(elektronikaEmu);
		
		// Добавляем плёнки
		elektronikaView.elektronikaDisplay.setPlateBitmap(4, BitmapFactory.decodeResource(getResources(), R.drawable.im09));
		elektronikaView.elektronikaDisplay.setPlateBitmap(6, BitmapFactory.decodeResource(getResources(), R.drawable.im13));
		elektronikaView.elektronikaDisplay.setPlateBitmap(24, BitmapFactory.decodeResource(getResources(), R.drawable.im00));
		
		// Подготовка переменной размерности массива для звука
		audioTrackBufferSize = ((AudioTrack.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT) - 1) / 2) * 2 + 2;
		if(audioTrackBufferSize < audioTrackBufferMin)
		{
			audioTrackBufferSize = audioTrackBufferMin;
		}
		audioData0 = new byte[audioTrackBufferSize];
		audioData1 = new byte[audioTrackBufferSize];

		// Менеджер звука для регулировки громкости
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
        // Загружаем результаты и данные игры
        loadSetup();

    	// Получаем менеджер датчиков
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        assert sensorManager != null;
		// getDefaultSensor returns null when no gravity sensor exists; onResume checks for that.
		sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		// Подключена ли клавиатурка
		elektronikaView.isKeyboard = (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);

		// Создаём и запускаем звук
		Arrays.fill(audioData0, (byte) -128);
		// Both buffers start at the midpoint value, so playback is silent until the first samples
		// arrive.
		Arrays.fill(audioData1, (byte) -128);
		// The track's buffer matches one PCM buffer, and streaming mode lets the audio thread feed
		// it in chunks.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, audioTrackBufferSize, AudioTrack.MODE_STREAM);
		if(audioTrack != null)
		{	
			audioTrack.play();
		}

		
		// Запускаем эмулятор
		audioIndex = 0;
		// All shared state is set before any thread starts. isRunning must be true first, or each
		// run loop exits at once.
		isAudioPaused = false;
		isScreenPaused = false;
		isRunning = true;
		gameThread = new Thread(gameRunnable);
		gameThread.setPriority(Thread.NORM_PRIORITY);
		// Each thread picks up its priority request at the top of its first loop pass.
		gameThreadPriority = THREAD_NORMAL;
		gameThread.start();
		audioThread = new Thread(audioRunnable);
		audioThread.setPriority(Thread.NORM_PRIORITY);
		audioThreadPriority = THREAD_NORMAL;
		audioThread.start();
		screenThread = new Thread(screenRunnable);
		screenThread.setPriority(Thread.NORM_PRIORITY);
		screenThreadPriority = THREAD_NORMAL;
		screenThread.start();
	}

	
	/**
	 * One-shot priority requests from the main thread to each worker. Each worker applies its
	 * request and resets it to THREAD_NONE at the top of its loop.
	 */
	private byte audioThreadPriority = THREAD_NONE;			// Для потока управления звуком
	private byte screenThreadPriority = THREAD_NONE;		// Для потока управления экраном
	private byte gameThreadPriority = THREAD_NONE;			// Для потока эмулятора
	/**
	 * Only values above THREAD_NONE are acted on.
	 */
	private static final byte THREAD_NONE = 0;				// Без изменений
	private static final byte THREAD_NORMAL = 1;			// Обычный приоритет
	private static final byte THREAD_LOW = 2;				// Низкий приоритет


	/**
	 * Preference keys; the two record keys get the game index appended.
	 */
	private static final String HISCORE_A = "HISCORE_A";	// Рекорды игры A
	private static final String HISCORE_B = "HISCORE_B";	// Рекорды игры B
	private static final String THIS_GAME = "THIS_GAME";	// Какая игра
	private static final String SOUND = "SOUND";			// Звук
	private static final String VIBRATION = "VIBRATION";	// Вибрация
	private static final String SHADOW = "SHADOW";			// Тень
	private static final String DOTS = "DOTS";				// Точки
	private static final String INACTIVE = "INACTIVE";		// Неактивные области
	private static final String IM = "IM";					// Нажималась ли кнопка IM
	private static final String SCREEN = "SCREEN";			// Увеличивался ли экран


	/**
	 * Next write position in the current PCM buffer. It advances by 2 per step and resets to 0 at
	 * audioTrackBufferSize.
	 */
	private int audioIndex = 0;							// Индекс записи в звуковой буфер

	
	// Завершение приложения
	@Override
	protected void onDestroy()
	{
		// Сохраняем результаты
		saveSetup();
		
		// Останавливаем фоновые потоки
		isRunning = false;
		// The screen and audio threads wait for the game thread, which no longer wakes them
		synchronized(screenPauseObject)
		{
			screenPauseObject.notify();
		}
		synchronized(audioPauseObject)
		{
			audioPauseObject.notify();
		}

		// pause and flush discard queued data before the track is stopped and released.
		if(audioTrack != null)
		{
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}

		// A null token removes every pending message and callback on handler, so no queued button
		// message runs after destruction.
		handler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}

	
	// Нажатие клавиши: имитируем касание соответствующей кнопки
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Maps hardware keys to the view's button indices and dispatches a synthetic ACTION_DOWN
		// at that button's screen position, so keys take the same path as touches. Back-type keys
		// and volume keys return early without a touch.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();
		int ix = 0;
		int iy = 0;
		MotionEvent motionEvent;

		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_NUMPAD_5:
				// These keys behave exactly like the back button, including its long-press
				// messages.
				onBackPressed();
				return true;
				
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_F1:
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
				ix = elektronikaView.getButtonScreenX(6);
				iy = elektronikaView.getButtonScreenY(6);
				break;

			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_F2:
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				ix = elektronikaView.getButtonScreenX(5);
				iy = elektronikaView.getButtonScreenY(5);
				break;

			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_F3:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				ix = elektronikaView.getButtonScreenX(4);
				iy = elektronikaView.getButtonScreenY(4);
				break;

			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_F4:
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				ix = elektronikaView.getButtonScreenX(7);
				iy = elektronikaView.getButtonScreenY(7);
				break;
				
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_FORWARD_DEL:
			case KeyEvent.KEYCODE_F5:
			case KeyEvent.KEYCODE_NUMPAD_COMMA:
				ix = elektronikaView.getButtonScreenX(8);
				iy = elektronikaView.getButtonScreenY(8);
				break;

			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_F6:
				ix = elektronikaView.getButtonScreenX(14);
				iy = elektronikaView.getButtonScreenY(14);
				break;

			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_F7:
			case KeyEvent.KEYCODE_F8:
				ix = elektronikaView.getButtonScreenX(13);
				iy = elektronikaView.getButtonScreenY(13);
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_NUMPAD_8:
				ix = elektronikaView.getButtonScreenX(12);
				iy = elektronikaView.getButtonScreenY(12);
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_2:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Down and enter press button 12 in the menu and button 11 in play.
				if(elektronikaView.isMenu)
				{
					ix = elektronikaView.getButtonScreenX(12);
					iy = elektronikaView.getButtonScreenY(12);
				}
				else
				{
					ix = elektronikaView.getButtonScreenX(11);
					iy = elektronikaView.getButtonScreenY(11);
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_NUMPAD_4:
				ix = elektronikaView.getButtonScreenX(9);
				iy = elektronikaView.getButtonScreenY(9);
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
			case KeyEvent.KEYCODE_NUMPAD_6:
				ix = elektronikaView.getButtonScreenX(10);
				iy = elektronikaView.getButtonScreenY(10);
				break;
				
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Adjusts the music stream that the AudioTrack plays on and shows the system
				// volume UI.
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;

			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_S:
			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_NUMPAD_1:
				ix = elektronikaView.getButtonScreenX(2);
				iy = elektronikaView.getButtonScreenY(2);
				break;

			case KeyEvent.KEYCODE_Q:
			case KeyEvent.KEYCODE_W:
			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_NUMPAD_7:
				ix = elektronikaView.getButtonScreenX(3);
				iy = elektronikaView.getButtonScreenY(3);
				break;

			case KeyEvent.KEYCODE_LEFT_BRACKET:
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_NUMPAD_9:
				ix = elektronikaView.getButtonScreenX(1);
				iy = elektronikaView.getButtonScreenY(1);
				break;

			case KeyEvent.KEYCODE_SEMICOLON:
			case KeyEvent.KEYCODE_APOSTROPHE:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_NUMPAD_3:
				ix = elektronikaView.getButtonScreenX(0);
				iy = elektronikaView.getButtonScreenY(0);
				break;
				
			// Unmapped keys leave ix and iy at 0, so the event below is dispatched at the view
			// origin.
			default:
				break;
		}

		// Metastate 0. obtain() takes the event from a pool, so it is recycled right after
		// dispatch.
		motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, ix, iy, 0);
		elektronikaView.dispatchTouchEvent(motionEvent);
		motionEvent.recycle();
		
		return super.onKeyDown(keyCode, keyEvent);
	}

	
	// Отпускание клавиши: имитируем отпускание соответствующей кнопки
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		// Mirrors onKeyDown's table with ACTION_UP, so a button pressed by a key is released when
		// the key is released. Back and volume keys have no case here and reach the default.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();
		int ix = 0;
		int iy = 0;
		MotionEvent motionEvent;

		switch(keyCode)
		{
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_F1:
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
				ix = elektronikaView.getButtonScreenX(6);
				iy = elektronikaView.getButtonScreenY(6);
				break;

			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_F2:
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				ix = elektronikaView.getButtonScreenX(5);
				iy = elektronikaView.getButtonScreenY(5);
				break;

			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_F3:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				ix = elektronikaView.getButtonScreenX(4);
				iy = elektronikaView.getButtonScreenY(4);
				break;

			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_F4:
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				ix = elektronikaView.getButtonScreenX(7);
				iy = elektronikaView.getButtonScreenY(7);
				break;
				
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_FORWARD_DEL:
			case KeyEvent.KEYCODE_F5:
			case KeyEvent.KEYCODE_NUMPAD_COMMA:
				ix = elektronikaView.getButtonScreenX(8);
				iy = elektronikaView.getButtonScreenY(8);
				break;

			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_F6:
				ix = elektronikaView.getButtonScreenX(14);
				iy = elektronikaView.getButtonScreenY(14);
				break;

			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_F7:
			case KeyEvent.KEYCODE_F8:
				ix = elektronikaView.getButtonScreenX(13);
				iy = elektronikaView.getButtonScreenY(13);
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_NUMPAD_8:
				ix = elektronikaView.getButtonScreenX(12);
				iy = elektronikaView.getButtonScreenY(12);
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_2:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if(elektronikaView.isMenu)
				{
					ix = elektronikaView.getButtonScreenX(12);
					iy = elektronikaView.getButtonScreenY(12);
				}
				else
				{
					ix = elektronikaView.getButtonScreenX(11);
					// The choice depends on isMenu when the key is released, so a mode switch
					// between down and up releases a different button.
					iy = elektronikaView.getButtonScreenY(11);
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_NUMPAD_4:
				ix = elektronikaView.getButtonScreenX(9);
				iy = elektronikaView.getButtonScreenY(9);
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
			case KeyEvent.KEYCODE_NUMPAD_6:
				ix = elektronikaView.getButtonScreenX(10);
				iy = elektronikaView.getButtonScreenY(10);
				break;

			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_S:
			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_NUMPAD_1:
				ix = elektronikaView.getButtonScreenX(2);
				iy = elektronikaView.getButtonScreenY(2);
				break;

			case KeyEvent.KEYCODE_Q:
			case KeyEvent.KEYCODE_W:
			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_NUMPAD_7:
				ix = elektronikaView.getButtonScreenX(3);
				iy = elektronikaView.getButtonScreenY(3);
				break;

			case KeyEvent.KEYCODE_LEFT_BRACKET:
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_NUMPAD_9:
				ix = elektronikaView.getButtonScreenX(1);
				iy = elektronikaView.getButtonScreenY(1);
				break;

			case KeyEvent.KEYCODE_SEMICOLON:
			case KeyEvent.KEYCODE_APOSTROPHE:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_NUMPAD_3:
				ix = elektronikaView.getButtonScreenX(0);
				iy = elektronikaView.getButtonScreenY(0);
				break;
				
			default:
				break;
		}

		// Same synthetic-touch path as onKeyDown, but with ACTION_UP.
		motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, ix, iy, 0);
		elektronikaView.dispatchTouchEvent(motionEvent);
		motionEvent.recycle();

		return super.onKeyUp(keyCode, keyEvent);
	}

	
	// Приложение уходит в фон
	@Override
	protected void onPause()
	{
		// In play, p_CLR drops to 0; onResume sets it back to 1 only if the view is still in play.
		if(!elektronikaView.isMenu)
		{
			elektronikaEmu.p_CLR = 0;
		}
		
		// Сохраняем данные и настройки
		saveSetup();

		// Понижаем приоритеты потоков и отключаем сенсор
		audioThreadPriority = THREAD_LOW;
		// Workers lower their own priority on their next pass and keep running in the background.
		screenThreadPriority = THREAD_LOW;
		gameThreadPriority = THREAD_LOW;
		// The listener stops while the activity is paused; onResume registers it again.
		sensorManager.unregisterListener(this, sensorGravity);

		// Отключаем аудио
		if(audioTrack != null)
		{
			// Buffers are reset to silence and the ready flags cleared, so stale sound is not
			// played after resume; flush discards anything already queued.
			isAudioReady0 = false;
			isAudioReady1 = false;
			Arrays.fill(audioData0, (byte) -128);
			Arrays.fill(audioData1, (byte) -128);
			audioTrack.pause();
			audioTrack.flush();
		}

		// Removes only pending messages and callbacks whose obj token is this activity.
		handler.removeCallbacksAndMessages(this);
		
		// Ставим минимальные приоритеты
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// Lowers the main thread to match the workers, reversing the raise made in onCreate and
		// onResume.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_LOWEST);
		
		super.onPause();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Забираем приоритет для главного потока	
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Включаем сенсор
		if(sensorGravity != null)
		{
			// SENSOR_DELAY_UI sets the gravity event rate; shadows follow gravity only while the
			// activity is resumed.
			sensorManager.registerListener(this, sensorGravity, SensorManager.SENSOR_DELAY_UI);
		}

		// Полноэкранный режим
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// Возвращаем обычные приоритеты потокам
		gameThread.setPriority(Thread.NORM_PRIORITY);
		// Thread.setPriority takes effect here at once. The request flag also makes each worker
		// set its process-level priority from its own thread.
		gameThreadPriority = THREAD_NORMAL;
		audioThread.setPriority(Thread.NORM_PRIORITY);
		audioThreadPriority = THREAD_NORMAL;
		screenThread.setPriority(Thread.NORM_PRIORITY);
		screenThreadPriority = THREAD_NORMAL;
		
		// Запуск воспроизведения звука
		if(audioTrack != null)
		{
			audioTrack.play();
		}
		
		if(!elektronikaView.isMenu)
		{
			// Resumes the emulator only when the view is in play, matching onPause.
			elektronikaEmu.p_CLR = 1;
		}
	}

    public void openAppInPlayMarket() 
    {
        // Builds a view intent for a fixed address and starts it in a new task, clearing any
        // matching activities above it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
        		.setData(Uri.parse("https://t.me/" + "sample_channel"))
        		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        		.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try 
        {
            // setPackage restricts resolution to that one package. ActivityNotFoundException means
            // the package is absent or cannot handle the address, and the unrestricted intent is
            // started instead.
            startActivity(new Intent(intent).setPackage("com.android.vending"));
        } catch (ActivityNotFoundException anfe) 
        {
            startActivity(intent);
        }
	}

    public void openArithmeticInPlayMarket() 
    {
    	// The target name defaults to the first value. isOmed wins over isMenuOdd, and isMenuOdd
    	// flips each time play zooms into the menu.
    	String openArithmetic = "sample_channel";
    	if(elektronikaEmu.isOmed)
    	{
    		openArithmetic = "com.example.puzzle.free";
    	}	
    	else if(elektronikaView.isMenuOdd)
    	{
    		openArithmetic = "com.example.puzzle";
    	}	
    	
        Intent intent = new Intent(Intent.ACTION_VIEW)
        		.setData(Uri.parse("https://t.me/" + openArithmetic))
        		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        		.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try 
        {
            startActivity(new Intent(intent).setPackage("com.android.vending"));
        } catch (ActivityNotFoundException anfe) 
        {
            startActivity(intent);
        }
	}

	// Нажатие кнопки «Назад»
	@Override
	public void onBackPressed() 
	{
		// In play, back acts as a long press: when zoomed in it sends MSG_SCREEN_LONG to zoom out,
		// otherwise MSG_IM_LONG to open the menu. In the menu it moves the task to the back.
		if(!elektronikaView.isMenu)
		{
			Message msg = handler.obtainMessage();
			// arg2 = 1 makes handleMessage treat the message as a press; arg1 is never read there.
			msg.arg2 = 1;
			if(elektronikaView.isScaledIn)
			{
				msg.arg1 = 0;
				msg.what = MSG_SCREEN_LONG;
			}
			else
			{
				msg.arg1 = 0;
				msg.what = MSG_IM_LONG;
			}
			handler.sendMessage(msg);
		}
		else
		{
			exitApp();
		}
	}

	// Изменение конфигурации, в том числе подключение клавиатуры
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// The keyboard flag changes only when the hardware keyboard state differs from it, and
		// each change redraws the view.
		super.onConfigurationChanged(newConfig);
		
		// Если физическая клавиатура подключена
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO && !elektronikaView.isKeyboard)
		{
			elektronikaView.isKeyboard = true;
			elektronikaView.postInvalidate();
		}
		
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES && elektronikaView.isKeyboard)
		{
			elektronikaView.isKeyboard = false;
			elektronikaView.postInvalidate();
		}
	}
}

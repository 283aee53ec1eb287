/*
 * Runs the real activity under Robolectric through a whitespace-separated step script taken from
 * the keys system property, then prints the saved preferences sorted by key and the started
 * intents in start order, and writes a PNG of the decor view. play interprets each step, and idle
 * pairs real sleeps with main-looper advances, so the game thread, which runs on real time, and
 * the UI, which runs on virtual time, move forward together. start registers a gravity sensor
 * before the activity is built, so the sensor already exists when the activity starts.
 */
package com.daltebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts the real activity, which plays the key script given as -Dkeys.
 * Run only by the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElektronikaLauncher
{
	@Test
	public void run() throws Exception
	{
		// play may hand back a new controller after a restart step, so the returned one is used,
		// not the one from start().
		ActivityController<ElektronikaActivity> controller = play(start(), System.getProperty("keys", ""));
		controller.pause();

		// Сохранённые настройки и запущенные интенты
		Context context = RuntimeEnvironment.getApplication();
		// The TreeMap orders entries by key, so the dump reads the same way every run.
		for(Map.Entry<String, ?> entry : new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(context).getAll()).entrySet())
		{
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
		List<String> intents = new ArrayList<>();
		// Each call takes one intent off the queue, and the loop ends when the queue is empty and
		// the call returns null.
		for(Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
		{
			// Robolectric gives the latest first
			intents.add(0, "intent " + intent.getData() + " " + intent.getPackage());
		}
		intents.forEach(System.out::println);

		// Картинка экрана
		View decorView = controller.get().getWindow().getDecorView();
		// Robolectric draws no frames of its own: animations are drawn as they stand now
		ReflectionHelpers.setField(ReflectionHelpers.getField(decorView, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// The bitmap takes the size the decor view was laid out at.
		Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist.
		try(FileOutputStream out = new FileOutputStream("target/elektronika.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.stop().destroy();
	}

	// Активность на устройстве с датчиком гравитации
	static ActivityController<ElektronikaActivity> start()
	{
		shadowOf(getSensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		return Robolectric.buildActivity(ElektronikaActivity.class).setup();
	}

	static SensorManager getSensorManager()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	// Сценарий: NAME:ms, wait:ms, gravity:x,y,z, keyboard:yes|no, restart
	static ActivityController<ElektronikaActivity> play(ActivityController<ElektronikaActivity> controller, String keys) throws InterruptedException
	{
		// With an empty or blank script, the split yields a single "" step, which case "" skips.
		for(String step : keys.trim().split("\\s+"))
		{
			// "DPAD_LEFT:300" splits into the key name and a hold in ms, and "gravity:0,9.8,0"
			// puts three comma-separated floats in parts[1].
			String parts[] = step.split(":");
			switch(parts[0])
			{
				case "":
					break;

				case "wait":
					idle(Long.parseLong(parts[1]));
					break;

				case "restart":
					// The old activity runs its full teardown before a new one is set up, and
					// later steps act on the new controller.
					controller.pause().stop().destroy();
					controller = Robolectric.buildActivity(ElektronikaActivity.class).setup();
					break;

				case "gravity":
					String values[] = parts[1].split(",");
					float gravity[] = new float[3];
					for(int i = 0; i < 3; i++)
					{
						gravity[i] = Float.parseFloat(values[i]);
					}
					Sensor sensor = getSensorManager().getDefaultSensor(Sensor.TYPE_GRAVITY);
					shadowOf(getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, gravity).build());
					break;

				case "keyboard":
					boolean isKeyboard = parts[1].equals("yes");
					// The current configuration is copied, so only the changed copy reaches
					// configurationChange.
					Configuration configuration = new Configuration(controller.get().getResources().getConfiguration());
					configuration.keyboard = isKeyboard ? Configuration.KEYBOARD_QWERTY : Configuration.KEYBOARD_NOKEYS;
					configuration.hardKeyboardHidden = isKeyboard ? Configuration.HARDKEYBOARDHIDDEN_NO : Configuration.HARDKEYBOARDHIDDEN_YES;
					controller.configurationChange(configuration);
					break;

				default:
					// A name such as "A" becomes KEYCODE_A, so names without that prefix never
					// match.
					int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]);
					if(keyCode == KeyEvent.KEYCODE_UNKNOWN)
					{
						throw new IllegalArgumentException("No key " + parts[0]);
					}
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
					// Every key step needs a duration, so a bare key name with no colon fails here
					// when parts[1] is read.
					idle(Long.parseLong(parts[1]));
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
					break;
			}
		}
		// This last short idle lets the final key-up or event be handled before the caller
		// inspects the activity.
		idle(20);
		return controller;
	}

	// Реальное время для потока игры, главный цикл идёт вслед
	static void idle(long ms) throws InterruptedException
	{
		// The time passes in 10 ms slices, so 25 ms runs slices at t=0, 10 and 20, which is 30 ms
		// in all, and zero or a negative value does not wait at all.
		for(long t = 0; t < ms; t += 10)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}
}

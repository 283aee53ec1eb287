/*
 * Draws the handheld's case, its buttons and the LCD bitmap, and maps touches onto 15 buttons.
 * `initialize` must run before `setEmu`, because it creates the display that `setEmu` wires up;
 * both must run before the first touch or draw. The layout is computed once in unscaled view
 * coordinates. `getScale` maps it to the screen around the view centre, and `onTouchEvent` applies
 * the inverse. `buttonSet` is the single path for a press: it records the state, writes buttons
 * 0..8 into `p_K`, posts the button's message to the parent handler, vibrates and redraws. The
 * public flags are set from outside; the view itself only clears `isNextGame`.
 */
package com.daltebex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * The screen: the handheld's case, its LCD and 15 buttons, and the menu around the shrunk case.
 * Touches (and the activity's keys, sent as touches) set the emulator's p_K and send the
 * buttons' messages to the activity's handler.
 */
public class ElektronikaView extends View
{
	// Коды сообщений для активности
	private static final int MSG_UPDATE_TIMER = 28676;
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

	// Эмулятор и экранчик
	public ElektronikaDisplay elektronikaDisplay;
	ElektronikaEmu elektronikaEmu;
	private Handler parentHandler;
	private Vibrator vibrator;

	// Флаги
	public boolean isMenu;
	public boolean isScaledIn;
	public boolean isScaledOut;
	public boolean isMenuOdd;
	public boolean isIMPressed;
	public boolean isScreenPressed;
	public boolean isNextGame;
	public boolean isKeyboard;
	/**
	 * Ring radius in pixels, grown on each animation frame in `onDraw`.
	 */
	public int nextGameRad;

	// Кнопки
	private static final int buttonCount = 15;
	private RectF buttons[] = new RectF[buttonCount];
	/**
	 * Changed only by `buttonSet` and `buttonsRelease`; it is what lets `buttonSet` ignore a
	 * repeated down.
	 */
	private boolean isButtonPressed[] = new boolean[buttonCount];
	private RectF caseRect;
	private Path menuLines = new Path();
	private float viewWidth;
	private float viewHeight;
	private float textSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Сообщение каждой кнопки; 11..13 шлют своё только после удержания 1 с
	private static final int buttonMessages[] = {0, 0, 0, 0, MSG_UPDATE_TIMER, MSG_DOWN_GAME_B, MSG_DOWN_GAME_A, MSG_DOWN_ACL,
		MSG_DOWN_ALARM, MSG_DOWN_PREVIOUS_GAME, MSG_DOWN_NEXT_GAME, MSG_IM_LONG, MSG_SCREEN_LONG, MSG_LINK_LONG, MSG_DOWN_SOUND};

	/**
	 * Centre X (share of the width), centre Y, half width and half height (shares of the height).
	 * Buttons 9, 10, 13 and 14 lie outside the screen and show only around the shrunk case.
	 */
	private static final float buttonPlaces[][] = {
		{0.89f, 0.78f, 0.1f, 0.1f}, {0.89f, 0.52f, 0.1f, 0.1f}, {0.11f, 0.78f, 0.1f, 0.1f}, {0.11f, 0.52f, 0.1f, 0.1f},
		{0.89f, 0.32f, 0.1f, 0.04f}, {0.89f, 0.22f, 0.1f, 0.04f}, {0.89f, 0.12f, 0.1f, 0.04f},
		{0.11f, 0.12f, 0.1f, 0.04f}, {0.11f, 0.22f, 0.1f, 0.04f},
		{-0.15f, 0.5f, 0.12f, 0.08f}, {1.15f, 0.5f, 0.12f, 0.08f},
		{0.5f, 0.86f, 0.14f, 0.05f}, {0.5f, 0.5f, 0.46f, 0.26f},
		{0.2f, -0.17f, 0.1f, 0.06f}, {0.8f, -0.17f, 0.1f, 0.06f}};

	// Подписи меню кнопок 4..14: X, Y в долях экрана, выравнивание (0 слева, 1 по центру, 2 справа)
	private static final float labelPlaces[][] = {
		{1.03f, 0.33f, 0}, {1.03f, 0.23f, 0}, {1.03f, 0.13f, 0}, {-0.03f, 0.13f, 2}, {-0.03f, 0.23f, 2},
		{-0.15f, 0.66f, 1}, {1.15f, 0.66f, 1}, {0.5f, 1.1f, 1}, {0.5f, -0.06f, 1}, {0.31f, -0.16f, 0}, {0.69f, -0.16f, 2}};

	/**
	 * Button 12 gets an empty word because the LCD is never drawn as a plain button.
	 */
	private static final String buttonWords[] = {"DOWN", "UP", "DOWN", "UP", "TIME", "GAME B", "GAME A", "ACL", "ALARM", "<", ">", "IM", "", "LINK", "SOUND"};
	/**
	 * Labels only, shown next to the buttons while `isKeyboard` is set.
	 */
	private static final String keyWords[] = {"; '", "[ ]", "A S", "Q W", "3", "2", "1", "4", "5", "Left", "Right", "Down", "Up", "7 8", "6"};

	public ElektronikaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	// Разметка корпуса, экранчика и кнопок
	public void initialize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		// Also used as the case corner radius and as the offset for labels and lines.
		textSize = height * 0.045f;
		paint.setTextSize(textSize);
		caseRect = new RectF(width * 0.03f, height * 0.04f, width * 0.97f, height * 0.96f);
		for(int i = 0; i < buttonCount; i++)
		{
			float p[] = buttonPlaces[i];
			// X comes from a share of the width, while sizes and Y come from the height, so
			// buttons keep their shape at any aspect ratio. Example at 600x1000, button 0: x
			// 534±100 → 434..634, y 680..880.
			buttons[i] = new RectF(p[0] * width - p[2] * height, (p[1] - p[3]) * height, p[0] * width + p[2] * height, (p[1] + p[3]) * height);
		}
		// The LCD bitmap gets button 12's size in whole pixels; `onDraw` stretches it back to the
		// rectangle.
		elektronikaDisplay = new ElektronikaDisplay((int) buttons[12].width(), (int) buttons[12].height());
	}

	public void setParentMessageHandler(Handler handler)
	{
		parentHandler = handler;
	}

	public void setEmu(ElektronikaEmu emu)
	{
		elektronikaEmu = emu;
		// The display reads the emulator in `check` and `repaint`, so this must be set before any
		// repaint.
		elektronikaDisplay.elektronikaEmu = emu;
	}

	// Масштаб на экране: меню 0.618, увеличение 1.9
	private float getScale()
	{
		// The menu takes priority over zoom.
		return isMenu ? 0.618f : isScaledIn ? 1.9f : 1f;
	}

	public int getButtonScreenX(int i)
	{
		// Example: with `viewWidth` 1000 in the menu, button 10 (centre 1150) lands at 500 + 650 ×
		// 0.618 ≈ 901, on screen although it lies outside the layout.
		return (int) (viewWidth / 2 + (buttons[i].centerX() - viewWidth / 2) * getScale());
	}

	public int getButtonScreenY(int i)
	{
		return (int) (viewHeight / 2 + (buttons[i].centerY() - viewHeight / 2) * getScale());
	}

	private boolean isMenuButton(int i)
	{
		return i == 9 || i == 10 || i == 13 || i == 14;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int index = event.getActionIndex();
		// The inverse of `getButtonScreenX`/`getButtonScreenY`, so the touch is tested in layout
		// coordinates.
		float x = viewWidth / 2 + (event.getX(index) - viewWidth / 2) / getScale();
		float y = viewHeight / 2 + (event.getY(index) - viewHeight / 2) / getScale();
		int button = -1;
		
		for(int i = 0; i < buttonCount; i++)
		{
			// There is no break, so where rectangles overlap the highest index wins. Menu-only
			// buttons are ignored outside the menu, and `button` stays -1 when nothing is hit.
			if(buttons[i].contains(x, y) && (isMenu || !isMenuButton(i)))
			{
				button = i;
			}
		}

		// Only downs and ups count; an up releases whichever button lies under that pointer.
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				buttonSet(button, true);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				buttonSet(button, false);
				break;
		}
		return true;
	}

	// Нажатие или отпускание кнопки; повторное нажатие (автоповтор клавиши) ничего не меняет
	private void buttonSet(int i, boolean isDown)
	{
		if(i < 0 || isButtonPressed[i] == isDown)
		{
			return;
		}
		isButtonPressed[i] = isDown;
		if(i < 9)
		{
			elektronikaEmu.p_K[i] = isDown ? 1 : 0;
		}

		if(i >= 11 && i <= 13)
		{
			// Долгое нажатие: сообщение через 1 с, отпускание раньше его отменяет
			if(isDown)
			{
				// Arg2 1 marks the down. A release before 1 s removes the pending message, so the
				// receiver hears only full holds.
				parentHandler.sendMessageDelayed(parentHandler.obtainMessage(buttonMessages[i], 0, 1), 1000);
			}
			else
			{
				parentHandler.removeMessages(buttonMessages[i]);
			}
		}
		else if(buttonMessages[i] != 0)
		{
			// Arg2 is 1 on down and 0 on up, so the receiver sees both edges. Buttons with code 0
			// (controls 0..3) send nothing.
			parentHandler.sendMessage(parentHandler.obtainMessage(buttonMessages[i], 0, isDown ? 1 : 0));
		}

		if(isDown)
		{
			vibrate(false);
		}
		invalidate();
	}

	// Отпустить все кнопки
	public void buttonsRelease()
	{
		Arrays.fill(isButtonPressed, false);
		Arrays.fill(elektronikaEmu.p_K, 0);
		for(int i = 11; i <= 13; i++)
		{
			parentHandler.removeMessages(buttonMessages[i]);
		}
		// Unlike `invalidate`, `postInvalidate` may be called from outside the UI thread.
		postInvalidate();
	}

	// Линии меню от кнопок к подписям
	public void drawLines()
	{
		menuLines.reset();
		for(int i = 4; i < buttonCount; i++)
		{
			menuLines.moveTo(buttons[i].centerX(), buttons[i].centerY());
			// The label index is i - 4. The line ends `textSize / 3` above the text baseline, near
			// the middle of the letters.
			menuLines.lineTo(labelPlaces[i - 4][0] * viewWidth, labelPlaces[i - 4][1] * viewHeight - textSize / 3);
		}
	}

	public void gameChange(int index)
	{
		elektronikaEmu.gameIndex = index;
		elektronikaEmu.setHiScoreA();
		elektronikaEmu.setHiScoreB();
		elektronikaEmu.reset();
		// A full repaint, because the background holds the new game's plate.
		elektronikaDisplay.repaint(true);
		postInvalidate();
	}

	// Следующая или предыдущая открытая игра по кругу
	public void gameChange(boolean isNext)
	{
		int index = elektronikaEmu.gameIndex;
		do
		{
			// Going back adds `gameCount - 1` so the sum stays non-negative: from 0 with 25 games
			// it gives 24. Closed games are skipped, which needs at least one open game;
			// `checkOpened` always leaves game 1 open.
			index = (index + (isNext ? 1 : elektronikaEmu.gameCount - 1)) % elektronikaEmu.gameCount;
		}
		while(elektronikaEmu.gameOpened[index] == 0);
		gameChange(index);
	}

	public void gameChange()
	{
		// Reloads the records and resets the current game.
		gameChange(elektronikaEmu.gameIndex);
	}

	public void setShadow(float x, float y)
	{
		elektronikaDisplay.shadowX = x;
		elektronikaDisplay.shadowY = y;
		// A partial repaint is enough because shadows sit on the segment layer, not the
		// background.
		elektronikaDisplay.repaint(false);
	}

	public void vibrate(boolean isLong)
	{
		if(elektronikaEmu.isVibration)
		{
			// 300 ms for a long buzz, 20 ms for a button press.
			vibrator.vibrate(isLong ? 300 : 20);
		}
	}

	// Подпись кнопки в меню с состоянием настройки
	private String getLabel(int i)
	{
		switch(i)
		{
			case 4:
				// Required record per screen: 100 for screen 3, 50 for screen 2 and 0 for screen
				// 1.
				return "Screen 3" + getScreenState(2, 100);
			case 5:
				return "Screen 2" + getScreenState(1, 50);
			case 6:
				return "Screen 1" + getScreenState(0, 0);
			case 7:
				return "LCD look: " + (elektronikaEmu.isShowInactive ? "on" : "off");
			case 8:
				return "Vibration: " + (elektronikaEmu.isVibration ? "on" : "off");
			case 9:
				return "Previous";
			case 10:
				return "Next";
			case 11:
				return elektronikaEmu.isOmed ? "Store" : "Exit";
			case 12:
				return "Back to the game";
			case 13:
				return "Puzzle";
			default:
				return "Sound: " + (elektronikaEmu.isSound ? "on" : "off");
		}
	}

	// Экран выбран, открыт или нужен рекорд
	private String getScreenState(int screen, int score)
	{
		if(elektronikaDisplay.altScreen == screen)
		{
			return " (on)";
		}
		int gameIndex = elektronikaEmu.gameIndex;
		// A screen is open when either record of the current game reaches its score; a record of
		// -1 does not reach even 0.
		return elektronikaEmu.hiScoresA[gameIndex] >= score || elektronikaEmu.hiScoresB[gameIndex] >= score ? "" : " (record " + score + ")";
	}

	private void drawText(Canvas canvas, String text, float x, float y, int color, int align)
	{
		paint.setColor(color);
		// `Paint.Align.values()` runs LEFT, CENTER, RIGHT, matching the 0/1/2 codes in
		// `labelPlaces`.
		paint.setTextAlign(Paint.Align.values()[align]);
		canvas.drawText(text, x, y, paint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xFF202020);
		if(isScaledOut)
		{
			canvas.save();
			// The same 0.618 factor `getScale` uses for the menu, so drawing and touch mapping
			// agree while both flags are on.
			canvas.scale(0.618f, 0.618f, viewWidth / 2, viewHeight / 2);
		}

		// Корпус и линии меню
		paint.setColor(0xFFB0B4B8);
		canvas.drawRoundRect(caseRect, textSize, textSize, paint);
		if(isMenu)
		{
			paint.setColor(0xA0FFFFFF);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(menuLines, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		// Экранчик
		paint.setColor(isButtonPressed[12] ? 0xFF3050C0 : 0xFF505050);
		canvas.drawRect(buttons[12].left - 4, buttons[12].top - 4, buttons[12].right + 4, buttons[12].bottom + 4, paint);
		// The same lock `repaint` holds, so the bitmap is never drawn halfway through a repaint.
		synchronized(elektronikaDisplay)
		{
			canvas.drawBitmap(elektronikaDisplay.bitmap, null, buttons[12], null);
		}

		// Кнопки: нажатые другим цветом, в меню подписи
		for(int i = 0; i < buttonCount; i++)
		{
			if(isMenuButton(i) && !isMenu)
			{
				continue;
			}
			if(i != 12)
			{
				// Pressed buttons are blue, controls 0..3 orange and the rest grey.
				paint.setColor(isButtonPressed[i] ? 0xFF3050C0 : i < 4 ? 0xFFC85A20 : 0xFF505050);
				canvas.drawRoundRect(buttons[i], buttons[i].height() / 2, buttons[i].height() / 2, paint);
				drawText(canvas, buttonWords[i], buttons[i].centerX(), buttons[i].centerY() + textSize / 3, 0xFFFFFFFF, 1);
			}
			if(isKeyboard)
			{
				// Клавиша: у кнопок 4..10 сбоку к середине, у управления снизу, у остальных сверху
				float x = buttons[i].centerX();
				// Control labels go below their buttons, the others above.
				float y = i < 4 ? buttons[i].bottom + textSize : buttons[i].top - textSize / 4;
				int align = 1;
				if(i >= 4 && i <= 10)
				{
					// Side labels face the centre: right of buttons in the left half, left of
					// buttons in the right half.
					align = x < viewWidth / 2 ? 0 : 2;
					x = align == 0 ? buttons[i].right + textSize / 4 : buttons[i].left - textSize / 4;
					y = buttons[i].centerY() + textSize / 3;
				}
				drawText(canvas, isMenu && i == 12 ? "Enter" : keyWords[i], x, y, isMenuButton(i) ? 0xFF80A0FF : 0xFF1040C0, align);
			}
			if(isMenu && i >= 4)
			{
				float p[] = labelPlaces[i - 4];
				drawText(canvas, getLabel(i), p[0] * viewWidth, p[1] * viewHeight, 0xFFFFFFFF, (int) p[2]);
			}
		}

		// Подсказки до первого долгого нажатия
		if(!isIMPressed)
		{
			drawText(canvas, "Hold IM: menu", buttons[11].centerX(), buttons[11].bottom + textSize, 0xFF202020, 1);
		}
		if(!isScreenPressed)
		{
			drawText(canvas, "Hold the screen: zoom", buttons[12].centerX(), buttons[12].bottom - textSize / 2, 0xFF202020, 1);
		}
		if(isMenu)
		{
			// Placed above the layout and visible only when scaled out: 0.5h + (−0.66h) × 0.618 ≈
			// 0.09h.
			drawText(canvas, "Game " + elektronikaEmu.gameIndex, viewWidth / 2, -0.16f * viewHeight, 0xFFFFD040, 1);
		}

		// Кольцо новой игры
		if(isNextGame)
		{
			paint.setColor(0xFFFFD040);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(textSize / 4);
			canvas.drawCircle(buttons[11].centerX(), buttons[11].centerY(), nextGameRad, paint);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			// Each frame grows the ring by `textSize / 2` and posts the next frame after 20 ms;
			// the animation stops once the radius passes `viewHeight`.
			nextGameRad += textSize / 2;
			if(nextGameRad > viewHeight)
			{
				isNextGame = false;
			}
			postInvalidateDelayed(20);
		}

		if(isScaledOut)
		{
			canvas.restore();
		}
	}
}

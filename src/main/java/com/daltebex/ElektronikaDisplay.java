/*
 * Draws the emulator's 38 LCD segments into `bitmap`, on top of a cached background made of a
 * colour, the current game's plate and a dot grid. The constructor lays out the segment rectangles
 * once, in the same order as the emulator's `lcd` array, so index i names the same segment in
 * both. `repaint(true)` rebuilds the background and must run before any partial repaint, because a
 * partial repaint only copies `backBitmap`. `check` compares `lcd` with the last painted snapshot
 * and repaints only on a change. Both methods lock this object, which is the same monitor the view
 * takes while it draws `bitmap`.
 */
package com.daltebex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * The LCD: draws the emulator's segments into a bitmap of the LCD's size. Repainting and the
 * view's drawing of the bitmap lock this object, so they don't overlap.
 */
public class ElektronikaDisplay
{
	public int altScreen;						// Фон: 0, 1, 2
	public Bitmap bitmap;						// Готовый экранчик
	ElektronikaEmu elektronikaEmu;
	float shadowX;								// Сдвиг тени в толщинах сегмента
	float shadowY;

	private Bitmap backBitmap;					// Фон: цвет, плёнка, точки
	/**
	 * Indexed by the emulator's `gameIndex`; a null slot means that game is drawn without a plate.
	 */
	private Bitmap plateBitmaps[] = new Bitmap[25];		// Плёнки по числу игр
	private RectF segments[] = new RectF[38];
	/**
	 * Starts filled with -1, so the first `check` never matches an `lcd` of 0s and 1s and always
	 * paints.
	 */
	private int drawn[] = new int[38];			// Что нарисовано
	/**
	 * Also serves as the dot grid spacing and as the unit in which `shadowX` and `shadowY` are
	 * measured.
	 */
	private float unit;							// Толщина сегмента
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Indexed by `altScreen`, so `altScreen` must stay in 0..2.
	 */
	private static final int backColors[] = {0xFFB4C0A0, 0xFFA8BCD0, 0xFFD8C890};

	// Сегменты цифры a..g в долях клетки: слева, сверху, справа, снизу
	private static final float digitSegments[][] = {
		{0.15f, 0f, 0.85f, 0.1f}, {0.85f, 0.1f, 1f, 0.5f}, {0.85f, 0.5f, 1f, 0.9f}, {0.15f, 0.9f, 0.85f, 1f},
		{0f, 0.5f, 0.15f, 0.9f}, {0f, 0.1f, 0.15f, 0.5f}, {0.15f, 0.45f, 0.85f, 0.55f}};

	// Сегменты 28..37 в долях экрана: двоеточие, метки A и B, ловец 0..3, промахи 1..3
	private static final float otherSegments[][] = {
		{0.49f, 0.16f, 0.51f, 0.36f}, {0.04f, 0.1f, 0.14f, 0.2f}, {0.04f, 0.26f, 0.14f, 0.36f},
		{0.72f, 0.8f, 0.9f, 0.9f}, {0.72f, 0.58f, 0.9f, 0.68f}, {0.1f, 0.8f, 0.28f, 0.9f}, {0.1f, 0.58f, 0.28f, 0.68f},
		{0.4f, 0.66f, 0.46f, 0.76f}, {0.47f, 0.66f, 0.53f, 0.76f}, {0.54f, 0.66f, 0.6f, 0.76f}};

	public ElektronikaDisplay(int width, int height)
	{
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Arrays.fill(drawn, -1);

		// Четыре цифры, между второй и третьей двоеточие
		float cellWidth = width * 0.13f;
		float cellHeight = height * 0.36f;
		unit = cellWidth * 0.15f;
		for(int i = 0; i < 4; i++)
		{
			// Example with width 100: the digits start at x 20, 35, 56 and 71; the extra 0.06
			// after the second digit leaves room for the colon at 0.49..0.51.
			float x = width * (0.2f + 0.15f * i + (i < 2 ? 0f : 0.06f));
			float y = height * 0.08f;
			for(int s = 0; s < 7; s++)
			{
				float f[] = digitSegments[s];
				// The slot `i * 7 + s` matches the emulator's `lcd` layout, where s runs over
				// segments a..g.
				segments[i * 7 + s] = new RectF(x + f[0] * cellWidth, y + f[1] * cellHeight, x + f[2] * cellWidth, y + f[3] * cellHeight);
			}
		}
		for(int i = 0; i < otherSegments.length; i++)
		{
			float f[] = otherSegments[i];
			segments[28 + i] = new RectF(f[0] * width, f[1] * height, f[2] * width, f[3] * height);
		}
	}

	public void setPlateBitmap(int game, Bitmap plateBitmap)
	{
		plateBitmaps[game] = plateBitmap;
	}

	// Перерисовка, если сегменты изменились
	public synchronized boolean check()
	{
		if(Arrays.equals(drawn, elektronikaEmu.lcd))
		{
			return false;
		}
		repaint(false);
		return true;
	}

	public synchronized void repaint(boolean isFull)
	{
		Canvas canvas;
		
		// Фон: цвет, плёнка игры, сетка точек
		if(isFull)
		{
			canvas = new Canvas(backBitmap);
			canvas.drawColor(backColors[altScreen]);
			if(plateBitmaps[elektronikaEmu.gameIndex] != null)
			{
				paint.setColor(0x80000000);
				// The plate is stretched over the whole bitmap, and the paint's 0x80 alpha draws
				// it half transparent.
				canvas.drawBitmap(plateBitmaps[elektronikaEmu.gameIndex], null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			}
			if(elektronikaEmu.isShowDots)
			{
				paint.setColor(0x18000000);
				for(float x = unit / 2; x < bitmap.getWidth(); x += unit)
				{
					for(float y = unit / 2; y < bitmap.getHeight(); y += unit)
					{
						canvas.drawCircle(x, y, unit / 6, paint);
					}
				}
			}
		}

		// The snapshot is taken first, so the next `check` compares against exactly what gets
		// painted.
		System.arraycopy(elektronikaEmu.lcd, 0, drawn, 0, drawn.length);
		canvas = new Canvas(bitmap);
		canvas.drawBitmap(backBitmap, 0, 0, null);

		// Неактивные сегменты и тени активных
		for(int i = 0; i < drawn.length; i++)
		{
			if(drawn[i] == 0 && elektronikaEmu.isShowInactive)
			{
				paint.setColor(0x14000000);
				canvas.drawRect(segments[i], paint);
			}
			if(drawn[i] != 0 && elektronikaEmu.isShowShadow)
			{
				paint.setColor(0x40000000);
				// The shadow is the segment shifted by `shadowX` and `shadowY` segment
				// thicknesses. It is drawn before the active segments so that they cover it.
				canvas.drawRect(segments[i].left + shadowX * unit, segments[i].top + shadowY * unit, segments[i].right + shadowX * unit, segments[i].bottom + shadowY * unit, paint);
			}
		}
		
		// Активные сегменты
		paint.setColor(0xFF1A1A1A);
		for(int i = 0; i < drawn.length; i++)
		{
			if(drawn[i] != 0)
			{
				canvas.drawRect(segments[i], paint);
			}
		}
	}
}

package com.zalnetra.ukulele.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Chord diagram: the four strings at the ukulele image's x positions, the nut and five frets, and
 * a mark per string at its fret. Fret 0 is a hollow mark above the nut, -1 no mark.
 */
public class ChordView extends View {
	private static final int FRETS = 5;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] strPos = new int[0];
	private int[] frets;

	public ChordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * x positions in px, string 1 first.
	 */
	public void setStrPos(int[] strPos) {
		this.strPos = strPos;
		invalidate();
	}

	/**
	 * One fret per string, string 1 first.
	 */
	public void setString(int[] frets) {
		this.frets = frets;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = getHeight() / 5f;
		float gap = (getHeight() - top) / (FRETS + 0.5f);
		float radius = gap / 3;

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		for (int i = 0; i <= FRETS; i++) {
			canvas.drawLine(0, top + i * gap, getWidth(), top + i * gap, paint);
		}
		for (int i = 0; i < strPos.length; i++) {
			canvas.drawLine(strPos[i], top, strPos[i], top + FRETS * gap, paint);

			if (frets == null || frets[i] < 0) {
				continue;
			}
			if (frets[i] == 0) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(strPos[i], top / 2, radius, paint);
				paint.setStyle(Paint.Style.FILL);
			} else {
				canvas.drawCircle(strPos[i], top + (frets[i] - 0.5f) * gap, radius, paint);
			}
		}
	}
}

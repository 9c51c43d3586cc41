/*
 * Draws seven dot groups across the width for positions -3 to 3. The middle is one gray outlined
 * dot, and each side has one to three filled dots in the negative or positive color, more opaque
 * further out. onSizeChanged sets the radius and vertical centre that onDraw needs, and onDraw
 * works out every group's position and paint again on each pass.
 */
package de.talletec.qu.crowdmaqa.android.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.talletec.qu.crowdmaqa.android.R;

/**
 * Subtitle likert scale
 */
public class SubtitleLikertScale extends View {
	Paint fillPaint, gridPaint, currentPaint;
	/**
	 * currentX and centerX are scratch values rewritten for each group in onDraw.
	 */
	float radius, currentX, centerX = 0, centerY;
	int width, height, spacing = 2;
	int level;
	int negativeColor, positiveColor;

	public SubtitleLikertScale(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Retrieve and apply layout attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SubtitleLikertScale, 0, 0);
		try {
			level = a.getInteger(R.styleable.SubtitleLikertScale_likertLevel, 0);
			negativeColor = a.getColor(R.styleable.SubtitleLikertScale_likertNegativeColor, Color.BLUE);
			positiveColor = a.getColor(R.styleable.SubtitleLikertScale_likertPositiveColor, Color.GREEN);
		} finally {
			a.recycle();
		}

		// Setup attributes in drawing routines
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(Color.GRAY);
		gridPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int type, dotCount;
		for (type = -3; type <= 3; type++) {

			// Edge groups are measured from the view's edges, so with spacing 2 the outer dot of
			// -3 touches the left edge and that of 3 the right.
			if (type == 3) {
				centerX = width - (radius * 3 + spacing);
			} else if (type == -3) {
				centerX = radius * 3 + spacing;
			} else {
				int stretch = 6;
				// Inner positions are even sixths: with width 600, type -2 gives 100, 0 gives 300,
				// and 2 gives 500.
				centerX = (type + 3) * width / stretch;
			}
			float tempX = centerX;

			// Number of dots to draw
			dotCount = Math.abs(type);
			int c = (type < 0) ? negativeColor : positiveColor;
			int opacity;
			// the further from the middle, the more opaque the dots
			switch (dotCount) {
			case 0: // middle point, one outlined dot
				currentX = tempX;
				currentPaint = gridPaint;
				dotCount++;
				break;
			case 1: // one dot
				opacity = 60;

				currentX = tempX;
				currentPaint = fillPaint;
				// Alpha goes in the top byte: 60 << 24 replaces the color's own alpha, and c &
				// 0xFFFFFF keeps only its RGB.
				int opacity2 = opacity << 24;
				int c2 = opacity2 | (c & 0xFFFFFF);
				currentPaint.setColor(c2);
				break;
			case 2: // two dots
				opacity = 120;

				// Shifts the first dot left so the pair is centred on the position; spacing / 2 is
				// integer division.
				currentX = tempX - (radius + spacing / 2);
				currentPaint = fillPaint;
				int opacity1 = opacity << 24;
				int c1 = opacity1 | (c & 0xFFFFFF);
				currentPaint.setColor(c1);
				break;
			case 3: // three dots
				opacity = 200;
				currentX = tempX - ((radius + spacing / 2) * 2);
				currentPaint = fillPaint;
				int opacity3 = opacity << 24;
				int c3 = opacity3 | (c & 0xFFFFFF);
				currentPaint.setColor(c3);
				break;
			}

			// Draw the dots
			do {
				canvas.drawCircle(currentX, centerY, radius, currentPaint);
				// Each step is one diameter plus spacing, so neighbouring dots sit spacing pixels
				// apart.
				currentX = currentX + (2 * radius) + spacing;
			} while (--dotCount > 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Half the smaller side over 1.618, capped so three dots with spacing fit the width:
		// 300x40 gives 20/1.618, about 12.36.
		radius = (float) (Math.min(width / 2, height / 2) / 1.618);
		radius = Math.min(radius, (width - spacing * 4) / 3);
		centerY = height / 2;
	}
}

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
 * A row of circles whose count follows the level attribute
 */
public class CircleLabel extends View {
	Paint paint, fillPaint;
	float radius;
	int width, height, spacing = 2;
	float centerX, centerY;
	int level, dotCount;
	int color;

	public CircleLabel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Retrieve and apply layout attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CircleLabel, 0, 0);
		try {
			level = a.getInteger(R.styleable.CircleLabel_circleLevel, 0);
			color = a.getColor(R.styleable.CircleLabel_circleLevelColor, Color.BLUE);
		} finally {
			a.recycle();
		}

		// Setup attributes in drawing routines
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		// Number of dots to draw
		dotCount = Math.abs(level);
		if (dotCount == 0)
			dotCount++; // level 0 still draws one dot
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw dots
		for (int i = 0; i < dotCount; i++) {
			// Each dot sits one diameter plus spacing right of the previous one, starting at
			// centerX.
			canvas.drawCircle(2 * radius * i + centerX + spacing * i, centerY,
					radius, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Integer halves first, so a 100x40 view gives min(50, 20) / 1.618 ≈ 12.4.
		radius = (float) (Math.min(width / 2, height / 2) / 1.618);
		// Caps the radius at a third of the width minus four spacings, e.g. (100 - 8) / 3 = 30
		// with integer division.
		radius = Math.min(radius, (width - spacing * 4) / 3);

		// Levels beyond ±3 match no case, so fill color and centerX keep their previous values.
		switch (Math.abs(level)) {
		case 0: // opaque green, dot at center
			fillPaint.setColor(Color.parseColor("#00ff00"));
			centerX = width / 2;
			break;
		case 1: // translucent green, dot at center
			fillPaint.setColor(Color.parseColor("#AA00ff00"));
			centerX = width / 2;
			break;
		case 2: // more transparent green, first dot shifted left by one step
			fillPaint.setColor(Color.parseColor("#6600ff00"));
			centerX = width / 2 - (spacing + radius);
			break;
		case 3: // most transparent green, first dot shifted left by two steps
			fillPaint.setColor(Color.parseColor("#2200ff00"));
			centerX = width / 2 - (2 * (spacing + radius));
			break;
		}
		// Update center
		centerY = height / 2;
	}
}

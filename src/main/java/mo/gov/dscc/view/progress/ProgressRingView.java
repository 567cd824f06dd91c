/*
 * The paint's shader is a SweepGradient centered on the view. updateGradient rebuilds it when a
 * color or the ring width changes, or when the size differs from the one it was last built for.
 * onDraw draws nothing until a gradient exists. Setters clear the gradient, rebuild it from the
 * current size, then invalidate.
 */
package mo.gov.dscc.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring between two concentric circles with one sweep-gradient paint; the inner radius is the outer
 * minus ringWidth, never below zero.
 */
public class ProgressRingView
extends View
{
	public ProgressRingView(Context context)
	{
		super(context);
		setup(5, 0, Color.GRAY);
	}
	
	public ProgressRingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(5, 0, Color.GRAY);
	}
	
	public ProgressRingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(5, 0, Color.GRAY);
	}
	
	public ProgressRingView(Context context, int ringWidth, int color1, int color2)
	{
		super(context);
		setup(ringWidth, color1, color2);
	}

	Paint paint;
	float ringWidth;
	SweepGradient gradient;
	/**
	 * The size the current gradient was built for. A different size forces a rebuild.
	 */
	int boundsWidth;
	int boundsHeight;
	/**
	 * Set last in setup. Until then, updateGradient does nothing.
	 */
	boolean setupFinish;
	int color1;
	int color2;

	public int getColor1()
	{
		return color1;
	}

	public int getColor2()
	{
		return color2;
	}

	public float getRingWidth()
	{
		return ringWidth;
	}

	protected void onDraw(Canvas canvas)
	{
		// Half the width and half the height, which are the center coordinates.
		final float
			w = getWidth() / 2f,
			h = getHeight() / 2f;
		if (gradient != null)
		{
			canvas.save();
			final float r = Math.min(w, h);
			final Path ring = new Path();
			// With even-odd fill the inner circle becomes a hole, leaving only the band between
			// the two circles filled.
			ring.setFillType(Path.FillType.EVEN_ODD);
			ring.addCircle(w, h, r, Path.Direction.CW);
			// Example: a 96x96 view with ringWidth 8 has an outer radius of 48 and an inner radius
			// of 40. A ring width of 48 or more gives an inner radius of 0, which draws a full
			// disc.
			ring.addCircle(w, h, Math.max(0f, r - ringWidth), Path.Direction.CW);
			canvas.drawPath(ring, paint);
			canvas.restore();
		}
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		updateGradient(w, h);
		setMeasuredDimension(w, h);
	}

	public void setColor1(int color1)
	{
		if (this.color1 != color1)
		{
			this.color1 = color1;
			// Clearing the gradient forces a rebuild even when the size has not changed.
			gradient = null;
			updateGradient();
			invalidate();
		}
	}
	
	public void setColor2(int color2)
	{
		if (this.color2 != color2)
		{
			this.color2 = color2;
			gradient = null;
			updateGradient();
			invalidate();
		}
	}
	
	public void setRingWidth(float width)
	{
		if (this.ringWidth != width)
		{
			this.ringWidth = width;
			gradient = null;
			// getWidth and getHeight are 0 before the first layout, so the gradient built then is
			// rebuilt in onMeasure once the real size differs.
			updateGradient();
			invalidate();
		}
	}

	protected void setup(int ringWidth, int color1, int color2)
	{
		this.ringWidth = ringWidth;
		this.color1 = color1;
		this.color2 = color2;
		
		setBackgroundColor(0);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		
		setupFinish = true;
	}
	
	private void updateGradient()
	{
		updateGradient(getWidth(), getHeight());
	}
	
	private void updateGradient(final int canvasWidth, final int canvasHeight)
	{
		if
		(
			setupFinish &&
			(
				gradient == null ||
				boundsWidth != canvasWidth ||
				boundsHeight != canvasHeight
			)
		)
		{
			final int
				gw = canvasWidth / 2,
				gh = canvasHeight / 2;
			// Colors sweep around the center from color1 to color2. With color1 set to 0, the ring
			// fades from transparent to color2.
			gradient = new SweepGradient(gw, gh, color1, color2);
			boundsWidth = canvasWidth;
			boundsHeight = canvasHeight;
			paint.setShader(gradient);
		}
	}
}

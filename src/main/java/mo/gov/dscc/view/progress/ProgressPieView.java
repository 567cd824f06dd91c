/*
 * Draws a white disc, then a wedge in the given color that sweeps clockwise from the top in
 * proportion to progress, then the percentage as centered text. updateBounds is called from both
 * onMeasure and onLayout. It keeps bounds as a square whose side is the shorter dimension,
 * centered on the longer axis. onDraw draws nothing until bounds exists. Setters store the new
 * value and call invalidate so the view redraws.
 */
package mo.gov.dscc.view.progress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPieView
extends View
{
	Paint paint;
	Paint bgPaint;
	Paint textPaint;
	Rect textBounds;
	int color;
	/**
	 * Not clamped here, so the wedge and text follow whatever value the caller passes.
	 */
	float progress;
	RectF bounds;
	
	public ProgressPieView(Context context)
	{
		super(context);
		setup(Color.GRAY);
	}
	
	public ProgressPieView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(Color.GRAY);
	}
	
	public ProgressPieView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(Color.GRAY);
	}
	
	public ProgressPieView(Context context, int color)
	{
		super(context);
		setup(color);
	}

	public int getColor()
	{
		return color;
	}
	
	public float getProgress()
	{
		return progress;
	}

	protected void onDraw(Canvas canvas)
	{
		if (bounds != null)
		{
			final float cx = bounds.centerX();
			final float cy = bounds.centerY();
			// bounds is square, so its width serves as the diameter.
			final float radius = bounds.width() / 2f;
			
			canvas.drawCircle(cx, cy, radius, bgPaint);
			canvas.drawArc(bounds, -90f, 360f * progress, true, paint);
			
			// Truncates, so 0.999 shows 99%.
			final int p = (int) (100f * progress);
			final String text = p + "%";
			
			// Scales the text with the disc, so a 90 px square gives a text size of 30. A
			// zero-size disc skips the text.
			final float textSize = bounds.width() / 3f;
			if (textSize > 0f)
			{
				textPaint.setTextSize(textSize);
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				
				final float lh = textBounds.height();
				// drawText positions text by its baseline, so the top offset plus the measured
				// height is passed. This centers the measured glyph box inside the square.
				final float lt = (bounds.height() - lh) / 2f + bounds.top;
				
				final float lw = textBounds.width();
				final float ll = (bounds.width() - lw) / 2f + bounds.left;
				
				canvas.drawText(text, ll, lt + lh, textPaint);
			}
		}
	}
	
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Recomputes bounds from the final laid-out size, which can differ from the measured size.
		updateBounds(right - left, bottom - top);
	}

	/**
	 * updateBounds allocates a RectF only on its first call. The annotation silences the lint
	 * warning about that.
	 */
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the offered size whatever the spec mode, so the view fills the space its parent
		// gives it.
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		updateBounds(w, h);
		setMeasuredDimension(w, h);
	}

	public void setColor(int color)
	{
		this.color = color;
		paint.setColor(color);
		invalidate();
	}
	
	public void setProgress(float progress)
	{
		// An unchanged value skips the redraw.
		if (this.progress != progress)
		{
			this.progress = progress;
			invalidate();
		}
	}
	
	protected void setup(int color)
	{
		this.color = color;
		
		// Color int 0 is fully transparent, so only the painted disc is visible.
		setBackgroundColor(0);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStyle(Style.FILL);
		bgPaint.setColor(0xffffffff);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		
		textBounds = new Rect();
	}
	
	private void updateBounds(int w, int h)
	{
		// Example: 200x120 gives r = 120 and bounds (40, 0, 160, 120). 120x200 gives (0, 40, 120,
		// 160).
		final int r = Math.min(w, h);
		
		if (bounds == null)
		{
			bounds = new RectF(0f, 0f, 0f, 0f);
		}
		if (w > h)
		{
			bounds.left = (w - r) / 2f;
			bounds.right = bounds.left + r;
			bounds.top = 0;
			bounds.bottom = h;
		}
		else if (w < h)
		{
			bounds.top = (h - r) / 2f;
			bounds.bottom = bounds.top + r;
			bounds.left = 0;
			bounds.right = w;
		}
		else
		{
			bounds.set(0, 0, w, h);
		}
	}
}

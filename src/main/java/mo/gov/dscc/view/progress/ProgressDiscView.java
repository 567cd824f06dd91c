/*
 * Stacks a background ring, a foreground ring, a pie and a percentage label, all built in setup
 * with light gray. onLayout gives both rings the full bounds with a ring width of one twelfth of
 * the shorter side, and insets the pie by that width. setAnimating switches between a spinning
 * back ring with the top ring hidden and a still, visible top ring. setProgress updates both the
 * label and the pie.
 */
package mo.gov.dscc.view.progress;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import mo.gov.dscc.util.AnimationUtil;

public class ProgressDiscView
extends ViewGroup
{
	public ProgressDiscView(Context context)
	{
		super(context);
		setup(context, Color.rgb(204, 204, 204));
	}
	
	public ProgressDiscView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context, Color.rgb(204, 204, 204));
	}
	
	public ProgressDiscView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context, Color.rgb(204, 204, 204));
	}
	
	ProgressRingView backRing;
	ProgressRingView topRing;
	ProgressPieView pie;
	TextView label;
	
	/**
	 * Tracks whether the rotation is running. setAnimating ignores calls that would not change it.
	 */
	boolean animating;
	int color;
	Animation rotateAnimation;
	
	public boolean isAnimating()
	{
		return animating;
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int
			w = r - l,
			h = b - t;
		
		// Example: for a 120x96 view, ringWidth is 8, cx is 60 and cy is 48, so the pie is laid
		// out at (8, 8, 112, 88).
		final float ringWidth = Math.min(w, h) / 12f;
		final int
			cx = w / 2,
			cy = h / 2;
		
		backRing.layout(0, 0, w, h);
		backRing.setRingWidth(ringWidth);
		topRing.layout(0, 0, w, h);
		topRing.setRingWidth(ringWidth);
		
		pie.layout
		(
			(int) Math.min(ringWidth, cx),
			(int) Math.min(ringWidth, cy),
			(int) Math.max(cx, w - ringWidth),
			(int) Math.max(cy, h - ringWidth)
		);
	}

	public void setAnimating(boolean ani)
	{
		if (animating != ani)
		{
			animating = ani;
			if (ani)
			{
				// The top ring is a solid color and would cover the back ring's
				// transparent-to-color sweep, so it is hidden while the back ring spins.
				topRing.setVisibility(View.INVISIBLE);
				// Rewinds the animation so each start begins from its initial state.
				rotateAnimation.reset();
				backRing.startAnimation(rotateAnimation);
			}
			else
			{
				topRing.setVisibility(View.VISIBLE);
				rotateAnimation.cancel();
			}
		}
	}
	
	public void setProgress(float progress)
	{
		// The label is clamped to 0..100 and truncated, so 0.456 shows 45% and 1.3 shows 100%. The
		// pie receives the raw value.
		final int p = (int) (100f * Math.max(0f, Math.min(progress, 1f)));
		label.setText(p + "%");
		pie.setProgress(progress);
	}

	protected void setup(Context context, int color)
	{
		rotateAnimation = AnimationUtil.rotateInfinitelyAnimation(1000);
		
		// The ring width of 5 is replaced by onLayout.
		backRing = new ProgressRingView(context, 5, 0, color);
		topRing = new ProgressRingView(context, 5, color, color);
		pie = new ProgressPieView(context, color);
		
		label = new TextView(context);
		label.setPadding(0, 0, 0, 0);
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setGravity(Gravity.CENTER);
		label.setSingleLine();
		label.setEllipsize(null);
		label.setHorizontallyScrolling(false);
		
		// The order of addView sets drawing order, so the label is drawn last, on top.
		addView(backRing);
		addView(topRing);
		addView(pie);
		addView(label);
	}
}

package mo.gov.dscc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.R;

/**
 * ListView whose rows can be dragged to a new position by their grabber view (the attribute
 * "grabber", R.id.grabber by default). While dragging, a picture of the row follows the finger on
 * the "dragndrop_background" colour; on release the activity's onDrop(from, to) is called with
 * the row's old position and the position under the finger.
 */
public class TouchListView extends ListView {
	GGListActivity activity;
	int grabberId;
	int dragBackground;

	Bitmap dragBitmap;
	int dragFrom = INVALID_POSITION;
	/** Finger y, and its offset from the top of the dragged row. */
	int dragY, dragOffsetY;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grabber);
		dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000);
		a.recycle();
	}

	public void setActivity(GGListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				dragY = y;
				// Scroll when the row is dragged near the top or bottom edge
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy(-edge / 2, 50);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge / 2, 50);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
				int from = dragFrom;
				stopDrag();
				if (to != INVALID_POSITION && activity != null) {
					activity.onDrop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, null);
		}
	}

	/**
	 * Starts a drag when (x, y) is on the visible grabber of a row.
	 */
	boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (activity == null || position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row == null ? null : row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}

		// Grabber bounds in list coordinates
		int left = grabber.getLeft(), top = grabber.getTop();
		for (View v = (View) grabber.getParent(); v != this; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		if (x < left || x >= left + grabber.getWidth() || y < top || y >= top + grabber.getHeight()) {
			return false;
		}

		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dragBitmap);
		c.drawColor(dragBackground);
		row.draw(c);
		dragFrom = position;
		dragY = y;
		dragOffsetY = y - row.getTop();
		invalidate();
		return true;
	}

	void stopDrag() {
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		dragFrom = INVALID_POSITION;
		invalidate();
	}
}

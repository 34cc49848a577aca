/*
 * Shows one bitmap inside a rect and turns finger lifts into events for one listener. setImage
 * places the picture, and move walks rect toward a target in frames posted on the view's own
 * queue. onTouchEvent shifts rect with the finger in the hMove style. All three write the same
 * rect that onDraw reads, and a listener whose onDraw returns true draws the picture itself.
 */
package fennenix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Draws one picture in a rectangle that can be moved, animated or dragged. Touch up is reported as
 * msg 1 with zDir 76 after a swipe to the left, 82 after one to the right, and loc set for a tap;
 * a move given a zDir reports msg 77 with that zDir when it ends.
 */
public class InteractiveImageView extends View {
	public interface InteractiveImageViewListener {
		boolean onDraw(Canvas c, Paint p, Rect src, Rect dst, Bitmap b);
		void onUserEvent(int msg, Point loc, int zDir);
	}

	private static final int STEPS = 8;		// frames of a move, 20 ms apart
	private InteractiveImageViewListener listener;
	private Bitmap bitmap;
	private final Rect rect = new Rect();	// where the picture is drawn now
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean hMove = false;
	private float downX, downY;
	/**
	 * Snapshot taken on ACTION_DOWN; each MOVE restarts from it, so drag offsets never pile up.
	 */
	private Rect downRect;
	private Runnable mover;

	public InteractiveImageView(Context ctx) {
		super(ctx);
	}

	public void setListener(InteractiveImageViewListener l) {
		listener = l;
	}

	public void setImage(Rect r, Bitmap b) {
		bitmap = b;
		rect.set(r);
		invalidate();
	}

	// "hMove": the finger drags the picture sideways
	public void setStyle(String style) {
		hMove = style.contains("hMove");
	}

	public void move(Rect to) {
		move(to, 0);
	}

	// Animates the picture from where it is now to the given rect.
	public void move(Rect to, final int zDir) {
		// Only one animation runs at a time: the old one is dropped, and the new one starts from
		// wherever it left rect.
		removeCallbacks(mover);
		final Rect from = new Rect(rect), target = new Rect(to);
		mover = new Runnable() {
			int step = 0;
			@Override
			public void run() {
				step++;
				// Multiplying before dividing keeps integer precision and makes the last frame
				// land exactly on target: left going from 0 to 100 gives 12, 25, ... 87, 100.
				rect.set(from.left + (target.left-from.left)*step/STEPS, from.top + (target.top-from.top)*step/STEPS,
						 from.right + (target.right-from.right)*step/STEPS, from.bottom + (target.bottom-from.bottom)*step/STEPS);
				invalidate();
				// Eight frames end about 140 ms later: the first is posted at once and the rest
				// come 20 ms apart. move(to) passes zDir 0, so it reports nothing.
				if (step < STEPS) postDelayed(this, 20);
				else if (zDir != 0 && listener != null) listener.onUserEvent(77, null, zDir);
			}
		};
		post(mover);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float dx = e.getX() - downX, dy = e.getY() - downY;
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = e.getX();
				downY = e.getY();
				downRect = new Rect(rect);
				break;
			case MotionEvent.ACTION_MOVE:
				if (hMove) {
					rect.set(downRect);
					rect.offset((int)dx, 0);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A swipe crosses a quarter of the width; a tap stays within the touch slop.
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop(), zDir = 0;
				Point loc = null;
				// With a width of 640 a swipe needs |dx| over 160 and more sideways than vertical
				// movement. A lift between the slop and that still reports msg 1, with neither loc
				// nor zDir.
				if (Math.abs(dx) > getWidth() / 4 && Math.abs(dx) > Math.abs(dy))
					zDir = (dx < 0)? 76: 82;
				else if (Math.abs(dx) < slop && Math.abs(dy) < slop)
					loc = new Point((int)e.getX(), (int)e.getY());
				if (listener != null) listener.onUserEvent(1, loc, zDir);
				break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {
		if (bitmap == null) return;
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (listener == null || !listener.onDraw(c, paint, src, rect, bitmap))
			c.drawBitmap(bitmap, src, rect, paint);
	}
}

package com.dorrolor.combination.lock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The rotary dial. The user turns it with a finger; each change of angle is reported as
 * (knob, signed angle in degrees, changed, captured), where captured means a fling entered the value shown.
 */
public class SafeKnob extends ImageView {

	public interface KnobPositionListener {
		void onKnobPositionChanged(SafeKnob knob, float angle, boolean change, boolean isFling);
	}

	/** The dial's angle in degrees, within (-360, 360); callers reset it to 0. */
	public static float angle = 0.0f;

	private KnobPositionListener listener;
	private float touchAngle;
	private final GestureDetector gestureDetector;

	public SafeKnob(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (listener != null) listener.onKnobPositionChanged(SafeKnob.this, angle, true, true);
				return true;
			}
		});
	}

	public void setOnKnobPositionChangeListener(KnobPositionListener listener) {
		this.listener = listener;
	}

	/** Hands the touches on a view laid over the dial and sharing its parent (the glint) on to the dial. */
	public void takeTouchesOf(View cover) {
		cover.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View cover, MotionEvent event) {
				// the cover does not turn, so its coordinates need only its offset from the dial
				MotionEvent unturned = MotionEvent.obtain(event);
				unturned.offsetLocation(cover.getLeft() - getLeft(), cover.getTop() - getTop());
				boolean taken = turn(unturned);
				unturned.recycle();
				return taken;
			}
		});
	}

	/** The touch's angle about the centre, given an event in coordinates that do not turn with the knob. */
	private float angleOf(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the angle and the fling are measured where the finger moves, not where it stands on the turning knob
		MotionEvent unturned = MotionEvent.obtain(event);
		unturned.transform(getMatrix());
		boolean taken = turn(unturned);
		unturned.recycle();
		return taken;
	}

	/** Turns the dial with a touch given in coordinates that do not turn with the knob. */
	private boolean turn(MotionEvent unturned) {
		if (!isEnabled()) return false;
		if (unturned.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchAngle = angleOf(unturned);
		} else if (unturned.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float now = angleOf(unturned);
			float delta = now - touchAngle;
			if (delta > 180) delta -= 360;
			if (delta < -180) delta += 360;
			touchAngle = now;
			if (delta != 0) {
				angle = (angle + delta) % 360;
				setRotation(angle);
				if (listener != null) listener.onKnobPositionChanged(this, angle, true, false);
			}
		}
		gestureDetector.onTouchEvent(unturned);
		return true;
	}
}

/*
 * Draws a circular progress ring: a full grey track and, on top, a coloured arc whose sweep is
 * value/max of a full turn, starting at startAngle. Values change directly through setValue,
 * smoothly through setValueAnimated, or through an indeterminate spin started by
 * startIndeterminate and ended by one of the stopIndeterminate methods. All animations share the
 * single valueAnimator field, and each animation starter cancels a running one first, so only one
 * animation drives the ring at a time.
 */
package com.tordefen.mobile.appframework.ui;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.tordefen.mobile.appframework.Utils;

public class DonutView extends View {

	private Paint undonePaint;
	private Paint donePaint;
	private RectF canvasRect;
	private Rect boundsRect;
	private Context context;
	/**
	 * Progress is value out of max; startAngle is in canvas degrees, clockwise from the right, so
	 * -90 starts at the top.
	 */
	private float max = 100;
	private float value = 0;
	private float startAngle = -90;
	/**
	 * Stroke width before conversion by Utils.dpToPx; the paints use ticknessPx.
	 */
	private float tickness = 6;
	/**
	 * tickness in pixels
	 */
	private float ticknessPx = 6;
	private int doneColor = Color.RED;
	private int undoneColor = Color.LTGRAY;

	private ValueAnimator valueAnimator;

	private boolean configured = false;

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Bounds are read from the current size on each draw, so no size-change hook is needed.
		boundsRect.set(0,0, getWidth(), getHeight());

		// The oval is inset by half the stroke width because a stroke is centred on its path. For
		// a 100 px view with a 6 px stroke, the oval spans 3 to 97 and the stroke covers exactly 0
		// to 100.
		canvasRect.left = boundsRect.left + ticknessPx/2;
		canvasRect.top = boundsRect.top + ticknessPx/2;
		canvasRect.right = boundsRect.right - ticknessPx/2;
		canvasRect.bottom = boundsRect.bottom - ticknessPx/2;

		canvas.drawArc(canvasRect, 0, 360, false, undonePaint);

		// The sweep is the share of a full turn: value 25 of max 100 draws 90 degrees.
		canvas.drawArc(canvasRect, startAngle, value * 360 / max, false, donePaint);
	}

	public DonutView(Context context) {
		super(context);
		configure(context);
	}

	public DonutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	private void configure(Context context) {
		this.context = context;

		// Paints are created once here, and the setters change them in place.
		ticknessPx = Utils.dpToPx(tickness, context.getResources());

		undonePaint = new Paint();
		undonePaint.setAntiAlias(true);
		undonePaint.setColor(undoneColor);
		undonePaint.setStrokeWidth(ticknessPx);
		undonePaint.setStyle(Style.STROKE);

		donePaint = new Paint();
		donePaint.setAntiAlias(true);
		donePaint.setColor(doneColor);
		donePaint.setStrokeWidth(ticknessPx);
		donePaint.setStyle(Style.STROKE);

		canvasRect = new RectF(0,0,0, 0);
		boundsRect = new Rect(0, 0, 0, 0);

	}

	public void setValue(float value) {

		this.value = value;
		invalidate();
	}

	public boolean isAnimating() {
		return (valueAnimator != null && valueAnimator.isRunning()); 
	}

	public void startIndeterminate() {

		if (valueAnimator != null && valueAnimator.isRunning()) {
			valueAnimator.cancel();

		}

		// The arc's start makes one full revolution, -90 to 270, each second, repeating until
		// cancelled.
		valueAnimator = ValueAnimator.ofFloat(-90, 270);
		valueAnimator.setDuration(1000);
		valueAnimator.setInterpolator(new AccelerateInterpolator(.5f));
		valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		value = 0;

		if (max <= 0) {
			max = 100;
		}

		// The spinning arc grows to a fifth of max. For max 100, value rises to 20, a 72-degree
		// arc, over the first half of the first cycle, because the fraction is doubled and capped
		// at 1; after that, value equals thumbSize and stops changing.
		final float thumbSize = max/5;

		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				startAngle = (Float)anim.getAnimatedValue();
				if (value < thumbSize) {
					value = thumbSize*Math.min(1, anim.getAnimatedFraction()*2);
	
				}
				postInvalidate();

			}
		});
		valueAnimator.start();

	}

	public void stopIndeterminateImmediate(float stopIndeterminateValue, float endAngle) {
		// Cancels the spin and jumps straight to the final angle and value; unlike
		// stopIndeterminate, it applies even when nothing is running.
		if (valueAnimator != null && valueAnimator.isRunning()) {
			valueAnimator.cancel();

		}
		startAngle = endAngle;
		value = stopIndeterminateValue;
		postInvalidate();
	}
	public void stopIndeterminate(final float stopIndeterminateValue, float endAngle) {
		
		// Only a running animation is replaced; if none is running, this call changes nothing.
		if (valueAnimator != null && valueAnimator.isRunning()) {
			valueAnimator.cancel();

			// Adding 360 keeps the arc moving forward while it settles, and value moves linearly
			// from its current amount to the target as the angle eases in.
			valueAnimator = ValueAnimator.ofFloat(startAngle, endAngle + 360);
			valueAnimator.setDuration(500);
			valueAnimator.setInterpolator(new DecelerateInterpolator(.5f));
			valueAnimator.setRepeatCount(0);

			final float startValue = value;
			valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator anim) {
					startAngle = (Float)anim.getAnimatedValue();
					float fraction = anim.getAnimatedFraction();
					value = (startValue + (stopIndeterminateValue-startValue) * fraction);
					postInvalidate();
				}
			});
			valueAnimator.start();
		}

	}

	public void stopIndeterminate(final float stopIndeterminateValue) {
		// Ends half a turn ahead: from startAngle 100 the end angle is -80, so the animation runs
		// from 100 to 280.
		stopIndeterminate(stopIndeterminateValue, startAngle - 180);
	}

	public void setValueAnimated(final float value, int duration) {

		if (valueAnimator != null && valueAnimator.isRunning()) {
			valueAnimator.cancel();

		}
		// Starts from the current value, so a call made mid-animation continues from where the
		// ring is.
		valueAnimator = ValueAnimator.ofFloat(this.value, value);
		valueAnimator.setDuration(duration);

		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				DonutView.this.value = (Float)animation.getAnimatedValue();
				DonutView.this.invalidate();
			}
		});
		valueAnimator.start();

	}

	public float getMax() {
		return max;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public float getTickness() {
		return tickness;
	}

	public float getValue() {
		return value;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}

	public void setTickness(float tickness) {
		// Reconverts the thickness and updates both paints; the new width shows on the next
		// redraw.
		this.tickness = tickness;
		ticknessPx = Utils.dpToPx(tickness, context.getResources());
		undonePaint.setStrokeWidth(ticknessPx);
		donePaint.setStrokeWidth(ticknessPx);
	}

	public void setDoneColor(int doneColor) {
		this.doneColor = doneColor;
		donePaint.setColor(doneColor);
	}

	public Paint getUndonePaint() {
		return undonePaint;
	}

	public void setUndoneColor(int undoneColor) {
		this.undoneColor = undoneColor;
		undonePaint.setColor(undoneColor);
	}

	public int getDoneColor() {
		return doneColor;
	}

	public int getUndoneColor() {
		return undoneColor;
	}

	public Paint getDonePaint() {
		return donePaint;
	}
}

/*
 * Draws a vertical cylinder gauge whose fill height is proportional to a value against maxValue,
 * with two coloured arcs marking the level1 and level2 thresholds. onMeasure sets the height from
 * the content width through aspectRatio. onSizeChanged calls setupDraw, which computes the bar
 * width, bar height and oval height and then configures the paints. onDraw converts values to y
 * positions inside the bar using that geometry. When frozenValue is positive, baseColor fills up
 * to the frozen level and fillColor fills from there up to value. The setters neither invalidate
 * nor recompute geometry, so the caller must request a redraw. Changes to aspectRatio, ovalRatio
 * or borderSizeDp take effect only after the next size change.
 */
package com.tordefen.mobile.drivingbehaviourmodule.barilotto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Barilotto extends View {
	private float vH, vW;
	private int baseColor = 0xff6399d1;
	private int fillColor = 0xff365a7f;
	private int level1Color = 0xffeacf00;
	private int level2Color = 0xffabbd00;
	private int fillBorderColor = 0xffffffff;
	private int borderColor = 0xffd1d1d1;
	/**
	 * Full scale of the gauge. Both setValue and setFrozenValue clamp their input to this, and
	 * every y position is a fraction of it.
	 */
	private float maxValue = 1000;
	private float level1Value = 500;
	private float level2Value = 750;
	private int borderSizeDp = 5;

	private float value = 0;
	private float frozenValue = 0;

	private float aspectRatio = 0.84f;
	private float density = 0;
	/**
	 * The bar width divided by this gives the height of the elliptical top and bottom caps.
	 */
	private float ovalRatio = 4.8f;
	private float ovalsHeight = 0;
	private float barH;
	private float barW;
	private float offsetX;

	Paint borderPaint = new Paint();
	Paint basePaint = new Paint();
	/**
	 * Half the border stroke in pixels. The bar is inset by it on each side so that strokes are
	 * not clipped.
	 */
	float halfStroke;
	private float offsetY;

	public Barilotto(Context context) {
		super(context);
	}

	public Barilotto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Barilotto(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int l, int t) {
		super.onSizeChanged(w, h, l, t);
		setupDraw(w, h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int ww = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int ww1 = resolveSizeAndState(ww, widthMeasureSpec, 1);
		// height follows the content width through the aspect ratio
		int wh = (int) ((ww1 - getPaddingLeft() - getPaddingRight()) / aspectRatio) + getPaddingBottom() + getPaddingTop();
		int wh1 = resolveSizeAndState(wh, heightMeasureSpec, 0);
		setMeasuredDimension(ww1, wh1);
	}

	private void setupDraw(int w, int h) {
		// density must be set before dpToPx is used here and in setupPaints, because dpToPx
		// multiplies by it.
		density = getResources().getDisplayMetrics().density;
		halfStroke = dpToPx(borderSizeDp / 2f);
		vW = w - getPaddingLeft() - getPaddingRight();
		vH = h - getPaddingTop() - getPaddingBottom();

		// When the view is wider than aspectRatio, height is the limit and the bar width comes
		// from the height. Otherwise width is the limit. For example, 168x300 at density 1 gives
		// halfStroke 3, barW 162, ovalsHeight 33.75 and barH 162 / 0.84 - 33.75 - 6, about 153.
		if ((vW / vH) > aspectRatio) {
			barW = (vH * aspectRatio) - halfStroke * 2;
			ovalsHeight = barW / ovalRatio;
			barH = vH - ovalsHeight - halfStroke * 2;
		} else {
			barW = vW - halfStroke * 2;
			barH = (barW / aspectRatio) - (ovalsHeight = (barW / ovalRatio)) - halfStroke * 2;
		}
		offsetX = getPaddingLeft();
		offsetY = getPaddingTop();
		Log.d("Barilotto", "vW:" + vW + ", vH:" + vH + ", bar:" + barW + "x" + barH + ", offset:" + offsetX + "," + offsetY + ", ovalsHeight:" + ovalsHeight);

		setupPaints();
	}

	private void setupPaints() {
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		// The stroke width is fixed here from borderSizeDp, while colours are reassigned on every
		// draw. A later setBorderSizeDp therefore applies only after setupDraw runs again.
		borderPaint.setStrokeWidth(dpToPx(borderSizeDp));
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setStyle(Paint.Style.STROKE);

		basePaint.setAntiAlias(true);
		basePaint.setColor(baseColor);
		basePaint.setStrokeWidth(dpToPx(borderSizeDp));
		basePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public void setFrozenValue(float value) {
		// Clamps only from above. A value of zero or below means no frozen segment is drawn.
		frozenValue = Math.min(value, maxValue);
	}

	public void setValue(float value) {
		this.value = Math.min(value, maxValue);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);

		float halfOvalsHeight = ovalsHeight/2;
		// Right-aligns the bar while ignoring the right padding, and shifts down by half an oval
		// plus half a stroke so the top cap fits. After this, y 0 is the bar top and barH is the
		// bar bottom.
		canvas.translate(getWidth() - barW - halfStroke, offsetY + halfOvalsHeight + halfStroke);

		float ybaseTop = 0, ybaseBottom = 0;
		boolean hasFrozen = false;
		if (frozenValue > 0) {
			hasFrozen = true;
			// Positions are measured down from the top. With barH 400 and maxValue 1000, a value
			// of 250 lands at y 300, which is 100 pixels above the bottom.
			ybaseTop = barH * (1 - (value / maxValue));
			ybaseBottom = barH * (1 - (frozenValue / maxValue));
		} else {
			ybaseBottom = barH * (1 - (value / maxValue));
			ybaseTop = ybaseBottom;
		}

		borderPaint.setColor(borderColor);

		RectF ratesOval = new RectF(0, -halfOvalsHeight, barW, halfOvalsHeight);
		canvas.drawLine(0, 0, 0, barH, borderPaint);
		canvas.drawLine(barW, 0, barW, barH, borderPaint);

		Path basePath = new Path();
		RectF baseBottomOval = new RectF(0, barH - halfOvalsHeight, barW, barH + halfOvalsHeight);
		// The bottom half of the bottom cap is traced, then up the left side, across the top half
		// of the cap at the fill level, and back down the right side. This forms a closed region
		// filled in baseColor.
		basePath.addArc(baseBottomOval, 0, 180);
		basePath.lineTo(0, ybaseBottom);
		RectF baseTopOvalBottom = new RectF(0, ybaseBottom - halfOvalsHeight, barW, ybaseBottom + halfOvalsHeight);
		basePath.arcTo(baseTopOvalBottom, 180, 180);
		basePath.lineTo(barW, barH);
		basePaint.setColor(baseColor);
		canvas.drawPath(basePath, basePaint);

		// With a positive value, the whole rim at the fill level is outlined. At zero, only its
		// front half is drawn, and the sides are redrawn over the base fill.
		if (value > 0) {
			borderPaint.setColor(fillBorderColor);
			RectF valueTopOval = new RectF(0, ybaseBottom - halfOvalsHeight, barW, ybaseBottom + halfOvalsHeight);
			canvas.drawOval(valueTopOval, borderPaint);
		}
		else {
			borderPaint.setColor(borderColor);
			RectF valueTopOval = new RectF(0, ybaseBottom - halfOvalsHeight, barW, ybaseBottom + halfOvalsHeight);
			canvas.drawArc(valueTopOval, 0, 180, false, borderPaint);
			canvas.drawLine(0, 0, 0, barH, borderPaint);
			canvas.drawLine(barW, 0, barW, barH, borderPaint);
		}
			
		if (hasFrozen) {
			Path frozenPath = new Path();
			RectF frozenTopOval = new RectF(0, ybaseBottom - halfOvalsHeight, barW, ybaseBottom + halfOvalsHeight);
			// This uses the same path shape as the base fill, running from the frozen level up to
			// the value level and filled in fillColor.
			frozenPath.addArc(frozenTopOval, 0, 180);
			frozenPath.lineTo(0, ybaseTop);
			RectF frozenBottomOval = new RectF(0, ybaseTop - halfOvalsHeight, barW, ybaseTop + halfOvalsHeight);
			frozenPath.arcTo(frozenBottomOval, 180, 180);
			frozenPath.lineTo(barW, ybaseBottom);
			basePaint.setColor(fillColor);
			canvas.drawPath(frozenPath, basePaint);

			borderPaint.setColor(fillBorderColor);
			canvas.drawArc(frozenTopOval, 0, 180, false, borderPaint);
			canvas.drawOval(frozenBottomOval, borderPaint);
			canvas.drawLine(0, ybaseBottom, 0, ybaseTop, borderPaint);
			canvas.drawLine(barW, ybaseBottom, barW, ybaseTop, borderPaint);
		}
		
		borderPaint.setColor(borderColor);
		// The top rim is drawn after the fill so that it sits above everything else.
		canvas.drawOval(ratesOval, borderPaint);

		borderPaint.setColor(level1Color);
		float yLevel1 = barH * (1 - (level1Value / maxValue));
		// The front half of a cap at each threshold height marks the level, using the same scaling
		// as the fill.
		canvas.drawArc(new RectF(0, yLevel1 - halfOvalsHeight, barW, yLevel1 + halfOvalsHeight), 0, 180, false, borderPaint);

		borderPaint.setColor(level2Color);
		float yLevel2 = barH * (1 - (level2Value / maxValue));
		canvas.drawArc(new RectF(0, yLevel2 - halfOvalsHeight, barW, yLevel2 + halfOvalsHeight), 0, 180, false, borderPaint);
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public float getBarHeight() {
		return barH;
	}

	private int dpToPx(double dp) {
		// Rounds half up; for example, 2.5 dp at density 1.5 gives (int) 4.25, which is 4.
		return (int) ((dp * density) + 0.5);
	}

	public int getBaseColor() {
		return baseColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getBorderSizeDp() {
		return borderSizeDp;
	}

	public int getFillBorderColor() {
		return fillBorderColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public float getFrozenValue() {
		return frozenValue;
	}

	public int getLevel1Color() {
		return level1Color;
	}

	public float getLevel1Value() {
		return level1Value;
	}

	public int getLevel2Color() {
		return level2Color;
	}

	public float getLevel2Value() {
		return level2Value;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getOvalRatio() {
		return ovalRatio;
	}

	public float getOvalsHeight() {
		return ovalsHeight;
	}

	public float getValue() {
		return value;
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderSizeDp(int borderSizeDp) {
		this.borderSizeDp = borderSizeDp;
	}

	public void setFillBorderColor(int fillBorderColor) {
		this.fillBorderColor = fillBorderColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setLevel1Color(int level1Color) {
		this.level1Color = level1Color;
	}

	public void setLevel1Value(float level1Value) {
		this.level1Value = level1Value;
	}

	public void setLevel2Color(int level2Color) {
		this.level2Color = level2Color;
	}

	public void setLevel2Value(float level2Value) {
		this.level2Value = level2Value;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setOvalRatio(float ovalRatio) {
		this.ovalRatio = ovalRatio;
	}

}

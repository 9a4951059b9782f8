/*
 * Draws a horizontal row of circles, filling the first score of them with doneColor and the rest
 * with defaultColor. Each setter stores its value and asks for a redraw. setMaxScore and
 * setDotSize also request a layout, because they change the measured width, and onMeasure and
 * onDraw must use the same spacing.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of maxScore round dots, the first score of them in the done colour and the rest in the
 * default colour. Dots are dotSize px wide with half a dot of space between them.
 */
public class DotsView extends View {

    /**
     * Created once and recoloured for each dot in onDraw, so drawing allocates no paint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int maxScore = 5;
    private int score = 0;
    private int doneColor = Color.DKGRAY;
    private int defaultColor = Color.LTGRAY;
    private int dotSize = 12;

    public DotsView(Context context) {
        super(context);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
        requestLayout();
        invalidate();
    }

    /**
     * The score does not change the size, so only a redraw is asked for. A score above maxScore
     * fills every dot, and zero or less fills none.
     */
    public void setScore(int score) {
        this.score = score;
        invalidate();
    }

    public void setDoneColor(int doneColor) {
        this.doneColor = doneColor;
        invalidate();
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
        requestLayout();
        invalidate();
    }

    public int getScore() {
        return score;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the dots plus half-dot gaps. For example, maxScore 5 and dotSize 12 give
        // 5*12 + (4*12)/2 = 84 px. With maxScore 0 the sum is -6, which is clamped to 0.
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, maxScore * dotSize + (maxScore - 1) * dotSize / 2);
        int height = getPaddingTop() + getPaddingBottom() + dotSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotSize / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < maxScore; i++) {
            paint.setColor(i < score ? doneColor : defaultColor);
            // Dot i is centred at paddingLeft + radius + i*1.5*dotSize. With dotSize 12, the last
            // of 5 dots sits at 6 + 72 = 78, so its right edge reaches the measured 84.
            canvas.drawCircle(getPaddingLeft() + radius + i * dotSize * 1.5f, cy, radius, paint);
        }
    }
}

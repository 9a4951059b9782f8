package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a single line of text, mostly one glyph of the app icon font, so that it
 * can be shown in an ImageView, a menu or rendered into a bitmap. Its intrinsic size is the size
 * of the text; the text is drawn from the top of the bounds, centred horizontally.
 */
public class TextDrawable extends Drawable {

    /** Text size used until setTextSize is called, in sp. */
    private static final float DEFAULT_TEXT_SIZE_SP = 15f;

    private final Resources resources;
    private final TextPaint paint;
    private CharSequence text = "";
    private ColorStateList textColor = ColorStateList.valueOf(Color.BLACK);
    private int alpha = 255;

    public TextDrawable(Context context) {
        resources = context.getResources();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = resources.getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP, resources.getDisplayMetrics()));
        updateTextColor(getState());
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * A null text draws nothing.
     */
    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    /**
     * Size in scaled pixels (sp), like TextView.setTextSize(float).
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Size in the given TypedValue unit, e.g. TypedValue.COMPLEX_UNIT_DIP.
     */
    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    /**
     * The colour follows the drawable's state, e.g. a disabled colour when the view is disabled.
     */
    public void setTextColor(ColorStateList colors) {
        textColor = colors;
        updateTextColor(getState());
        invalidateSelf();
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    /**
     * Sets the paint colour for the given state; returns true when it changed.
     */
    private boolean updateTextColor(int[] state) {
        int color = textColor.getColorForState(state, textColor.getDefaultColor());
        int oldColor = paint.getColor();
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        return paint.getColor() != oldColor;
    }

    @Override
    public boolean isStateful() {
        return textColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return updateTextColor(state);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    @Override
    public void draw(Canvas canvas) {
        if (text.length() == 0)
            return;
        Rect bounds = getBounds();
        // The top of the text box is at the top of the bounds, so bounds taller than the text
        // leave the extra space below it.
        float baseline = bounds.top - paint.getFontMetricsInt().ascent;
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        updateTextColor(getState());
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * The arrow icon is drawn by DrawerArrowDrawable first, and the badge is painted over it, sized
 * from the icon's current bounds. setText stores the text and redraws only when the text changes.
 * draw leaves the badge out while the text is null or empty, so clearing the text removes it.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorRes;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;

/**
 * The drawer toggle's hamburger icon with a small badge in its top right corner holding a short
 * text ("new" or the read-later count).
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    // Badge height as a part of the icon's height
    private static final float BADGE_HEIGHT = 0.5f;

    private final Paint backgroundPaint;
    private final Paint borderPaint;
    private final Paint textPaint;
    private String text;

    public BadgeDrawerArrowDrawable(Context context, @ColorRes int backgroundColor,
                                    @ColorRes int borderColor, @ColorRes int textColor) {
        super(context);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(context, backgroundColor));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        // One pixel per density unit gives a 1dp border at any screen density.
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(ContextCompat.getColor(context, borderColor));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, textColor));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setText(String text) {
        // The comparison handles null, so setting the same text again, or null twice, does not
        // cause a redraw.
        if (text == null ? this.text != null : !text.equals(this.text)) {
            this.text = text;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // Example: bounds 48 px high give a badge 24 px high and text 16.8 px tall. A glyph 10 px
        // wide gives a width of max(24, 22) = 24, a circle, while text 30 px wide gives 42, a
        // pill.
        float height = bounds.height() * BADGE_HEIGHT;
        textPaint.setTextSize(height * 0.7f);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // A round badge for one character, a pill for longer texts
        float width = Math.max(height, textBounds.width() + height * 0.5f);
        // The badge hangs from the top right corner of the bounds, and a radius of height / 2
        // rounds its ends into half circles.
        RectF badge = new RectF(bounds.right - width, bounds.top, bounds.right, bounds.top + height);
        canvas.drawRoundRect(badge, height / 2, height / 2, backgroundPaint);
        canvas.drawRoundRect(badge, height / 2, height / 2, borderPaint);
        // Adding half the text's height to the badge centre sets the baseline so the glyphs sit
        // roughly centred vertically.
        canvas.drawText(text, badge.centerX(), badge.centerY() + textBounds.height() / 2f, textPaint);
    }
}

/*
 * Measures the view normally, then tries sizes from the one set at construction downward, one
 * pixel at a time, until the text fits the inner width. It never goes below 8 px. Each measure
 * starts again from that maximum, so a shorter text can grow back.
 */
package net.myoji_yurai.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

// A single-line TextView that shrinks its text size until the text fits its width.
public class FontFitTextView extends TextView {

    /**
     * Lower limit in pixels. Text still too wide at this size is left overflowing.
     */
    private static final float MIN_TEXT_SIZE = 8f;

    private final float maxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the layout attributes becomes the ceiling for every later fit.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width available to the text, without padding and compound drawables.
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        float oldSize = getTextSize();
        String text = getText().toString();
        float size = maxTextSize;
        getPaint().setTextSize(size);
        // Example: at the 40 px maximum the text measures 240 px and the width is 200; the size
        // drops through 39, 38 and so on until the measured text is at most 200 px.
        while (size > MIN_TEXT_SIZE && getPaint().measureText(text) > width) {
            size--;
            getPaint().setTextSize(size);
        }
        // Resets the paint to the current size, so the comparison and setTextSize below start from
        // the view's real state.
        getPaint().setTextSize(oldSize);
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Measures again, because the new text size can change the height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * Draws the image first, then, when text is set, a red circular badge with white centred text over
 * the top-right corner; setText stores the text, also uses it as the content description, and
 * forces a redraw.
 */
package com.obmerix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon with a text badge (such as a count) drawn in its top right corner; a null text shows none.
 */
public class TabImageView extends ImageView {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String _text;

    public TabImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        _text = text;
        setContentDescription(text);
        invalidate();
    }

    public String getText() {
        return _text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_text != null) {
            // The badge diameter is half the view's height. For a view 48 high: a 24-wide circle
            // centred 12 in from the right and top edges, 16.8 text size, baseline at 18.
            float size = getHeight() / 2f;
            _paint.setColor(0xFFD32F2F);
            canvas.drawCircle(getWidth() - size / 2, size / 2, size / 2, _paint);
            _paint.setColor(0xFFFFFFFF);
            _paint.setTextSize(size * 0.7f);
            _paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(_text, getWidth() - size / 2, size * 0.75f, _paint);
        }
    }
}

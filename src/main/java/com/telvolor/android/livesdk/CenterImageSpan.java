package com.telvolor.android.livesdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

/**
 * An ImageSpan that draws its drawable centred on the line instead of on the baseline.
 */
class CenterImageSpan extends ImageSpan {

    CenterImageSpan(Drawable d) {
        super(d);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        canvas.translate(x, top + (bottom - top - d.getBounds().height()) / 2);
        d.draw(canvas);
        canvas.restore();
    }
}

// Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (the library is not served by any
// registry); written from the app's callers: a navigation icon that shows a burger, an arrow or an
// X and animates between them.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {
    public enum IconState { BURGER, ARROW, X }

    public enum Stroke {
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    /** Three lines per state, each x1, y1, x2, y2 in a 24 x 24 box. */
    private static final float[][] LINES = {
            {4, 6, 20, 6, 4, 12, 20, 12, 4, 18, 20, 18},      // BURGER
            {4, 12, 11, 5, 4, 12, 20, 12, 4, 12, 11, 19},     // ARROW, pointing left
            {5, 5, 19, 19, 12, 12, 12, 12, 5, 19, 19, 5},     // X, the middle line shrunk away
    };
    private static final int SIZE_DP = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private IconState fromState = IconState.BURGER;
    private IconState toState = IconState.BURGER;
    private float progress = 1; // 0 = fromState, 1 = toState
    private ValueAnimator animator;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke.dp * density);
    }

    /** Animates from the state shown now to the given one. drawTouch (a touch ripple) is not drawn. */
    public void animateIconState(IconState state, boolean drawTouch) {
        if (animator != null) animator.cancel();
        fromState = progress < 0.5f ? fromState : toState;
        toState = state;
        progress = 0;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float scale = Math.min(b.width(), b.height()) / (float) SIZE_DP;
        float left = b.exactCenterX() - SIZE_DP * scale / 2, top = b.exactCenterY() - SIZE_DP * scale / 2;
        float[] from = LINES[fromState.ordinal()], to = LINES[toState.ordinal()];
        float[] p = new float[4];
        for (int line = 0; line < 3; line++) {
            for (int k = 0; k < 4; k++) {
                int i = line * 4 + k;
                float v = from[i] + (to[i] - from[i]) * progress;
                p[k] = (k % 2 == 0 ? left : top) + v * scale;
            }
            if (p[0] != p[2] || p[1] != p[3]) canvas.drawLine(p[0], p[1], p[2], p[3], paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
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

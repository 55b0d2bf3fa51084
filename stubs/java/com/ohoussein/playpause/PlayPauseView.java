// Stand-in for the PlayPauseView library: a clickable round button (inflatable from XML) that draws
// a play sign or a pause sign, morphing from one to the other when asked to animate.
package com.ohoussein.playpause;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {

    private static final int DEFAULT_SIZE_DP = 48;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean isPlay = true;
    // 0 draws the play sign, 1 the pause sign, and values between a mix of the two.
    private float progress = 0;
    private ValueAnimator animator;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        circlePaint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        signPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    /** Shows the play sign when isPlay is true, else the pause sign. */
    public void change(boolean isPlay, boolean animate) {
        this.isPlay = isPlay;
        if (animator != null)
            animator.cancel();
        float target = isPlay ? 0 : 1;
        if (animate) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    public void toggle(boolean animate) {
        change(!isPlay, animate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        float r = Math.min(w, h) / 2;
        canvas.drawCircle(cx, cy, r, circlePaint);

        // The sign fills a square half the circle's width. The play triangle is split at its
        // middle into two pieces that each turn into one bar of the pause sign.
        float s = r / 2;
        float left = cx - s, top = cy - s, right = cx + s, bottom = cy + s;
        float bar = s * 0.7f;
        drawPiece(canvas,
                left, top, left, top,
                cx, cy - s / 2, left + bar, top,
                cx, cy + s / 2, left + bar, bottom,
                left, bottom, left, bottom);
        drawPiece(canvas,
                cx, cy - s / 2, right - bar, top,
                right, cy, right, top,
                right, cy, right, bottom,
                cx, cy + s / 2, right - bar, bottom);
    }

    // Fills the four-cornered shape between its play form and its pause form: each corner is
    // given as its play x, y and then its pause x, y.
    private void drawPiece(Canvas canvas, float... corners) {
        path.reset();
        for (int i = 0; i < corners.length; i += 4) {
            float x = corners[i] + (corners[i + 2] - corners[i]) * progress;
            float y = corners[i + 1] + (corners[i + 3] - corners[i + 1]) * progress;
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, signPaint);
    }
}

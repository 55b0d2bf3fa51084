/*
 * Draws feedback circles in the accent colour where up to two fingers touch the mouse pad.
 * updatePos1 and updatePos2 set a position and trigger a redraw, and -1 for either coordinate
 * hides that circle. The radius is 10.4% of the display width, so a display 1080 pixels wide gives
 * about 112 pixels.
 */
package com.renbeno.lazymouse2.Tools.Mouse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.renbeno.lazymouse2.R;

public class TouchView extends View {
    /**
     * Each coordinate starts at -1, so no circle shows until the first touch.
     */
    private float x1 = -1;
    private float y1 = -1;
    private float x2 = -1;
    private float y2 = -1;
    /**
     * Set by MouseFragment on every touch and applied to the canvas before each circle is drawn.
     */
    Matrix matrix ;

    public TouchView(Context context) {
        super(context);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TouchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setMatrix(Matrix matrix){
        this.matrix = matrix;
    }
    public void updatePos1(float x , float y){
        x1 = x;
        y1 = y;
        invalidate();
    }
    public void updatePos2(float x , float y){
        x2 = x;
        y2 = y;
        invalidate();
    }

    private Point getScreenSize(Context cx) {
        WindowManager wm = (WindowManager)
                cx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The display size is looked up on every draw, and only its width is used, for the radius.
        Point size = getScreenSize(getContext());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            paint.setColor(getResources().getColor(R.color.colorAccent));
        else
            paint.setColor(getResources().getColor(R.color.colorAccent,null));

        // Each circle is drawn between save and restore, so the matrix applies only to that circle
        // and is not left on the canvas.
        if(x1 != -1 && y1 != -1) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawCircle(x1, y1,
                    (float)size.x / 1000f * 104f
                    , paint);
            canvas.restore();
        }

        if(x2 != -1 && y2 != -1) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawCircle(x2, y2,
                    (float)size.x / 1000f * 104f
                    , paint);
            canvas.restore();
        }
    }
}

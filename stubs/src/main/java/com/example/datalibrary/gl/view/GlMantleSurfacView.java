/*
 * Stand-in for the face data library's preview mantle: draws the guide circle the face must sit
 * in, centred in the view with a radius of 40% of its smaller side.
 */
package com.example.datalibrary.gl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GlMantleSurfacView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleX;
    private float circleY;
    private float circleRadius;

    public GlMantleSurfacView(Context context) {
        this(context, null);
    }

    public GlMantleSurfacView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circleX = w / 2f;
        circleY = h / 2f;
        circleRadius = Math.min(w, h) * 0.4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(circleX, circleY, circleRadius, paint);
    }

    public float getCircleX() {
        return circleX;
    }

    public float getCircleY() {
        return circleY;
    }

    public float getCircleRadius() {
        return circleRadius;
    }
}

// Stand-in for com.theartofdev.edmodo.cropper.CropImageView of the Android Image Cropper library:
// shows the image being cropped with the crop window over it (the area outside shaded) and, as the
// Guidelines setting asks, rule-of-thirds lines inside the window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** When the lines inside the crop window are drawn. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private Guidelines guidelines = Guidelines.ON_TOUCH;
    /** The crop window, in image pixels. */
    private final Rect cropRect = new Rect();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private boolean touching;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xAAFFFFFF);
        linePaint.setStrokeWidth(density);
        shadePaint.setColor(0x99000000);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public Guidelines getGuidelines() {
        return guidelines;
    }

    void setCropRect(Rect rect) {
        cropRect.set(rect);
        invalidate();
    }

    /**
     * In this stub a touch only decides whether ON_TOUCH guidelines show and never moves or
     * resizes the crop window, unlike the library, where dragging the window or its edges changes
     * the crop area.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null || cropRect.isEmpty()) {
            return;
        }
        RectF window = new RectF(cropRect);
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        matrix.mapRect(window);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, window.top, shadePaint);
        canvas.drawRect(0, window.bottom, width, height, shadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, width, window.bottom, shadePaint);
        canvas.drawRect(window, framePaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, linePaint);
                canvas.drawLine(window.left, y, window.right, y, linePaint);
            }
        }
    }
}

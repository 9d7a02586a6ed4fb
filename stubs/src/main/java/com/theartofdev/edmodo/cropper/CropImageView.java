// A stand-in for Android-Image-Cropper's view (com.theartofdev.edmodo.cropper.CropImageView), which
// Maven Central does not serve. Only the members this app calls. It shows the bitmap with the crop
// window outlined and crops to that window; the window is set in code, not dragged by touch.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    private int aspectRatioX;
    private int aspectRatioY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        setCropRect(null);
    }

    /** The crop window in bitmap pixels; null selects the whole bitmap. */
    public void setCropRect(Rect rect) {
        if (bitmap == null) {
            cropRect.setEmpty();
        } else {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (rect != null && !cropRect.intersect(rect)) {
                cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            applyAspectRatio();
        }
        invalidate();
    }

    public Rect getCropRect() {
        return bitmap == null ? null : new Rect(cropRect);
    }

    /**
     * Keeps the window at x:y, the largest such window around the bitmap's centre; a ratio that is
     * not positive is ignored.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            return;
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            applyAspectRatio();
        }
        invalidate();
    }

    public void clearAspectRatio() {
        aspectRatioX = 0;
        aspectRatioY = 0;
    }

    /** The bitmap cut to the crop window. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    private void applyAspectRatio() {
        if (aspectRatioX <= 0 || aspectRatioY <= 0 || cropRect.isEmpty()) {
            return;
        }
        int width = cropRect.width();
        int height = (int) ((long) width * aspectRatioY / aspectRatioX);
        if (height > cropRect.height()) {
            height = cropRect.height();
            width = (int) ((long) height * aspectRatioX / aspectRatioY);
        }
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        int left = cropRect.centerX() - width / 2;
        int top = cropRect.centerY() - height / 2;
        cropRect.set(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        RectF frame = new RectF(cropRect);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }
}

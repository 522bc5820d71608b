package com.ixtavan.aqtask.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to sign on with a finger. The strokes go into a bitmap the size of the view, on a white
 * background. While a finger is down the parents (pager, scroll view) may not take the touch over.
 */
public class SignatureViewSc extends View {

    private final Paint paint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean empty = true;
    private float lastX, lastY;

    public SignatureViewSc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a stored signature so it can be kept or extended. Before the view has a size the bitmap
     * is only kept; it is copied into the drawing bitmap once the size is known.
     */
    public void setBitmap(Bitmap bitmap) {
        empty = false;
        if (getWidth() > 0 && getHeight() > 0) {
            create(getWidth(), getHeight(), bitmap);
        } else {
            this.bitmap = bitmap;
            bitmapCanvas = null;
        }
        invalidate();
    }

    public void clearCanvas() {
        empty = true;
        if (bitmapCanvas != null) {
            bitmap.eraseColor(Color.WHITE);
        } else {
            bitmap = null;
        }
        invalidate();
    }

    /**
     * True when nothing was drawn and nothing was loaded since the last clear.
     */
    public boolean isBitmapEmpty() {
        return empty;
    }

    public Bitmap getSignatureBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Makes a new white drawing bitmap of the given size, with the old content at the top left.
     */
    private void create(int w, int h, Bitmap content) {
        Bitmap created = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        created.eraseColor(Color.WHITE);
        bitmapCanvas = new Canvas(created);
        if (content != null) {
            bitmapCanvas.drawBitmap(content, 0, 0, null);
        }
        bitmap = created;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            create(w, h, bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmapCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                bitmapCanvas.drawPoint(x, y, paint);
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float hx = event.getHistoricalX(i);
                    float hy = event.getHistoricalY(i);
                    bitmapCanvas.drawLine(lastX, lastY, hx, hy, paint);
                    lastX = hx;
                    lastY = hy;
                }
                bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}

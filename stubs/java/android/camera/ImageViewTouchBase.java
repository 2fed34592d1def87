// Stand-in for the ImageViewTouchBase view of the camera app's crop screen that the app names in
// android.camera (no registry serves it); written from the app's callers: it shows the bitmap fitted
// into the view, draws the crop highlights over it and lets the user move and resize them.
package android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageViewTouchBase extends ImageView {
    final ArrayList<HighlightView> highlightViews = new ArrayList<>();
    /** Maps bitmap pixels to view pixels. */
    final Matrix baseMatrix = new Matrix();
    private Bitmap bitmap;
    private HighlightView motionHighlight;
    private int motionEdge;
    private float lastX, lastY;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the bitmap fitted into the view. The view has no zoom, so there is no other state to reset. */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        fitBase();
    }

    private void fitBase() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        setImageMatrix(baseMatrix);
        invalidate();
    }

    float scale() {
        float[] values = new float[9];
        baseMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) fitBase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) hv.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                motionHighlight = null;
                for (HighlightView hv : highlightViews) {
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != HighlightView.NONE) {
                        motionHighlight = hv;
                        motionEdge = edge;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}

// Stand-in for the HighlightView crop box of the camera app's crop screen that the app names in
// android.camera (no registry serves it); written from the app's callers: a crop rectangle (or
// circle) in bitmap pixels, kept inside the image, drawn over the dimmed rest of the image.
package android.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class HighlightView {
    static final int NONE = 0, LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;

    /** The image's bounds in bitmap pixels; the crop box stays inside them. */
    public RectF mImageRect;
    /** The crop box in bitmap pixels. */
    final RectF cropRect;
    private final ImageViewTouchBase view;
    private final boolean circle;
    private final float density;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HighlightView(ImageViewTouchBase view, RectF imageRect, RectF cropRect, boolean circle) {
        this.view = view;
        this.mImageRect = imageRect;
        this.cropRect = cropRect;
        this.circle = circle;
        density = view.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
    }

    /** Moves the box by dx, dy bitmap pixels and keeps it inside the image, shrinking it if it is larger. */
    public void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        float width = Math.min(cropRect.width(), mImageRect.width());
        float height = Math.min(cropRect.height(), mImageRect.height());
        if (circle) width = height = Math.min(width, height);
        cropRect.right = cropRect.left + width;
        cropRect.bottom = cropRect.top + height;
        cropRect.offset(Math.max(0, mImageRect.left - cropRect.left) + Math.min(0, mImageRect.right - cropRect.right),
                Math.max(0, mImageRect.top - cropRect.top) + Math.min(0, mImageRect.bottom - cropRect.bottom));
    }

    RectF screenRect() {
        RectF r = new RectF();
        view.baseMatrix.mapRect(r, cropRect);
        return r;
    }

    /** Which edges (or MOVE for the inside) a touch at view point x, y grabs. */
    int getHit(float x, float y) {
        RectF r = screenRect();
        float slop = 24 * density;
        if (x < r.left - slop || x > r.right + slop || y < r.top - slop || y > r.bottom + slop) return NONE;
        int edges = NONE;
        if (Math.abs(x - r.left) < slop) edges |= LEFT;
        else if (Math.abs(x - r.right) < slop) edges |= RIGHT;
        if (Math.abs(y - r.top) < slop) edges |= TOP;
        else if (Math.abs(y - r.bottom) < slop) edges |= BOTTOM;
        if (edges == NONE && r.contains(x, y)) edges = MOVE;
        return edges;
    }

    /** Moves or resizes the box by a drag of dx, dy view pixels on the given edges. */
    void handleMotion(int edges, float dx, float dy) {
        float scale = view.scale();
        dx /= scale;
        dy /= scale;
        if (edges == MOVE) {
            moveBy(dx, dy);
            return;
        }
        float min = Math.min(32 * density / scale, Math.min(mImageRect.width(), mImageRect.height()));
        float l = cropRect.left, t = cropRect.top, r = cropRect.right, b = cropRect.bottom;
        if ((edges & LEFT) != 0) l = Math.max(mImageRect.left, Math.min(l + dx, r - min));
        if ((edges & RIGHT) != 0) r = Math.min(mImageRect.right, Math.max(r + dx, l + min));
        if ((edges & TOP) != 0) t = Math.max(mImageRect.top, Math.min(t + dy, b - min));
        if ((edges & BOTTOM) != 0) b = Math.min(mImageRect.bottom, Math.max(b + dy, t + min));
        if (circle) {
            // a circle stays square: the side follows the dragged edge, the opposite edges stay put
            boolean horizontal = (edges & (LEFT | RIGHT)) != 0, vertical = (edges & (TOP | BOTTOM)) != 0;
            float side = horizontal && vertical ? Math.max(r - l, b - t) : horizontal ? r - l : b - t;
            if ((edges & LEFT) != 0) l = r - side; else if ((edges & RIGHT) != 0) r = l + side;
            else { l = cropRect.centerX() - side / 2; r = l + side; }
            if ((edges & TOP) != 0) t = b - side; else if ((edges & BOTTOM) != 0) b = t + side;
            else { t = cropRect.centerY() - side / 2; b = t + side; }
        }
        cropRect.set(l, t, r, b);
        moveBy(0, 0);
    }

    void draw(Canvas canvas) {
        RectF r = screenRect();
        Path box = new Path();
        if (circle) box.addOval(r, Path.Direction.CW); else box.addRect(r, Path.Direction.CW);
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, view.getWidth(), view.getHeight(), Path.Direction.CW);
        dim.addPath(box);
        canvas.drawPath(dim, dimPaint);
        canvas.drawPath(box, outlinePaint);
    }
}

// Stand-in for the CropImage screen of the camera app that the app names in android.camera (no
// registry serves it); written from the app's callers (CropImageActivity, its starters): it shows the
// image of the intent's data URI with a crop box and saves the cropped part as a JPEG to the
// MediaStore.EXTRA_OUTPUT URI. Extras: "circleCrop" (a round, square box), "preRotate" (degrees).
package android.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CropImage extends AppCompatActivity {
    private static final int MAX_SIDE = 2048;

    protected ImageViewTouchBase mImageView;
    protected Bitmap mBitmap;

    /** Finishes at once (RESULT_CANCELED) when the image can't be read. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mBitmap = loadBitmap(intent.getData());
        int preRotate = intent.getIntExtra("preRotate", 0);
        if (mBitmap != null && preRotate % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(preRotate);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
        }
        if (mBitmap == null) {
            finish();
            return;
        }
        mImageView = new ImageViewTouchBase(this);
        setContentView(mImageView);
        mImageView.setImageBitmapResetBase(mBitmap, true);
        boolean circle = intent.getBooleanExtra("circleCrop", false);
        int w = mBitmap.getWidth(), h = mBitmap.getHeight();
        float cw = w * 0.8f, ch = h * 0.8f;
        if (circle) cw = ch = Math.min(cw, ch);
        RectF crop = new RectF((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        mImageView.highlightViews.add(new HighlightView(mImageView, new RectF(0, 0, w, h), crop, circle));
    }

    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.w("CropImage", "cannot read " + uri, e);
            return null;
        }
    }

    protected ArrayList<HighlightView> getHighlightViews() {
        return mImageView.highlightViews;
    }

    /** Writes the part of mBitmap inside the crop box to the output URI, sets RESULT_OK and finishes. */
    protected void onSaveClicked() {
        if (mBitmap == null || getHighlightViews().isEmpty()) return;
        Rect r = new Rect();
        getHighlightViews().get(0).cropRect.round(r);
        if (!r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) return;
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException | SecurityException e) {
            Log.w("CropImage", "cannot write " + output, e);
        }
        finish();
    }
}

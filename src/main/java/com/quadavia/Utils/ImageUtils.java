/*
 * Bitmap helpers for reading image size, decoding, rotating, cropping to a square, scaling,
 * rounding corners and saving as JPEG, plus an image-loader target that chains several of them.
 * When makeRound is set, MyImageViewAware crops the bitmap to a square, shrinks it to the view's
 * layout size and masks it to a circle, recycling each intermediate bitmap as it is replaced. It
 * then hands the result to the loader's own display code and to an optional onShowImage callback.
 * Most helpers report failures through CmnUtils.handleException instead of throwing.
 */
package com.quadavia.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.quadavia.WishExploreApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import rx.functions.Action2;

public class ImageUtils {

    /**
     * Only the header is read, so no pixel memory is allocated; if the file cannot be decoded,
     * BitmapFactory leaves -1 in outWidth and outHeight and the returned size carries those
     * values.
     */
    public static ImageSize getSize(String filename)
    {
        ImageSize ret=null;
        BitmapFactory.Options options= new BitmapFactory.Options();
        // only read the image dimensions, no pixel data
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename,options);
        ret = new ImageSize(options.outWidth,options.outHeight);
        return ret;
    }
    public static Bitmap loadBitmap(String filename)
    {
        return BitmapFactory.decodeFile(filename, null);
    }

    public static Bitmap loadBitmap(InputStream inputStream)
    {
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * The angle is in degrees, and createBitmap sizes the result to the rotated bounds, so 90 on a
     * 400x300 bitmap gives 300x400. Any Throwable, including OutOfMemoryError, is reported and
     * gives null.
     */
    public static Bitmap getRotated(Bitmap bmp, int rotate)
    {
        try {
            Matrix m = new Matrix();
            m.postRotate(rotate);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
        }
        catch (Throwable e)
        {
            CmnUtils.handleException(e,"Cannot rotate image",false);
            return null;
        }
    }
    /**
     * Without a stream nothing is written; a null bitmap still has its stream closed. If compress
     * throws, the stream is closed and the error rethrown, so the later close runs only on the
     * normal path.
     */
    public static void saveJpg(Bitmap bmp,File file,int quality)
    {
        OutputStream outputStream= FileUtils.outputStreamForFile(file);
        if (outputStream!=null)
            if (bmp!=null)
            {
                try
                {
                    bmp.compress(Bitmap.CompressFormat.JPEG,quality,outputStream);
                }
                catch (Throwable th)
                {
                    if (outputStream!=null)
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    throw th;
                }
            }
        if (outputStream!=null)
            try {
                outputStream.close();
            } catch (IOException e) {
            }
    }

    public static Bitmap cropBitmapToQuad(Bitmap inBmp)
    {
        Bitmap ret=inBmp;
        int w=inBmp.getWidth();
        int h=inBmp.getHeight();
        // Keeps the centred square of side min(w,h): for 400x300 the offset is (400-300)/2=50 and
        // w-(w-h) is 300, giving a 300x300 crop from x=50. A square input is returned as the same
        // instance.
        if (w>h)
            ret = Bitmap.createBitmap(inBmp,(w-h)/2,0,w-(w-h),h);
        else if (h>w)
            ret = Bitmap.createBitmap(inBmp,0,(h-w)/2,w,h-(h-w));
        return ret;
    }

    public static Bitmap resizeBitmap(Bitmap source,int width, int height)
    {
        Bitmap resizedBitmap = null;

        int xv = source.getWidth();
        int yv = source.getHeight();
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio changes unless the target keeps it;
        // 200x100 to 100x50 uses 0.5 on both.
        float scaleWidth = ((float) width) / xv;
        float scaleHeight = ((float) height) / yv;

        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        resizedBitmap = Bitmap.createBitmap(source, 0, 0, xv, yv, matrix, false);
        return resizedBitmap;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The rounded rectangle drawn on a transparent ARGB_8888 canvas acts as a mask; SRC_IN
        // then keeps source pixels only inside it, leaving the corners transparent. A radius of
        // half the width on a square gives a circle.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Map<String,String> thumbnailUrlCache =new HashMap<>();

    public static class MyImageViewAware extends ImageViewAware
    {
        public Action2<Drawable,View> onShowImage;
        public boolean makeRound=false;

        public MyImageViewAware(ImageView imageView)
        {
            super(imageView);
        }


        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view)
        {
            try {
                Bitmap out=bitmap;
                // Each step replaces out and recycles the previous bitmap, including the one
                // passed in, so nothing else may use that bitmap after this call.
                if (bitmap!=null && makeRound)
                    try {
                        if (bitmap.getWidth() != bitmap.getHeight()) {
                            Bitmap bmp = ImageUtils.cropBitmapToQuad(out);
                            if (bmp != null) {
                                out.recycle();
                                out = bmp;
                            }
                        }
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        // Only fixed positive layout sizes count, because MATCH_PARENT and
                        // WRAP_CONTENT are negative. Scaling happens only above a ratio of 1.3: a
                        // 600x600 bitmap in a 200x200 layout gives 3.0 and becomes 200x200, while
                        // 250x250 gives 1.25 and is kept.
                        if (lp != null && lp.width > 0 && lp.height > 0) {
                            float pix_per_dip = Math.min((float) out.getWidth() / lp.width, (float) out.getHeight() / lp.height);
                            if (pix_per_dip > 1.3) {
                                Bitmap bmp = ImageUtils.resizeBitmap(out, (int) (out.getWidth() / pix_per_dip), (int) (out.getHeight() / pix_per_dip));
                                if (bmp != null) {
                                    out.recycle();
                                    out = bmp;
                                }
                            }
                        }
                        Bitmap bmp = ImageUtils.getRoundedCornerBitmap(out, out.getWidth() * 0.5f);
                        if (bmp != null) {
                            out.recycle();
                            out = bmp;
                        }
                    } catch (OutOfMemoryError e) {
                        CmnUtils.handleException(e, "Out Of Memory while preparing image", true);
                    }
                super.setImageBitmapInto(out, view);
                // The callback receives a new BitmapDrawable wrapping the same bitmap that was
                // displayed.
                if (onShowImage!=null)
                    onShowImage.call(new BitmapDrawable(WishExploreApp.getApp().getResources(),out),view);
            }
            catch (Throwable e)
            {
                CmnUtils.handleException(e,"Cannot rotate image",false);
            }
        }


        @Override
        protected void setImageDrawableInto(Drawable drawable, View view)
        {
            super.setImageDrawableInto(drawable,view);
            if (onShowImage!=null)
                onShowImage.call(drawable,view);
        }
    }
}

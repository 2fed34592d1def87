// Stand-in for the ImageManager helper of the camera app's crop screen that the app names in
// android.camera (no registry serves it); written from the app's callers.
package android.camera;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ImageManager {
    /** Degrees (0, 90, 180 or 270) the image at filePath must turn to stand upright; 0 if unknown. */
    public static int getExifOrientation(String filePath) {
        try {
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            }
        } catch (IOException e) {
            Log.w("ImageManager", "no EXIF data in " + filePath, e);
        }
        return 0;
    }
}

// Stand-in for the jpegkit library's Jpeg: a decoded JPEG frame. It decodes for real with
// BitmapFactory; the buffer may run past the image's end marker, where decoding stops. Written
// from the project's callers; not the library's code.
package jpegkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Jpeg {
    private Bitmap bitmap;
    private final int width;
    private final int height;

    public Jpeg(byte[] data) {
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a decodable JPEG image");
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Drops this frame's reference to its bitmap. The bitmap is not recycled, since a view may
     * still be drawing it; it is freed once nothing uses it.
     */
    public void release() {
        bitmap = null;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}

// Stand-in for the jpegkit library's JpegImageView: an ImageView, usable from a layout, that
// shows a Jpeg. Call setJpeg on the UI thread. Written from the project's callers; not the
// library's code.
package jpegkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JpegImageView extends ImageView {
    public JpegImageView(Context context) {
        super(context);
    }

    public JpegImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJpeg(Jpeg jpeg) {
        setImageBitmap(jpeg.getBitmap());
    }
}

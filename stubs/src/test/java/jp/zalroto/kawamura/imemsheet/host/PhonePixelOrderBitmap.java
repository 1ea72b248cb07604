package jp.zalroto.kawamura.imemsheet.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in (Robolectric shadow of android.graphics.Bitmap), not part of the app.
 * A phone keeps ARGB_8888 pixels in memory as the bytes R,G,B,A; Robolectric's native bitmaps keep
 * B,G,R,A. The app's image code is written for the phone's order, so this shadow swaps red and
 * blue in what copyPixelsToBuffer writes and in what copyPixelsFromBuffer reads, for 4-byte
 * pixels. Everything else is Robolectric's own native bitmap.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class PhonePixelOrderBitmap extends ShadowNativeBitmap {
    @RealObject
    private Bitmap realBitmap;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(dst);
        swapRedBlue(dst, start, dst.position());
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        int start = src.position();
        int end = src.limit();
        swapRedBlue(src, start, end);
        try {
            reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(src);
        } finally {
            swapRedBlue(src, start, end);
        }
    }

    private void swapRedBlue(Buffer buffer, int start, int end) {
        if (realBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return;
        }
        if (buffer instanceof IntBuffer) {
            IntBuffer ints = (IntBuffer) buffer;
            for (int i = start; i < end; i++) {
                int v = ints.get(i);
                ints.put(i, (v & 0xFF00FF00) | ((v >>> 16) & 0xFF) | ((v & 0xFF) << 16));
            }
        } else if (buffer instanceof ByteBuffer) {
            ByteBuffer bytes = (ByteBuffer) buffer;
            for (int i = start; i + 2 < end; i += 4) {
                byte first = bytes.get(i);
                bytes.put(i, bytes.get(i + 2));
                bytes.put(i + 2, first);
            }
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);

        @Direct
        void copyPixelsFromBuffer(Buffer src);
    }
}

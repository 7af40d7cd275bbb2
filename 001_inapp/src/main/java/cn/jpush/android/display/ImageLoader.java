/*
 * Fetches one image over HTTP on a new thread for each start, then scales it down and rounds its
 * corners. Calls chain from with through load and into to start; load and into must come first,
 * because the worker reads url, size, radius and listener. The steps run in a fixed order,
 * download then scale then round, and exactly one of onSuccess or onFailure is called, on the
 * worker thread.
 */
package cn.jpush.android.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.jpush.android.util.NamedRunnable;

/**
 * Downloads an image on a background thread, decodes it, scales it to fit the size and rounds its
 * corners, then hands it to the listener on that thread.
 */
public class ImageLoader {
    /**
     * Applies to both connecting and reading, 15 s each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Context context;
    /**
     * Written by load and into on the caller's thread and read later by the worker thread.
     */
    private String url;
    private int cornerRadius;
    private int size;
    private ImageLoadListener listener;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /** cornerRadius in dp, size the longest side in px (0 or less keeps the image's own). */
    public ImageLoader load(String url, int cornerRadius, int size) {
        this.url = url;
        this.cornerRadius = cornerRadius;
        this.size = size;
        return this;
    }

    /** The listener sets the bitmap on the image view itself, on the thread that owns the view. */
    public ImageLoader into(ImageView imageView, ImageLoadListener listener) {
        this.listener = listener;
        return this;
    }

    public ImageLoader build() {
        return this;
    }

    public void start() {
        new Thread(new NamedRunnable("ImageLoader") {
            @Override
            public void execute() {
                Bitmap bitmap;
                try {
                    // Any throw in the three steps, out of memory included, goes to onFailure and
                    // skips onSuccess.
                    bitmap = round(scale(download()));
                } catch (Throwable throwable) {
                    listener.onFailure(throwable);
                    return;
                }
                listener.onSuccess(bitmap);
            }
        }).start();
    }

    private Bitmap download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The stream is closed by try-with-resources and the connection is dropped in finally,
        // even when decoding throws.
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data that is not an image; turning that into an
            // IOException routes it to onFailure.
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    private Bitmap scale(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Never scales up: an image already within size, or a size of 0 or less, is returned as it
        // is.
        if (size <= 0 || longest <= size) {
            return bitmap;
        }
        // Keeps the aspect ratio with integer division: 1200x800 with size 600 gives 600x400.
        // Math.max stops a thin side reaching 0, e.g. 2000x1 with size 100 gives 100x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longest),
                Math.max(1, bitmap.getHeight() * size / longest), true);
    }

    private Bitmap round(Bitmap bitmap) {
        // The dp radius is turned into px, e.g. 8 dp at density 3.0 gives 24 px; 0 or less skips
        // rounding.
        float radius = cornerRadius * context.getResources().getDisplayMetrics().density;
        if (radius <= 0) {
            return bitmap;
        }
        // ARGB_8888 has an alpha channel, so the corners cut off by the round rect stay
        // transparent.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}

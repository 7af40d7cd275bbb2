/*
 * Receives an ImageLoader result on its worker thread: the finished bitmap, or the throwable that
 * stopped the download or processing.
 */
package cn.jpush.android.display;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onSuccess(Bitmap bitmap);

    void onFailure(Throwable throwable);
}

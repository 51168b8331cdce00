// Stand-in for the outside image loader's lazy image view: it downloads the image off the main
// thread and shows it, unless the load-complete callback takes the drawable itself.
package com.avazu.lib.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class BaseLazyLoadImageView extends ImageView {

    public interface ImageLoadCompleteCallback {
        /** Returns true when the callback has used the drawable, so the view does not show it. */
        boolean loadComplete(BaseLazyLoadImageView view, Drawable drawable);
    }

    private ImageLoadCompleteCallback callback;

    public BaseLazyLoadImageView(Context context) {
        super(context);
    }

    public void setImageLoadCompleteCallback(ImageLoadCompleteCallback callback) {
        this.callback = callback;
    }

    public void requestDisplayURL(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                            if (callback == null || !callback.loadComplete(BaseLazyLoadImageView.this, drawable)) {
                                setImageDrawable(drawable);
                            }
                        }
                    });
                } catch (Exception e) {
                    // the image stays empty when it cannot be fetched
                }
            }
        }).start();
    }
}

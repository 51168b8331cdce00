// Stand-in for the outside image loader's basic lazy image view (see BaseLazyLoadImageView).
package com.avazu.lib.imageloader.widget;

import android.content.Context;

public class BasicLazyLoadImageView extends BaseLazyLoadImageView {

    public BasicLazyLoadImageView(Context context) {
        super(context);
    }
}

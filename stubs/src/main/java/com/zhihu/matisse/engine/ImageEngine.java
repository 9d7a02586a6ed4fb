// A stand-in for Zhihu Matisse's image engine (com.zhihu.matisse.engine.ImageEngine), which Maven
// Central does not serve. Its members are named as this app's engine (app.media.ImageLoaderAdapter)
// implements them; the stand-in picker shows no thumbnails and does not call them.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadResizedDefault(Context context, int width, int height, ImageView imageView, Uri value);

    void loadResized(Context context, int width, int height, ImageView imageView, Uri value);

    void loadWithPlaceholder(Context context, int resId, Drawable placeholderDrawable, ImageView imageView, Uri value);

    void loadWithPlaceholderDefault(Context context, int resId, Drawable placeholderDrawable, ImageView imageView, Uri value);

    boolean isAnimated();
}

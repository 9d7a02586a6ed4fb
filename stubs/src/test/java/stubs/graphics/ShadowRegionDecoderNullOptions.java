/*
 * A fix for Robolectric's BitmapRegionDecoder shadow, whose decodeRegion fails on null options where
 * the platform decodes with the defaults (MultiBlockWidgetFragment checks a picked image with
 * decodeRegion(rect, null)). It passes default options on and leaves everything else to
 * Robolectric's shadow: register it with @Config(shadows = ShadowRegionDecoderNullOptions.class).
 */
package stubs.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

@Implements(BitmapRegionDecoder.class)
public class ShadowRegionDecoderNullOptions extends ShadowBitmapRegionDecoder {
    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
    }
}

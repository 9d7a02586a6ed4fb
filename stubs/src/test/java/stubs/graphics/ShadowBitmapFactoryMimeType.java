/*
 * A fix for Robolectric's legacy BitmapFactory shadow, which reads a file's size but leaves
 * Options.outMimeType unset where the platform names the picture's type (FileStore.getImageMimeType
 * reads it to filter the app's own pictures by type). It names the type with the JDK's image
 * readers and leaves the decoding to Robolectric's shadow: register it with
 * @Config(shadows = ShadowBitmapFactoryMimeType.class).
 */
package stubs.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowBitmapFactoryMimeType extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName, options);
        if (options != null) {
            options.outMimeType = mimeTypeOf(new File(pathName));
        }
        return bitmap;
    }

    private static String mimeTypeOf(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            String[] types = readers.next().getOriginatingProvider().getMIMETypes();
            return types == null || types.length == 0 ? null : types[0];
        } catch (IOException e) {
            return null;
        }
    }
}

/*
 * A stand-in for gif-drawable's native decoder (the JNI library behind pl.droidsonroids.gif.GifInfoHandle),
 * which does not load on the JVM. As a Robolectric shadow of GifInfoHandle's native methods it decodes
 * with the JDK's own GIF reader (javax.imageio), so that GifDrawable and the app's GIF code run under
 * Robolectric: register it with @Config(shadows = ShadowGifInfoHandle.class). Only the native members
 * the app's code reaches are here: opening a file, the sample size option, size, frame count,
 * duration, rendering and seeking frames, and freeing.
 */
package stubs.gif;

import android.graphics.Bitmap;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;
import pl.droidsonroids.gif.GifError;
import pl.droidsonroids.gif.GifIOException;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** An opened GIF: every frame composed on the logical screen, as ARGB pixels. */
    private static final class Gif {
        int width;
        int height;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> durations = new ArrayList<>();
        /** Times the animation plays; 0 plays forever. */
        int loopCount = 1;
        int sampleSize = 1;
        boolean opaque;
        /** The frame renderFrame draws next, and how many loops it has finished. */
        int next;
        int loops;
    }

    private static final Map<Long, Gif> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    /** The real class loads the native library here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openFile(String path) throws GifIOException {
        File file = new File(path);
        if (!file.canRead()) {
            throw error(GifError.OPEN_FAILED);
        }
        Gif gif;
        // Every frame is decoded and composed on the canvas here, when the file is opened, and
        // then held as ARGB pixels until free. The native decoder instead decodes each frame as
        // renderFrame reaches it.
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            gif = decode(input);
        } catch (GifIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw error(GifError.READ_FAILED);
        }
        long pointer = NEXT_POINTER.getAndIncrement();
        OPEN.put(pointer, gif);
        return pointer;
    }

    private static Gif decode(ImageInputStream input) throws IOException, GifIOException {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        ImageReader reader = readers.hasNext() ? readers.next() : null;
        if (reader == null || !"gif".equalsIgnoreCase(reader.getFormatName())) {
            throw error(GifError.NOT_GIF_FILE);
        }
        try {
            reader.setInput(input, false, false);
            Gif gif = new Gif();
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            gif.width = intAttribute(screen, "logicalScreenWidth");
            gif.height = intAttribute(screen, "logicalScreenHeight");
            int count = reader.getNumImages(true);
            if (count == 0) {
                throw error(GifError.NO_FRAMES);
            }
            BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = canvas.createGraphics();
            for (int i = 0; i < count; i++) {
                BufferedImage raw = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = intAttribute(descriptor, "imageLeftPosition");
                int top = intAttribute(descriptor, "imageTopPosition");
                String disposal = control == null ? "none" : attribute(control, "disposalMethod");
                gif.durations.add(control == null ? 0 : intAttribute(control, "delayTime") * 10);
                if (i == 0) {
                    gif.loopCount = loopCount(tree);
                }
                int[] before = "restoreToPrevious".equals(disposal) ? pixels(canvas) : null;
                graphics.drawImage(raw, left, top, null);
                gif.frames.add(pixels(canvas));
                if ("restoreToBackgroundColor".equals(disposal)) {
                    graphics.setComposite(java.awt.AlphaComposite.Clear);
                    graphics.fillRect(left, top, raw.getWidth(), raw.getHeight());
                    graphics.setComposite(java.awt.AlphaComposite.SrcOver);
                } else if (before != null) {
                    canvas.setRGB(0, 0, gif.width, gif.height, before, 0, gif.width);
                }
            }
            graphics.dispose();
            return gif;
        } finally {
            reader.dispose();
        }
    }

    /** The NETSCAPE2.0 extension's loop count (0 = forever); without it the animation plays once. */
    private static int loopCount(Node tree) {
        Node extensions = child(tree, "ApplicationExtensions");
        if (extensions == null) {
            return 1;
        }
        for (Node n = extensions.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("NETSCAPE".equals(attribute(n, "applicationID"))) {
                byte[] data = (byte[]) ((javax.imageio.metadata.IIOMetadataNode) n).getUserObject();
                return data != null && data.length >= 3 ? (data[1] & 0xff) | (data[2] & 0xff) << 8 : 0;
            }
        }
        return 1;
    }

    @Implementation
    protected static void setOptions(long pointer, char sampleSize, boolean isOpaque) {
        Gif gif = OPEN.get(pointer);
        gif.sampleSize = Math.max(1, sampleSize);
        gif.opaque = isOpaque;
    }

    @Implementation
    protected static int getWidth(long pointer) {
        Gif gif = OPEN.get(pointer);
        return gif.width / gif.sampleSize;
    }

    @Implementation
    protected static int getHeight(long pointer) {
        Gif gif = OPEN.get(pointer);
        return gif.height / gif.sampleSize;
    }

    @Implementation
    protected static boolean isOpaque(long pointer) {
        return OPEN.get(pointer).opaque;
    }

    @Implementation
    protected static int getNumberOfFrames(long pointer) {
        return OPEN.get(pointer).frames.size();
    }

    @Implementation
    protected static int getDuration(long pointer) {
        int sum = 0;
        for (int duration : OPEN.get(pointer).durations) {
            sum += duration;
        }
        return sum;
    }

    /**
     * Draws the next frame of the animation into the bitmap and returns the delay before the one
     * after it, or -1 when the last loop has ended.
     */
    @Implementation
    protected static long renderFrame(long pointer, Bitmap bitmap) {
        Gif gif = OPEN.get(pointer);
        if (gif == null) {
            return -1;
        }
        synchronized (gif) {
            if (gif.loopCount != 0 && gif.loops >= gif.loopCount) {
                return -1;
            }
            int index = gif.next;
            draw(gif, index, bitmap);
            gif.next = (index + 1) % gif.frames.size();
            if (gif.next == 0) {
                gif.loops++;
            }
            return gif.durations.get(index);
        }
    }

    /** Draws frame index into the bitmap; an index past the end gives the last frame. */
    @Implementation
    protected static void seekToFrame(long pointer, int index, Bitmap bitmap) {
        Gif gif = OPEN.get(pointer);
        if (gif == null) {
            return;
        }
        synchronized (gif) {
            int frame = Math.min(index, gif.frames.size() - 1);
            draw(gif, frame, bitmap);
            gif.next = (frame + 1) % gif.frames.size();
        }
    }

    @Implementation
    protected static void free(long pointer) {
        OPEN.remove(pointer);
    }

    private static void draw(Gif gif, int index, Bitmap bitmap) {
        int[] source = gif.frames.get(index);
        int s = gif.sampleSize;
        int width = gif.width / s;
        int height = gif.height / s;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = source[y * s * gif.width + x * s];
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static int intAttribute(Node node, String name) {
        return Integer.parseInt(attribute(node, name));
    }

    /** GifIOException's constructor is package-private in the library. */
    private static GifIOException error(GifError reason) {
        try {
            Constructor<GifIOException> constructor = GifIOException.class.getDeclaredConstructor(int.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(reason.getErrorCode(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

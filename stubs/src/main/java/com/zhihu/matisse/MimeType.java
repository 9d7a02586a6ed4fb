// A stand-in for Zhihu Matisse (com.zhihu.matisse.MimeType), which Maven Central does not serve. Only
// the members this app calls.
package com.zhihu.matisse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return Collections.unmodifiableSet(EnumSet.of(type, rest));
    }

    public static Set<MimeType> ofImage() {
        // allOf matches Matisse's image set only because this stub defines no video types, which
        // Matisse's enum also has.
        return Collections.unmodifiableSet(EnumSet.allOf(MimeType.class));
    }
}

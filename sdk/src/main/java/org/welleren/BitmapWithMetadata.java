/*
 * Bitmap subclass that also carries an insertion-ordered map of string metadata and a list of
 * comments, both filled by the constructor.
 */
package org.welleren;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BitmapWithMetadata extends Bitmap {

    private Map<String, String> metadata = new LinkedHashMap<>();
    private List<String> comments = new ArrayList<>();

    public BitmapWithMetadata(byte[] raster, int bitsPerPixel, int bitsAllocated, int width, int height, int byteLength) {
        this(raster, bitsPerPixel, bitsAllocated, width, height, byteLength, null);
    }

    /**
     * Null metadata leaves the map empty, and null comments or null entries among them are
     * skipped; entries are copied into this object's own collections.
     */
    public BitmapWithMetadata(byte[] raster, int bitsPerPixel, int bitsAllocated, int width, int height, int byteLength, Map<String, String> metadata, String... comments) {
        super(raster, bitsPerPixel, bitsAllocated, width, height, byteLength);
        if (metadata != null)
            this.metadata.putAll(metadata);

        if (comments != null) {
            for(String comment : comments) {
                if (comment != null)
                    this.comments.add(comment);
            }
        }
    }

    /**
     * Returns the internal map itself, so changes the caller makes show up in this object.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public List<String> getComments() {
        return comments;
    }
}

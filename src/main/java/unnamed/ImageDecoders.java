/*
 * Shared ImageDecoder settings: decode into software memory.
 */
package unnamed;

import android.graphics.ImageDecoder;

public abstract class ImageDecoders {
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}

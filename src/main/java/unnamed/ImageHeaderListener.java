/*
 * When ImageDecoder reads an image header, forces sRGB output, applies the shared decoder
 * settings, and passes the decoded width and height to native code for the holder's current
 * target.
 */
package unnamed;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final ImageHolder imageHolder;

    public ImageHeaderListener(ImageHolder imageHolder) {
        this.imageHolder = imageHolder;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        ImageHolder imageHolder = this.imageHolder;
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        ImageDecoders.configure(imageDecoder);
        // With no target set, the size is not reported but decoding still proceeds.
        ImageTarget target = (ImageTarget) imageHolder.target;
        if (target != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.nativeImageHeaderCallback(target.pointer, size.getWidth(), size.getHeight());
        }
    }
}

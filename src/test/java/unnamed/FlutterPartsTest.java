/*
 * Checks Flutter embedding glue under Robolectric: display metrics forwarding, app info read from
 * manifest metadata, two system-bar controllers, the image header listener, the string codec and
 * settings channel, activity callback registration and accessibility delegate attachment.
 * FlutterJNI.calls records engine calls and is cleared before and after each test, so every
 * assertion sees only that test's calls.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Bundle;
import android.view.Window;
import io.flutter.embedding.engine.FlutterJNI;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterPartsTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void clearCalls() {
        FlutterJNI.calls.clear();
    }

    @Test
    public void displayMetricsReachEngineOnlyFromActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayListener engine = new DisplayListener(app);
        // A plain Application context sends nothing to the engine; a ContextWrapper around an
        // activity sends one updateDisplayMetrics call with the values Robolectric's default
        // display gives.
        ProfileUtils.updateDisplayMetrics(app, engine);
        assertEquals(List.of(), FlutterJNI.calls);
        ProfileUtils.updateDisplayMetrics(new ContextWrapper(activity), engine);
        assertEquals(List.of(List.of("updateDisplayMetrics", 0, 320f, 470f, 1f)), FlutterJNI.calls);
    }

    @Test
    public void appInfoFromMetadataOrDefaults() {
        // With no metadata, both fields fall back to the defaults.
        FlutterAppInfo info = ProfileUtils.readAppInfo(app);
        assertEquals("libapp.so", info.aotSharedLibraryName);
        assertEquals("flutter_assets", info.flutterAssetsDir);
        Bundle meta = new Bundle();
        // Only the fallback key is set for the library name, so it is used; for the assets dir the
        // primary key wins over its fallback.
        meta.putString(MetadataKeys.AOT_SHARED_LIBRARY_NAME_FALLBACK.key, "libx.so");
        meta.putString(MetadataKeys.FLUTTER_ASSETS_DIR.key, "assets2");
        meta.putString(MetadataKeys.FLUTTER_ASSETS_DIR_FALLBACK.key, "unused");
        // The metadata is injected through the shadow package manager, so readAppInfo reads it as
        // it would from the manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        info = ProfileUtils.readAppInfo(app);
        assertEquals("libx.so", info.aotSharedLibraryName);
        assertEquals("assets2", info.flutterAssetsDir);
    }

    @Test
    public void barAppearanceAndFlags() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        WindowAppearanceController appearance = new WindowAppearanceController(window);
        appearance.setLightStatusBar(true);
        appearance.setLightNavigationBar(true);
        // After status on, navigation on, then status off, only the navigation bit, 16, remains,
        // both in the legacy visibility flags and in the insets appearance.
        appearance.setLightStatusBar(false);
        assertEquals(16, window.getDecorView().getSystemUiVisibility());
        assertEquals(16, window.getInsetsController().getSystemBarsAppearance());
        appearance.setLightNavigationBar(false);
        // OR-ing the two values gives 0 only if both are fully cleared.
        assertEquals(0, window.getDecorView().getSystemUiVisibility() | window.getInsetsController().getSystemBarsAppearance());

        WindowFlagsController flags = new WindowFlagsController(window);
        // Sets bits 0x04000000 and 0x08000000 first, so the test can see which ones each call
        // clears.
        window.addFlags(0x0C000000);
        flags.setLightStatusBar(true);
        // The light-status call clears 0x04000000 and sets 0x80000000, leaving 0x08000000, so the
        // masked value is 0x88000000.
        assertEquals(0x88000000, window.getAttributes().flags & 0x8C000000);
        flags.setLightNavigationBar(true);
        // The light-navigation call then clears 0x08000000 as well.
        assertEquals(0x80000000, window.getAttributes().flags & 0x8C000000);
        // Both light bits, 8192 and 16, are now set; the two calls below clear them one at a time.
        assertEquals(8192 | 16, window.getDecorView().getSystemUiVisibility());
        flags.setLightStatusBar(false);
        assertEquals(16, window.getDecorView().getSystemUiVisibility());
        flags.setLightNavigationBar(false);
        assertEquals(0, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void headerListenerReportsSizeForTarget() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7x3 PNG gives the decoder a known header size.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageHolder holder = new ImageHolder(0, new ImageTarget(42));
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray()));
        ColorSpace[] target = new ColorSpace[1];
        ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
            // The desired colour space is read back from the decoder's private field by
            // reflection; with a target set it is sRGB.
            new ImageHeaderListener(holder).onHeaderDecoded(decoder, info, src);
            target[0] = org.robolectric.util.ReflectionHelpers.getField(decoder, "mDesiredColorSpace");
        });
        assertEquals(ColorSpace.get(ColorSpace.Named.SRGB), target[0]);
        // Decodes again with no target; across both decodes exactly one header callback reaches
        // the engine, with 42 and the 7x3 size.
        holder.target = null;
        ImageDecoder.decodeBitmap(source, new ImageHeaderListener(holder));
        assertEquals(List.of(List.of("nativeImageHeaderCallback", 42L, 7, 3)), FlutterJNI.calls);
    }

    @Test
    public void stringCodecAndSettingsChannel() {
        ByteBuffer encoded = StringCodec.encodeString("aé");
        // "aé" takes 3 bytes, one for 'a' and two for 'é', and the buffer's position is left at
        // its end, so it must be flipped before decoding.
        assertEquals(3, encoded.position());
        assertEquals("aé", StringCodec.decodeString(encoded.flip()));
        // A null string survives the round trip as null.
        assertNull(StringCodec.decodeString(StringCodec.encodeString(null)));

        EngineMessenger engine = new EngineMessenger();
        List<String> received = new ArrayList<>();
        engine.peer.setMessageHandler("flutter/settings", (message, reply) -> received.add(StringCodec.decodeString(message)));
        // The map is sent as JSON text, which the handler registered on "flutter/settings"
        // receives as {"k":"é"}.
        new SettingsChannels(engine).settingsChannel.send(Map.of("k", "é"));
        assertEquals(List.of("{\"k\":\"é\"}"), received);
    }

    /**
     * An activity that is also an ActivityProvider and records every callback registered through
     * its registry.
     */
    public static class Host extends Activity implements ActivityProvider {
        List<ActivityCallback> registered = new ArrayList<>();

        public ActivityCallbackRegistry getRegistry() {
            return registered::add;
        }
    }

    @Test
    public void callbacksRegisteredAndDelegateAttached() {
        Host host = new Host();
        ActivityCallback callback = new ActivityCallback() {};
        // The Host records the callback, a plain Activity registers nothing, and a null callback
        // throws NullPointerException.
        ActivityCallbacks.registerCallback(host, callback);
        ActivityCallbacks.registerCallback(new Activity(), callback);
        assertEquals(List.of(callback), host.registered);
        assertThrows(NullPointerException.class, () -> ActivityCallbacks.registerCallback(host, null));

        FlutterViewHolder holder = new FlutterViewHolder();
        io.flutter.view.AccessibilityBridge delegate = new io.flutter.view.AccessibilityBridge();
        // Attaching stores the delegate in the inner viewHolder, and detaching sets it back to
        // null.
        holder.attachDelegate(delegate);
        assertSame(delegate, holder.viewHolder.delegate);
        holder.detachDelegate();
        assertNull(holder.viewHolder.delegate);
    }
}

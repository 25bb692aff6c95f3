/*
 * Tests ProfileUtils.installProfile, which reads assets/dexopt/baseline.prof and writes
 * primary.prof under /data/misc/profiles/cur/0/<package>. Each run reports one result code to a
 * ValueSink. The codes seen are 1 written, 2 skipped on an unforced rerun, 4 no profile directory,
 * 6 no asset, and 8 wrong magic. install() builds a one-entry APK zip, points an AssetManager at
 * it and runs the installer synchronously. The low-level byte, deflate and inflate helpers are
 * checked separately.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileInstallTest {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File("/data/misc/profiles/cur/0", app.getPackageName());
    List<Integer> codes = new ArrayList<>();
    /**
     * Keeps only the type codes, and codes is cleared before each install.
     */
    ValueSink sink = new ValueSink() {
        public void accept(int type, Object value) { codes.add(type); }
        public void onFinish() {}
    };

    @After
    public void removeDir() {
        new File(dir, "primary.prof").delete();
        // Walks up from the profile directory deleting each level. File.delete fails on a
        // non-empty directory, so levels still holding other entries stay.
        for (File f = dir; f.getParent() != null; f = f.getParentFile()) f.delete();
    }

    /** A version-010 baseline.prof: one dex, method 1 hot, method 0 startup. */
    static byte[] baselineProf(String magic) throws IOException {
        // The field sizes sum to 2+2+4+4+4+11+2+2+1 = 32 bytes, which fills the buffer and matches
        // the uncompressed size written in the header.
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 11).putShort((short) 0).putInt(4).putInt(7).putInt(2).put("classes.dex".getBytes())
                .putShort((short) 1).putShort((short) 0).put((byte) 1);
        byte[] z = ProfileUtils.deflate(b.array());
        // The header is 4-byte magic + "010\0" + 1-byte dex count + 4-byte uncompressed size +
        // 4-byte compressed size = 17 bytes, followed by the zlib data.
        return ByteBuffer.allocate(17 + z.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((magic + "010\0").getBytes()).put((byte) 1).putInt(32).putInt(z.length).put(z).array();
    }

    /** The app with prof stored as assets/dexopt/baseline.prof (none if null), run with force. */
    void install(byte[] prof, boolean force) throws IOException {
        File zip = File.createTempFile("apk", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // With null, one byte is stored under another name, so the APK has an asset but no
            // baseline profile.
            byte[] data = prof == null ? new byte[1] : prof;
            ZipEntry e = new ZipEntry(prof == null ? "assets/other" : "assets/dexopt/baseline.prof");
            CRC32 crc = new CRC32();
            crc.update(data);
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
            out.putNextEntry(e);
            out.write(data);
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
        app.getApplicationInfo().sourceDir = "/data/app/x/base.apk";
        codes.clear();
        // The wrapper serves the zip's assets and is its own application context. Runnable::run
        // runs the work on this thread, so codes is complete when install returns.
        ProfileUtils.installProfile(new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
            @Override public Context getApplicationContext() { return this; }
        }, Runnable::run, sink, force);
    }

    @Test
    public void writesDeviceVersionThenSkipsRerun() throws Exception {
        assertTrue(dir.mkdirs());
        install(baselineProf("pro\0"), true);
        assertEquals(List.of(1), codes);
        byte[] written = Files.readAllBytes(new File(dir, "primary.prof").toPath());
        // The magic is kept while the version is rewritten from 010 to 015.
        assertEquals("pro\0" + "015\0", new String(written, 0, 8));
        install(baselineProf("pro\0"), false);
        assertEquals(List.of(2), codes);
    }

    @Test
    public void reportsMissingDirAssetAndBadMagic() throws Exception {
        install(baselineProf("pro\0"), true);
        assertEquals(List.of(4), codes);
        assertTrue(dir.mkdirs());
        install(null, true);
        assertEquals(List.of(6), codes);
        install(baselineProf("prm\0"), true);
        assertEquals(List.of(8), codes);
        // length() is 0 for an empty file and for a missing one alike.
        assertEquals(0, new File(dir, "primary.prof").length());
    }

    @Test
    public void byteHelpersRoundTripAndRejectShortInput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProfileUtils.writeLittleEndian(out, 0x1234567890L, 5);
        ProfileUtils.writeUnsignedShort(out, 0x1ABCD);
        // 0x1234567890 in 5 little-endian bytes is 90 78 56 34 12. writeUnsignedShort keeps the
        // low 16 bits of 0x1ABCD, giving CD AB.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x78, 0x56, 0x34, 0x12, (byte) 0xCD, (byte) 0xAB}, out.toByteArray());
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0x1234567890L, ProfileUtils.readLittleEndian(in, 5));
        assertEquals(0xABCD, ProfileUtils.readLittleEndian(in, 2));
        // Both values are read back, which leaves the stream empty, so a 1-byte read must throw.
        assertThrows(IllegalStateException.class, () -> ProfileUtils.readFully(in, 1));

        byte[] data = "inflate me, inflate me".getBytes();
        File f = File.createTempFile("zlib", null);
        f.deleteOnExit();
        Files.write(f.toPath(), ProfileUtils.deflate(data));
        int size = (int) f.length();
        try (FileInputStream s = new FileInputStream(f)) {
            assertArrayEquals(data, ProfileUtils.inflateBytes(s, size, data.length));
        }
        // a declared size past the data, and data cut short
        try (FileInputStream s = new FileInputStream(f)) {
            // A declared compressed size one past the file, and below that a stream cut 4 bytes
            // short, both throw instead of returning partial data.
            assertThrows(IllegalStateException.class, () -> ProfileUtils.inflateBytes(s, size + 1, data.length));
        }
        Files.write(f.toPath(), Arrays.copyOf(ProfileUtils.deflate(data), size - 4));
        try (FileInputStream s = new FileInputStream(f)) {
            assertThrows(IllegalStateException.class, () -> ProfileUtils.inflateBytes(s, size - 4, data.length));
        }
    }
}

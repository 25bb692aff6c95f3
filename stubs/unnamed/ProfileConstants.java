/*
 * Stands in for androidx.profileinstaller's ProfileTranscoder and ProfileVersion (no registry serves
 * the library usably): reads the ART profile packaged as baseline.prof (magic "pro\0", version
 * "010\0"), merges baseline.profm metadata (magic "prm\0", version "002\0"), and writes the
 * profile in the version the device reads ("015\0" from API 31, "010\0" on API 28-30). All numbers
 * are little-endian; the byte work goes through ProfileUtils' helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Profile magics and versions, and the readers and writer of the profile formats. */
public final class ProfileConstants {
    public static final byte[] MAGIC_PROF = {'p', 'r', 'o', '\0'};
    public static final byte[] MAGIC_PROFM = {'p', 'r', 'm', '\0'};
    static final byte[] VERSION_010 = {'0', '1', '0', '\0'};
    static final byte[] VERSION_015 = {'0', '1', '5', '\0'};
    static final byte[] METADATA_VERSION_002 = {'0', '0', '2', '\0'};

    // Method flags; startup and post-startup are also kept as bitmaps of numMethodIds bits each.
    static final int HOT = 1;
    static final int STARTUP = 2;
    static final int POST_STARTUP = 4;

    // Inline cache entries with these dex counts carry no classes.
    private static final int MISSING_TYPES = 6;
    private static final int MEGAMORPHIC = 7;

    // Version 015 section types.
    private static final int SECTION_DEX_FILES = 0;
    private static final int SECTION_CLASSES = 2;
    private static final int SECTION_METHODS = 3;

    /**
     * Reads the body after magic and version: dex count (u8), inflated and compressed sizes (u32),
     * then the zlib data. Inflated, it holds per dex a header (name size u16, class count u16, hot
     * region size u32, checksum u32, method count u32) followed by the name, and after all headers,
     * per dex, the hot methods, the class ids and the startup/post-startup bitmap.
     */
    public static ProfileLine[] readProfile(FileInputStream stream, byte[] version, String apkName)
            throws IOException {
        if (!Arrays.equals(version, VERSION_010)) throw new IllegalStateException("Unsupported version");
        int dexCount = (int) ProfileUtils.readLittleEndian(stream, 1);
        int inflatedSize = (int) ProfileUtils.readLittleEndian(stream, 4);
        int compressedSize = (int) ProfileUtils.readLittleEndian(stream, 4);
        InputStream body = new ByteArrayInputStream(ProfileUtils.inflateBytes(stream, compressedSize, inflatedSize));

        ProfileLine[] lines = new ProfileLine[dexCount];
        int[] hotRegionSizes = new int[dexCount];
        for (int i = 0; i < dexCount; i++) {
            int nameSize = (int) ProfileUtils.readLittleEndian(body, 2);
            int classCount = (int) ProfileUtils.readLittleEndian(body, 2);
            hotRegionSizes[i] = (int) ProfileUtils.readLittleEndian(body, 4);
            long checksum = ProfileUtils.readLittleEndian(body, 4);
            int methodCount = (int) ProfileUtils.readLittleEndian(body, 4);
            String dexName = new String(ProfileUtils.readFully(body, nameSize), StandardCharsets.UTF_8);
            lines[i] = new ProfileLine(apkName, dexName, checksum, methodCount, new int[classCount],
                    new TreeMap<>(), 0L);
        }
        for (int i = 0; i < dexCount; i++) {
            ProfileLine line = lines[i];
            readHotMethods(new ByteArrayInputStream(ProfileUtils.readFully(body, hotRegionSizes[i])), line);
            readClasses(body, line.classes);
            byte[] bitmap = ProfileUtils.readFully(body, (2 * line.numMethodIds + 7) / 8);
            for (int method = 0; method < line.numMethodIds; method++) {
                int flags = (bitSet(bitmap, method) ? STARTUP : 0)
                        | (bitSet(bitmap, line.numMethodIds + method) ? POST_STARTUP : 0);
                if (flags != 0) line.methods.merge(method, flags, (old, added) -> old | added);
            }
        }
        return lines;
    }

    /**
     * Sets typeIdCount on the lines from version-002 metadata: dex count (u16), inflated and
     * compressed sizes (u32), then zlib data holding per dex its profile index (u16), key size
     * (u16), key, type id count (u32), class count (u16) and the class ids (u16 each). The desired
     * version needs nothing more from the metadata for versions 010 and 015.
     */
    public static ProfileLine[] readMeta(FileInputStream input, byte[] metaVersion, byte[] desiredVersion,
            ProfileLine[] lines) throws IOException {
        if (!Arrays.equals(metaVersion, METADATA_VERSION_002)) {
            throw new IllegalStateException("Unsupported meta version");
        }
        int dexCount = (int) ProfileUtils.readLittleEndian(input, 2);
        int inflatedSize = (int) ProfileUtils.readLittleEndian(input, 4);
        int compressedSize = (int) ProfileUtils.readLittleEndian(input, 4);
        InputStream body = new ByteArrayInputStream(ProfileUtils.inflateBytes(input, compressedSize, inflatedSize));
        if (dexCount != lines.length) throw new IllegalStateException("Mismatched number of dex files found in metadata");
        for (int i = 0; i < dexCount; i++) {
            ProfileUtils.readLittleEndian(body, 2);
            int keySize = (int) ProfileUtils.readLittleEndian(body, 2);
            String key = new String(ProfileUtils.readFully(body, keySize), StandardCharsets.UTF_8);
            long typeIdCount = ProfileUtils.readLittleEndian(body, 4);
            int classCount = (int) ProfileUtils.readLittleEndian(body, 2);
            ProfileUtils.readFully(body, 2 * classCount);
            // A key may carry its APK name before '!' (or ':'); the lines hold the dex name alone.
            int cut = key.indexOf('!');
            if (cut < 0) cut = key.indexOf(':');
            String dexName = cut > 0 ? key.substring(cut + 1) : key;
            ProfileLine line = null;
            for (ProfileLine candidate : lines) {
                if (candidate.dexName.equals(dexName)) line = candidate;
            }
            if (line == null) throw new IllegalStateException("Missing profile key: " + key);
            line.typeIdCount = typeIdCount;
        }
        return lines;
    }

    /** Writes the body that follows magic and version; false for a version it cannot write. */
    public static boolean transcodeAndWrite(ByteArrayOutputStream out, byte[] desiredVersion, ProfileLine[] lines)
            throws IOException {
        if (Arrays.equals(desiredVersion, VERSION_015)) {
            writeVersion015(out, lines);
            return true;
        }
        if (Arrays.equals(desiredVersion, VERSION_010)) {
            writeVersion010(out, lines);
            return true;
        }
        return false;
    }

    // Each hot method: index delta (u16), then its inline caches, which are skipped.
    private static void readHotMethods(InputStream region, ProfileLine line) throws IOException {
        int method = 0;
        while (region.available() > 0) {
            method += (int) ProfileUtils.readLittleEndian(region, 2);
            line.methods.put(method, HOT);
            int cacheCount = (int) ProfileUtils.readLittleEndian(region, 2);
            for (int cache = 0; cache < cacheCount; cache++) {
                ProfileUtils.readLittleEndian(region, 2);
                int dexCount = (int) ProfileUtils.readLittleEndian(region, 1);
                if (dexCount == MISSING_TYPES || dexCount == MEGAMORPHIC) continue;
                for (int dex = 0; dex < dexCount; dex++) {
                    ProfileUtils.readLittleEndian(region, 1);
                    int classCount = (int) ProfileUtils.readLittleEndian(region, 1);
                    ProfileUtils.readFully(region, 2 * classCount);
                }
            }
        }
    }

    // Class ids are stored as deltas (u16) from the previous one.
    private static void readClasses(InputStream body, int[] classes) throws IOException {
        int classId = 0;
        for (int i = 0; i < classes.length; i++) {
            classId += (int) ProfileUtils.readLittleEndian(body, 2);
            classes[i] = classId;
        }
    }

    private static boolean bitSet(byte[] bitmap, int bit) {
        return (bitmap[bit >> 3] & (1 << (bit & 7))) != 0;
    }

    /**
     * Version 010 as the device reads it: the same layout readProfile reads, with each dex named by
     * its profile key.
     */
    private static void writeVersion010(ByteArrayOutputStream out, ProfileLine[] lines) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (ProfileLine line : lines) {
            ByteArrayOutputStream hot = new ByteArrayOutputStream();
            writeHotMethods(hot, line);
            byte[] key = profileKey(line);
            ProfileUtils.writeUnsignedShort(body, key.length);
            ProfileUtils.writeUnsignedShort(body, line.classes.length);
            ProfileUtils.writeLittleEndian(body, hot.size(), 4);
            ProfileUtils.writeLittleEndian(body, line.dexChecksum, 4);
            ProfileUtils.writeLittleEndian(body, line.numMethodIds, 4);
            body.write(key);
            hot.writeTo(data);
            writeClasses(data, line);
            writeBitmap(data, line, STARTUP | POST_STARTUP);
        }
        data.writeTo(body);
        byte[] compressed = ProfileUtils.deflate(body.toByteArray());
        ProfileUtils.writeLittleEndian(out, lines.length, 1);
        ProfileUtils.writeLittleEndian(out, body.size(), 4);
        ProfileUtils.writeLittleEndian(out, compressed.length, 4);
        out.write(compressed);
    }

    /**
     * Version 015: section count (u32), per section its type, file offset, size and inflated size
     * (u32 each; inflated size 0 when stored plain), then the sections. Dex files (plain): count
     * (u16), per dex checksum, type id count, method count (u32 each), key size (u16) and key.
     * Classes (zlib): per dex its index (u16), class count (u16) and class id deltas (u16). Methods
     * (zlib): per dex its index (u16), the size of what follows (u32), the or of all its method
     * flags (u16), one bitmap run per startup/post-startup flag present, and the hot methods.
     */
    private static void writeVersion015(ByteArrayOutputStream out, ProfileLine[] lines) throws IOException {
        ByteArrayOutputStream dexFiles = new ByteArrayOutputStream();
        ByteArrayOutputStream classes = new ByteArrayOutputStream();
        ByteArrayOutputStream methods = new ByteArrayOutputStream();
        ProfileUtils.writeUnsignedShort(dexFiles, lines.length);
        for (int i = 0; i < lines.length; i++) {
            ProfileLine line = lines[i];
            byte[] key = profileKey(line);
            ProfileUtils.writeLittleEndian(dexFiles, line.dexChecksum, 4);
            ProfileUtils.writeLittleEndian(dexFiles, line.typeIdCount, 4);
            ProfileUtils.writeLittleEndian(dexFiles, line.numMethodIds, 4);
            ProfileUtils.writeUnsignedShort(dexFiles, key.length);
            dexFiles.write(key);

            ProfileUtils.writeUnsignedShort(classes, i);
            ProfileUtils.writeUnsignedShort(classes, line.classes.length);
            writeClasses(classes, line);

            int flags = 0;
            for (int methodFlags : line.methods.values()) flags |= methodFlags;
            ByteArrayOutputStream methodData = new ByteArrayOutputStream();
            ProfileUtils.writeUnsignedShort(methodData, flags);
            writeBitmap(methodData, line, flags);
            writeHotMethods(methodData, line);
            ProfileUtils.writeUnsignedShort(methods, i);
            ProfileUtils.writeLittleEndian(methods, methodData.size(), 4);
            methodData.writeTo(methods);
        }
        int[] types = {SECTION_DEX_FILES, SECTION_CLASSES, SECTION_METHODS};
        byte[][] sections = {dexFiles.toByteArray(), ProfileUtils.deflate(classes.toByteArray()),
                ProfileUtils.deflate(methods.toByteArray())};
        long[] inflatedSizes = {0L, classes.size(), methods.size()};
        ProfileUtils.writeLittleEndian(out, sections.length, 4);
        // Offsets count from the file start: magic and version (written by the caller), the count
        // and the section table come first.
        long offset = MAGIC_PROF.length + VERSION_015.length + 4 + 16L * sections.length;
        for (int i = 0; i < sections.length; i++) {
            ProfileUtils.writeLittleEndian(out, types[i], 4);
            ProfileUtils.writeLittleEndian(out, offset, 4);
            ProfileUtils.writeLittleEndian(out, sections[i].length, 4);
            ProfileUtils.writeLittleEndian(out, inflatedSizes[i], 4);
            offset += sections[i].length;
        }
        for (byte[] section : sections) out.write(section);
    }

    // ART names the primary dex by the APK name alone and the others as apk!dex.
    private static byte[] profileKey(ProfileLine line) {
        String key = line.apkName.isEmpty() ? line.dexName
                : line.dexName.equals("classes.dex") ? line.apkName : line.apkName + "!" + line.dexName;
        return key.getBytes(StandardCharsets.UTF_8);
    }

    private static void writeClasses(ByteArrayOutputStream out, ProfileLine line) throws IOException {
        int previous = 0;
        for (int classId : line.classes) {
            ProfileUtils.writeUnsignedShort(out, classId - previous);
            previous = classId;
        }
    }

    // Hot methods as index deltas (u16), each with an empty inline cache list (u16 0).
    private static void writeHotMethods(ByteArrayOutputStream out, ProfileLine line) throws IOException {
        int previous = 0;
        for (Map.Entry<Integer, Integer> entry : line.methods.entrySet()) {
            if ((entry.getValue() & HOT) == 0) continue;
            ProfileUtils.writeUnsignedShort(out, entry.getKey() - previous);
            ProfileUtils.writeUnsignedShort(out, 0);
            previous = entry.getKey();
        }
    }

    // One run of numMethodIds bits for each of STARTUP, POST_STARTUP present in flags, lowest bit first.
    private static void writeBitmap(ByteArrayOutputStream out, ProfileLine line, int flags) throws IOException {
        int[] bitmapFlags = {STARTUP, POST_STARTUP};
        byte[] bitmap = new byte[(Integer.bitCount(flags & (STARTUP | POST_STARTUP)) * line.numMethodIds + 7) / 8];
        int run = 0;
        for (int flag : bitmapFlags) {
            if ((flags & flag) == 0) continue;
            for (Map.Entry<Integer, Integer> entry : line.methods.entrySet()) {
                if ((entry.getValue() & flag) == 0) continue;
                int bit = run * line.numMethodIds + entry.getKey();
                bitmap[bit >> 3] |= (byte) (1 << (bit & 7));
            }
            run++;
        }
        out.write(bitmap);
    }
}

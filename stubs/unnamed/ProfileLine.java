/*
 * Stands in for androidx.profileinstaller's DexProfileData (no registry serves the library usably):
 * one dex file's entry in an ART profile, as read from the packaged baseline.prof.
 */
package unnamed;

import java.util.TreeMap;

/** One dex file of a profile: its name parts, checksum, class type ids and method flags. */
public final class ProfileLine {
    public final String apkName;
    public final String dexName;
    public final long dexChecksum;
    public final int numMethodIds;
    // Type ids of the profiled classes, ascending.
    public final int[] classes;
    // Method index -> ProfileConstants.HOT | STARTUP | POST_STARTUP, in index order.
    public final TreeMap<Integer, Integer> methods;
    // Set from baseline.profm on API 31-34; version 015 writes it into its dex files section.
    public long typeIdCount;

    public ProfileLine(String apkName, String dexName, long dexChecksum, int numMethodIds, int[] classes,
            TreeMap<Integer, Integer> methods, long typeIdCount) {
        this.apkName = apkName;
        this.dexName = dexName;
        this.dexChecksum = dexChecksum;
        this.numMethodIds = numMethodIds;
        this.classes = classes;
        this.methods = methods;
        this.typeIdCount = typeIdCount;
    }
}

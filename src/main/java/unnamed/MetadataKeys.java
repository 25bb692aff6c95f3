/*
 * The manifest metadata keys readAppInfo looks up, each primary key with its fallback.
 */
package unnamed;

/**
 * Only the shared library name and the assets directory have a FALLBACK entry; the two snapshot
 * keys have no partner here.
 */
public enum MetadataKeys {
    AOT_SHARED_LIBRARY_NAME("io.flutter.embedding.android.AOTSharedLibraryName"),
    /**
     * Fallback keys use the io.flutter.embedding.engine.loader.FlutterLoader prefix, while primary
     * keys use io.flutter.embedding.android.
     */
    AOT_SHARED_LIBRARY_NAME_FALLBACK("io.flutter.embedding.engine.loader.FlutterLoader.aot-shared-library-name"),
    VM_SNAPSHOT_DATA("io.flutter.embedding.android.VmSnapshotData"),
    ISOLATE_SNAPSHOT_DATA("io.flutter.embedding.android.IsolateSnapshotData"),
    FLUTTER_ASSETS_DIR("io.flutter.embedding.android.FlutterAssetsDir"),
    FLUTTER_ASSETS_DIR_FALLBACK("io.flutter.embedding.engine.loader.FlutterLoader.flutter-assets-dir");

    /**
     * The metadata name that is actually looked up; the constant's own name is not used as the
     * key.
     */
    public final String key;

    MetadataKeys(String key) {
        this.key = key;
    }
}

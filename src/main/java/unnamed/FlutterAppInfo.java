/*
 * What readAppInfo finds: the AOT library name, the Flutter assets directory and the native
 * library directory.
 */
package unnamed;

public final class FlutterAppInfo {
    public String aotSharedLibraryName;
    public String flutterAssetsDir;
    public String nativeLibraryDir;
}

/*
 * Stands in for androidx.profileinstaller.DeviceProfileWriter (no registry serves the library
 * usably): the state installProfile carries from reading the packaged profile to writing the
 * device's reference profile.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/** Holds the profile being installed, its transcoded bytes and where they go. */
public final class ProfileWriter {
    private final Executor executor;
    public final ValueSink diagnostics;
    public final String apkName;
    public final File targetFile;
    // The profile version this device reads, or null where no profile can be installed.
    public final byte[] desiredVersion;
    public boolean deviceSupportsAot;
    public ProfileLine[] profile;
    public byte[] transcodedProfile;

    // The AssetManager is passed again to openAsset, so it is not kept.
    public ProfileWriter(AssetManager assetManager, Executor executor, ValueSink diagnostics, String apkName,
            File targetFile) {
        this.executor = executor;
        this.diagnostics = diagnostics;
        this.apkName = apkName;
        this.targetFile = targetFile;
        int sdk = Build.VERSION.SDK_INT;
        desiredVersion = sdk >= 31 ? ProfileConstants.VERSION_015
                : sdk >= 28 ? ProfileConstants.VERSION_010 : null;
    }

    public void report(int code, Object data) {
        executor.execute(() -> diagnostics.accept(code, data));
    }

    // The asset must be stored uncompressed for openFd; FileNotFoundException reaches the caller.
    public FileInputStream openAsset(AssetManager assetManager, String name) throws IOException {
        return assetManager.openFd(name).createInputStream();
    }
}

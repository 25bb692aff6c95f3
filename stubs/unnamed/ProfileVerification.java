/*
 * Stands in for androidx.profileinstaller.ProfileVerifier's record of an install run (no registry
 * serves the library usably): it keeps the outcome instead of writing a verification file.
 */
package unnamed;

import android.content.Context;

/** The outcome of the latest profile install run. */
public final class ProfileVerification {
    // Null until the first run records its outcome.
    public static volatile Boolean lastResult;

    public static void write(Context context, boolean installed) {
        lastResult = installed;
    }
}

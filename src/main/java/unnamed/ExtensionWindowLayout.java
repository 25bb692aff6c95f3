/*
 * The mapped window layout: the list of FoldingFeatureInfo display features, compared by value.
 */
package unnamed;

import java.util.List;

public final class ExtensionWindowLayout {
    public final List displayFeatures;

    public ExtensionWindowLayout(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!ExtensionWindowLayout.class.equals(other != null ? other.getClass() : null)) {
            return false;
        }
        return Checks.areEqual(this.displayFeatures, ((ExtensionWindowLayout) other).displayFeatures);
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }
}

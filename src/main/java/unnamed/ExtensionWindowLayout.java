/*
 * The mapped window layout: the list of FoldingFeatureInfo display features.
 */
package unnamed;

import java.util.List;

public final class ExtensionWindowLayout {
    public final List displayFeatures;

    public ExtensionWindowLayout(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}

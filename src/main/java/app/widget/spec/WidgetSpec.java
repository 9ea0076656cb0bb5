/*
 * Describes one catalog widget as an immutable value: its label, size text, receiver class, grid
 * size, preview kind and preview transparency. equals, hashCode and toString each cover all seven
 * fields.
 */
package app.widget.spec;

import text.Strings;

import util.Hashing;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetSpec {

    public final String label;

    public final String sizeLabel;

    public final Class receiver;

    /**
     * Width in grid cells; sizeLabel repeats it as text, so the two must change together.
     */
    public final int cols;

    /**
     * Height in grid cells, likewise repeated in sizeLabel.
     */
    public final int rows;

    public final PreviewKind preview;

    /**
     * WidgetCatalog sets this true only for the Relica clock and weather entries.
     */
    public final boolean transparentPreview;

    public WidgetSpec(String label, String sizeLabel, Class<?> receiver, int cols, int rows, PreviewKind preview, boolean transparentPreview) {
        this.label = label;
        this.sizeLabel = sizeLabel;
        this.receiver = receiver;
        this.cols = cols;
        this.rows = rows;
        this.preview = preview;
        this.transparentPreview = transparentPreview;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof WidgetSpec)) {
            return false;
        } else {
            WidgetSpec spec = (WidgetSpec) other;
            return Intrinsics.areEqual(label, spec.label) && Intrinsics.areEqual(sizeLabel, spec.sizeLabel) && Intrinsics.areEqual(receiver, spec.receiver) && cols == spec.cols && rows == spec.rows && preview == spec.preview && transparentPreview == spec.transparentPreview;
        }
    }

    @Override
    public final int hashCode() {
        // Chains the fields in declaration order, seeded with label's hash and multiplying the
        // running hash by 31 between fields.
        int hash = label.hashCode();
        int result = Strings.mixHash(hash * 31, 31, sizeLabel);
        result = (receiver.hashCode() + result) * 31;
        result = Hashing.mixHash(cols, result, 31);
        result = Hashing.mixHash(rows, result, 31);
        result = (preview.hashCode() + result) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return Boolean.hashCode(transparentPreview) + result;
    }

    @Override
    public final String toString() {
        return Strings.startBuilder("WidgetSpec(label=", label, ", sizeLabel=", sizeLabel, ", receiver=").append(receiver).append(", cols=").append(cols)
                .append(", rows=").append(rows).append(", preview=").append(preview).append(", transparentPreview=").append(transparentPreview)
                .append(")").toString();
    }

}

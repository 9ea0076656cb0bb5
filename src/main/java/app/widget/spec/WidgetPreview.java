/*
 * Pairs a widget receiver class with the RemoteViews shown as its preview, as a value compared and
 * hashed by both fields.
 */
package app.widget.spec;

import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetPreview {

    public final Class receiver;

    public final RemoteViews views;

    public WidgetPreview(Class<?> receiver, RemoteViews views) {
        this.receiver = receiver;
        this.views = views;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof WidgetPreview)) {
            return false;
        } else {
            WidgetPreview preview = (WidgetPreview) other;
            // Intrinsics.areEqual accepts null on either side.
            if (!Intrinsics.areEqual(receiver, preview.receiver)) {
                return false;
            } else {
                return Intrinsics.areEqual(views, preview.views);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Unlike equals, hashing calls both fields directly, so each must be non-null here or a
        // NullPointerException is thrown.
        int hash = receiver.hashCode();
        return views.hashCode() + hash * 31;
    }

    @Override
    public final String toString() {
        return "Preview(receiver=" + receiver + ", views=" + views + ')';
    }

}

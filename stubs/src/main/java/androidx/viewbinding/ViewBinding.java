// Stand-in for androidx.viewbinding.ViewBinding from the androidx.databinding:viewbinding
// artifact, which no registry reachable here serves: the one member the bindings implement.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** A type which binds the views in a layout XML to fields. */
public interface ViewBinding {
    /** Returns the outermost View in the associated layout file. */
    @NonNull
    View getRoot();
}

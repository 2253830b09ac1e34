// Stand-in for the data-binding runtime's binding utility (shrunk name e): the default component
// and inflate-then-bind for the app's layouts.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.ralvetra.podcast.R;
import org.ralvetra.podcast.databinding.GroupListIconGreyTitleSubtitle02Binding;

public final class e {
    private e() {
    }

    /** The default binding component: the app sets none. */
    public static d a() {
        return null;
    }

    /** Inflates layoutId and binds it, or returns null for a layout without a binding. */
    public static o a(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, d component) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            // inflate returned the parent, and the new view was added as its last child
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        if (layoutId == R.layout.group_list_icon_grey_title_subtitle_02) {
            return GroupListIconGreyTitleSubtitle02Binding.bind(view, component);
        }
        return null;
    }
}

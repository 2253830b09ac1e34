// Generated for this app as the data-binding compiler does: maps the app's data-bound layouts to
// their bindings for DataBindingUtil.
package android.databinding;

import android.view.View;

import org.ralvetra.podcast.R;
import org.ralvetra.podcast.databinding.GroupListIconGreyTitleSubtitle02Binding;

/**
 * DataBindingUtil asks this class for the binding of a freshly inflated view, keyed by the view's
 * layout id; just one data-bound layout is mapped.
 */
class DataBinderMapper {
    /** The app's minSdkVersion. */
    static final int TARGET_MIN_SDK = 21;

    /** Binds a view inflated from layoutId, or returns null for a layout without a binding. */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Ids are compared one by one, so each further data-bound layout needs its own branch
        // here.
        if (layoutId == R.layout.group_list_icon_grey_title_subtitle_02) {
            return GroupListIconGreyTitleSubtitle02Binding.bind(view, bindingComponent);
        }
        return null;
    }
}

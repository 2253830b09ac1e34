/*
 * Binds one dashboard list row to a DashboardItem: an icon, a title and a subtitle inside a
 * clickable ConstraintLayout. Setters and observable changes on the item set bits in mDirtyFlags
 * and request a rebind, and executeBindings later reads and clears those bits under the same lock,
 * pushing only the affected values into the views. Bit 1 marks a new item, 2 a
 * default-layout-binding change, 8 a new holder, 16 an item change reported with field id 25, and
 * 32 a full invalidation. Clicks and long clicks on the row are passed back to the current item
 * along with the current holder.
 */
package org.ralvetra.podcast.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ralvetra.podcast.DashboardItem;
import org.ralvetra.podcast.ItemViewHolder;
import org.ralvetra.podcast.R;
import org.ralvetra.podcast.TintableImageView;

public class GroupListIconGreyTitleSubtitle02Binding
        extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener
{
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the guideline's view id to slot 4 of the bindings array, since it is found by id rather
     * than by a binding tag.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;
    private long mDirtyFlags = -1L;
    public final Guideline guideline;
    public final TintableImageView itemImage;
    public final ConstraintLayout itemRoot;
    public final TextView itemSubtitle;
    public final TextView itemTitle;
    private GroupListIconGreyTitleSubtitle02Binding mDefaultLayoutBinding;
    private ItemViewHolder mHolder;
    private DashboardItem mItem;
    private int mPosition;

    static
    {
        sViewsWithIds.put(R.id.guideline, 4);
    }

    public GroupListIconGreyTitleSubtitle02Binding(DataBindingComponent bindingComponent, View view)
    {
        // The 2 is the number of observable local fields, matching the two cases handled in
        // onFieldChange.
        super(bindingComponent, view, 2);
        // Slots 0 to 3 are the tagged views and slot 4 is the guideline; each tagged view's tag is
        // cleared below once it has been captured.
        Object[] bindings = mapBindings(bindingComponent, view, 5, sIncludes, sViewsWithIds);
        this.guideline = ((Guideline)bindings[4]);
        this.itemImage = ((TintableImageView)bindings[1]);
        this.itemImage.setTag(null);
        this.itemRoot = ((ConstraintLayout)bindings[0]);
        this.itemRoot.setTag(null);
        this.itemSubtitle = ((TextView)bindings[3]);
        this.itemSubtitle.setTag(null);
        this.itemTitle = ((TextView)bindings[2]);
        this.itemTitle.setTag(null);
        setRootTag(view);
        this.mCallback2 = new OnLongClickListener(this);
        this.mCallback1 = new OnClickListener(this);
        // Sets the flags to 32 so the first executeBindings fills every view and attaches both row
        // listeners.
        invalidateAll();
    }

    public static GroupListIconGreyTitleSubtitle02Binding bind(View view)
    {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitleSubtitle02Binding bind(View view, DataBindingComponent bindingComponent)
    {
        // Rejects any root view whose tag is not the one this layout carries, so a view from
        // another layout cannot be bound by mistake.
        if (!"layout/group_list_icon_grey_title_subtitle_02_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GroupListIconGreyTitleSubtitle02Binding(bindingComponent, view);
    }

    public static GroupListIconGreyTitleSubtitle02Binding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitleSubtitle02Binding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent)
    {
        // Inflates without a parent and then runs the tag check in bind.
        return bind(inflater.inflate(R.layout.group_list_icon_grey_title_subtitle_02, null, false), bindingComponent);
    }

    public static GroupListIconGreyTitleSubtitle02Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitleSubtitle02Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent)
    {
        return DataBindingUtil.inflate(inflater, R.layout.group_list_icon_grey_title_subtitle_02, parent, attachToParent, bindingComponent);
    }

    private boolean onChangeDefaultLayoutBinding(GroupListIconGreyTitleSubtitle02Binding binding, int fieldId)
    {
        // Field id 0 is taken as a change to the whole object, so it sets bit 2; any other field
        // id is ignored and returns false.
        if (fieldId == 0)
        {
            synchronized (this)
            {
                this.mDirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItem(DashboardItem item, int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                this.mDirtyFlags |= 1L;
            }
            return true;
        }
        // Bit 16 falls inside mask 0x31 but not 0x21, so this change refreshes only the subtitle
        // visibility and leaves the texts and icon as they are.
        if (fieldId == 25)
        {
            synchronized (this)
            {
                this.mDirtyFlags |= 16L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view)
    {
        // Reads mItem and mHolder when the click fires, so a holder set after binding is still the
        // one passed; with no item the click does nothing.
        DashboardItem item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null)
        {
            item.onClick(view, holder);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View view)
    {
        DashboardItem item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null) {
            return item.onLongClick(view, holder);
        }
        // Returning false reports the long click as not consumed when no item is bound.
        return false;
    }

    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        synchronized (this)
        {
            // Copies and clears the flags in one locked step, so a change that arrives while the
            // views are being updated sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        DashboardItem item = this.mItem;
        CharSequence subtitle = null;
        int subtitleVisibility = 0;
        CharSequence title = null;
        int icon = 0;
        // Mask 0x31 covers bits 1, 16 and 32. For example, a field-25 change alone leaves the
        // flags at 16, so 0x31 matches and visibility is recomputed, but 0x21 does not match and
        // the texts are not rewritten.
        if ((0x31 & dirtyFlags) != 0L)
        {
            boolean hasSubtitle = false;
            if (item != null) {
                hasSubtitle = item.getHasSubtitle();
            }
            if ((0x31 & dirtyFlags) != 0L)
            {
                if (hasSubtitle) {
                    dirtyFlags |= 0x80;
                } else {
                    dirtyFlags |= 0x40;
                }
            }
            // The subtitle is hidden (GONE) when the item has none
            subtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
            // Texts and icon are read only for a new item or a full invalidation. With a null item
            // they remain null and 0, which clears the views.
            if ((0x21 & dirtyFlags) != 0L && item != null)
            {
                subtitle = item.getSubtitle();
                title = item.getTitle();
                icon = item.getIcon();
            }
        }
        if ((0x21 & dirtyFlags) != 0L)
        {
            DashboardItem.loadImageSrc(this.itemImage, icon);
            TextViewBindingAdapter.setText(this.itemSubtitle, subtitle);
            TextViewBindingAdapter.setText(this.itemTitle, title);
        }
        // Bit 32 is set only by invalidateAll, so the listeners are attached once after
        // construction rather than on every item change.
        if ((0x20 & dirtyFlags) != 0L)
        {
            this.itemRoot.setOnClickListener(this.mCallback1);
            this.itemRoot.setOnLongClickListener(this.mCallback2);
        }
        if ((0x31 & dirtyFlags) != 0L)
        {
            this.itemSubtitle.setVisibility(subtitleVisibility);
        }
    }

    public GroupListIconGreyTitleSubtitle02Binding getDefaultLayoutBinding()
    {
        return mDefaultLayoutBinding;
    }

    public ItemViewHolder getHolder()
    {
        return mHolder;
    }

    public DashboardItem getItem()
    {
        return mItem;
    }

    public int getPosition()
    {
        return mPosition;
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            // True while any change is still waiting for executeBindings.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            // Overwrites rather than ORs, replacing any pending bits with the single full-refresh
            // bit 32.
            this.mDirtyFlags = 32L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId)
    {
        // Local field 0 is the item registered in setItem; 1 is the default layout binding.
        switch (localFieldId)
        {
        case 0:
            return onChangeItem((DashboardItem)object, fieldId);
        case 1:
            return onChangeDefaultLayoutBinding((GroupListIconGreyTitleSubtitle02Binding)object, fieldId);
        default:
            return false;
        }
    }

    public void setDefaultLayoutBinding(GroupListIconGreyTitleSubtitle02Binding defaultLayoutBinding)
    {
        // Stored without marking any flag, so setting it alone does not trigger a rebind.
        this.mDefaultLayoutBinding = defaultLayoutBinding;
    }

    public void setHolder(ItemViewHolder holder)
    {
        this.mHolder = holder;
        synchronized (this)
        {
            // Bit 8 falls outside every mask in executeBindings; the new holder is used only when
            // a click callback reads mHolder.
            this.mDirtyFlags |= 8L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    public void setItem(DashboardItem item)
    {
        // Registers the item as observable local field 0, so its own change notifications reach
        // onChangeItem.
        updateRegistration(0, item);
        this.mItem = item;
        synchronized (this)
        {
            this.mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    public void setPosition(int position)
    {
        // Stored without setting a dirty bit or requesting a rebind.
        this.mPosition = position;
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        // Variable ids 30 and 26 match the ids this class notifies from setItem and setHolder. An
        // unrecognised id returns false, and a value of the wrong type fails the cast.
        if (30 == variableId)
        {
            setItem((DashboardItem)value);
            return true;
        }
        if (21 == variableId)
        {
            setDefaultLayoutBinding((GroupListIconGreyTitleSubtitle02Binding)value);
            return true;
        }
        if (42 == variableId)
        {
            // Unboxes the value, so a null position throws here.
            setPosition(((Integer)value).intValue());
            return true;
        }
        if (26 == variableId)
        {
            setHolder((ItemViewHolder)value);
            return true;
        }
        return false;
    }
}

/*
 * Shows a subtitle item's text in a single label inside a constraint layout. Setting the item sets
 * dirty bit 1, and invalidateAll sets bit 2. executeBindings reads and clears the bits under the
 * instance lock and, if either bit is set, writes the item's subtitle to the label, passing null
 * when the item is null. Nothing inside the item is observed, so only setting it again or
 * invalidating refreshes the label.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.models.HeaderModels;
import app.BR;

public class SubtitleBinding extends SubtitleLabelBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final ConstraintLayout mRootLayout;
    private long mDirtyFlags;

    public SubtitleBinding(DataBindingComponent bindingComponent, View root) {
        // Two views are mapped: slot 0 is the root layout and slot 1 is the label.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private SubtitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[1]);
        // Replaced at once by invalidateAll's value of 2.
        this.mDirtyFlags = -1;
        this.mRootLayout = (ConstraintLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.subtitleLabel.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only BR.item is handled. A value of any type other than SubtitleItem throws
        // ClassCastException.
        if (BR.item != variableId) {
            return false;
        } else {
            setSubtitleItem((HeaderModels.SubtitleItem) variable);
            return true;
        }
    }

    public void setSubtitleItem(HeaderModels.SubtitleItem subtitleItem) {
        this.subtitleItem = subtitleItem;
        synchronized (this) {
            // Bit 1 marks a new item, and executeBindings reacts to it through mask 3.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing together keeps any bits set during the bind for the next pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        HeaderModels.SubtitleItem subtitleItem = this.subtitleItem;
        String subtitleItemSubtitle = null;
        if ((dirtyFlags & 3) != 0) {
            if (subtitleItem != null) {
                subtitleItemSubtitle = subtitleItem.getSubtitle();
            }
        }
        // Skipped when neither bit is set, so the label keeps its current text.
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.subtitleLabel, subtitleItemSubtitle);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces pending bits with 2, which mask 3 still covers.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so nothing reaching here triggers a rebind.
        return  false;
    }
}

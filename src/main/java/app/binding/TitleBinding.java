/*
 * Shows a title item's text in one label inside a constraint layout. setTitleItem or setVariable
 * stores the item and sets dirty bit 1, and invalidateAll sets bit 2. executeBindings takes and
 * clears both bits under the instance lock, then writes the item's title to the label when either
 * was set, or null if the item is null. Changes inside the item are not observed, so the label
 * updates only when the item is set again or the binding is invalidated.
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

public class TitleBinding extends TitleLabelBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final ConstraintLayout mRootLayout;
    private long mDirtyFlags;

    public TitleBinding(DataBindingComponent bindingComponent, View root) {
        // Maps two views: the root layout in slot 0 and the label in slot 1.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private TitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[1]);
        // Overwritten right away when invalidateAll sets the flags to 2.
        this.mDirtyFlags = -1;
        this.mRootLayout = (ConstraintLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.titleLabel.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids other than BR.item return false. A value that is not a TitleItem throws
        // ClassCastException.
        if (BR.item != variableId) {
            return false;
        } else {
            setTitleItem((HeaderModels.TitleItem) variable);
            return true;
        }
    }

    public void setTitleItem(HeaderModels.TitleItem titleItem) {
        this.titleItem = titleItem;
        synchronized (this) {
            // Bit 1 records the new item for the mask-3 check in executeBindings.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are taken and zeroed in one locked step, so a change made while binding
            // survives to the next pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        HeaderModels.TitleItem titleItem = this.titleItem;
        String titleItemTitle = null;
        if ((dirtyFlags & 3) != 0) {
            if (titleItem != null) {
                titleItemTitle = titleItem.getTitle();
            }
        }
        // With no bit set, the label is left untouched.
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.titleLabel, titleItemTitle);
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
            // Sets, not adds, bit 2, which forces the label to be rewritten on the next pass.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so field changes never cause a rebind.
        return  false;
    }
}

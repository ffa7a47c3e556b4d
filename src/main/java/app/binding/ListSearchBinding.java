/*
 * Binds a search layout to a RegionPageViewModel, whose getSelectedRegion() LiveData decides
 * whether an empty header, an empty footer or the result list is shown. Setting the view model, or
 * a whole-value change in that LiveData, sets a bit in mDirtyFlags and leads to a rebind request.
 * executeBindings then takes and clears the bits, moves the slot-0 observer to the current
 * LiveData and applies the three visibilities. The constructor ends with invalidateAll, which
 * forces the first full pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.payment.viewmodel.RegionPageViewModel;
import app.BR;
import com.taptap.payment.R;

public class ListSearchBinding extends BaseSearchBinding {
    /**
     * No layouts are included; views with an id but no binding tag go to fixed slots 4 and 5 of
     * the six-slot array that mapBindings fills, and slots 0 to 3 are found through their tags.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.searchInput, 4);
        sViewsWithIds.put(R.id.coordinatorLayout, 5);
    }

    /**
     * Bits: 0x1 the observed LiveData changed, 0x2 a view model was set, 0x4 invalidateAll.
     * Starting at -1 keeps hasPendingBindings true until the constructor's invalidateAll replaces
     * the value with 0x4.
     */
    private long mDirtyFlags = -1;

    private final CoordinatorLayout coordinatorRoot;

public ListSearchBinding(DataBindingComponent bindings, View root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 6, sIncludes, sViewsWithIds));
    }

    private ListSearchBinding(DataBindingComponent bindings, View root, Object[] views) {
        // The 1 is the number of observer slots; slot 0 receives the LiveData registered in
        // executeBindings.
        super(bindings, root, 1
        , (RecyclerView) views[3], (RecyclerView) views[1], (CoordinatorLayout) views[5]
        , (AppCompatEditText) views[4], (RecyclerView) views[2]
        );
        // Clears the tags that mapBindings used to find these views.
        this.emptyHeader.setTag(null);
        this.coordinatorRoot = (CoordinatorLayout) views[0];
        this.coordinatorRoot.setTag(null);
        this.emptyFooter.setTag(null);
        this.resultList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Reached through onFieldChange for slot 0; only a whole-object change (BR._all) marks bit 0x1
     * and returns true, which lets the framework schedule a rebind.
     */
    private boolean onChangeSearchText(MutableLiveData<String> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        boolean handled;
        if (BR.viewModel == variableId) {
            setViewModel((RegionPageViewModel) value);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public void setViewModel(RegionPageViewModel viewModel) {
        // Stores the model in the inherited field and marks bit 0x2; the views change only later,
        // in executeBindings.
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and zeroing the flags under the lock means a change that arrives during the
            // pass sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RegionPageViewModel viewModel = this.mViewModel;
        int headerVisibility = 0;
        String searchText = null;
        int footerVisibility = 0;
        MutableLiveData<String> searchLiveData = null;
        boolean isEmpty = false;
        int resultVisibility = 0;
        // 0x7 covers every bit, so any change re-reads the LiveData.
        if ((dirtyFlags & 0x7L) != 0) {

                    if (viewModel != null) {
                        searchLiveData = viewModel.getSelectedRegion();
            }
            // Moves the slot-0 observer to the current LiveData, or removes it when the model or
            // its LiveData is null.
            updateLiveDataRegistration(0, searchLiveData);


                        if (searchLiveData != null) {
                            searchText = searchLiveData.getValue();
            }
            // isEmpty is true only for a non-null empty string; a null model, LiveData or value
            // counts as not empty. Example: "" shows the header and footer and hides the list;
            // "EU" or null removes the header (GONE), hides the footer but keeps its space
            // (INVISIBLE), and shows the list.
            isEmpty = (searchText !=null) ? searchText.isEmpty() : false;

                if ((dirtyFlags & 0x7L) != 0) {
                    if (isEmpty) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                    }
            }


            headerVisibility = isEmpty ? View.VISIBLE : View.GONE;

            footerVisibility = isEmpty ? View.VISIBLE : View.INVISIBLE;
            resultVisibility = isEmpty ? View.INVISIBLE : View.VISIBLE;
}
        if ((dirtyFlags & 0x7L) != 0) {
            this.emptyHeader.setVisibility(headerVisibility);
            this.emptyFooter.setVisibility(footerVisibility);
            this.resultList.setVisibility(resultVisibility);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs; bit 0x4 alone passes the 0x7 test, so the next pass rebinds
            // everything.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int index, Object observable, int fieldId) {
        switch (index) {
            case 0 :
                return onChangeSearchText((MutableLiveData<String>) observable, fieldId);
        }
        return false;
    }
}

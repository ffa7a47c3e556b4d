/*
 * Shows one of three status views according to the load state of a FlowStateViewModel, hiding the
 * other two. A new view model (setViewModel), a change in its state flow (onFieldChange, then
 * onStateChanged) and invalidateAll each set a bit in dirtyFlags and request a rebind.
 * executeBindings then takes and clears the bits under the object lock, re-registers the flow
 * observer and sets the visibilities. The root here is a plain LinearLayout.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewDataBindingKtx;
import androidx.fragment.app.FragmentContainerView;
import android.widget.LinearLayout;
import app.BR;
import com.taptap.payment.R;
import app.payment.viewmodel.FlowStateViewModel;
import kotlinx.coroutines.flow.StateFlow;

@SuppressWarnings("unchecked")
public class FragmentStatusBindingLand extends FlowBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Id-only views: the toolbar goes to slot 5 of the mapped array.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.toolbar, 5);
    }

    private final LinearLayout rootLayout;
    /**
     * Bit 1 means the state changed, bit 2 a new view model and bit 4 invalidateAll. The initial
     * -1 has every bit set, so a pass is pending from construction.
     */
    private long dirtyFlags = -1;

    public FragmentStatusBindingLand(DataBindingComponent view, View root) {
        // Six slots: the root at 0, the tagged views at 1 to 4 and the toolbar at 5.
        this(view, root, ViewDataBinding.mapBindings(view, root, 6, includedLayouts, viewIdMap));
    }

    private FragmentStatusBindingLand(DataBindingComponent root, View rootView, Object[] values) {
        // When slot 5 is empty, the toolbar binding is null rather than bound. The 1 matches the
        // one local field id, 0, handled in onFieldChange.
        super(root, rootView, 1
                , values[5] != null ? ToolbarBinding.bind((View) values[5]) : null
                , (AppCompatImageView) values[2]
                , (View) values[1]
                , (FragmentContainerView) values[4]
                , (AppCompatTextView) values[3]
        );
        this.loadingLayout.setTag(null);
        this.headerView.setTag(null);
        this.rootLayout = (LinearLayout) values[0];
        this.rootLayout.setTag(null);
        this.contentView.setTag(null);
        this.errorView.setTag(null);
        setRootTag(rootView);
        // Ensures the first pass computes every visibility.
        invalidateAll();
    }

    /**
     * A change of the state, which its registration reports as BR._all, sets bit 1. Any other
     * field id is ignored and triggers no rebind.
     */
    private boolean onStateChanged(StateFlow<FlowStateViewModel.FlowLoadState> flow, int flags) {
        if (flags == BR._all) {
            synchronized (this) {
                dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int flags, Object value) {
        // Returns false for any id but BR.viewModel, leaving the binding untouched.
        boolean result = true;
        if (BR.viewModel == flags) {
            setViewModel((FlowStateViewModel) value);
        } else {
            result = false;
        }
        return result;
    }

    public void setViewModel(FlowStateViewModel value) {
        // null is accepted here; the next pass then sees no state and hides all three views.
        this.viewModel = value;
        synchronized (this) {
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            // Snapshot and reset in one locked step. A change marked during the view updates sets
            // new bits and causes another pass.
            flags = dirtyFlags;
            dirtyFlags = 0;
        }

        int loadingBannerVisibility = 0;
        int emptyLabelTextRes = 0;
        StateFlow<FlowStateViewModel.FlowLoadState> flow = null;
        int completedVisibility = 0;
        FlowStateViewModel view = this.viewModel;
        int loadingState = 0;
        int failedState = 0;
        int completedState = 0;

        // Any of the three dirty bits (mask 7) leads to the full recompute below.
        long booleanField = flags & 7;

        if (booleanField != 0) {
            if (view != null) {
                flow = view.getState();
            }
            // Moves the local field 0 observer to the current flow. A null flow simply removes the
            // previous one.
            ViewDataBindingKtx.updateStateFlowRegistration(this, 0, flow);
            FlowStateViewModel.FlowLoadState state = null;
            if (flow != null) {
                state = flow.getValue();
            }

            // With no view model or flow, the state is null and matches none of the three checks.
            if (state == FlowStateViewModel.FlowLoadState.FAILED) {
                failedState = 1;
            } else {
                failedState = 0;
            }
            boolean completed = state == FlowStateViewModel.FlowLoadState.COMPLETED;

            if (completed) {
                completedState = 1;
            } else {
                completedState = 0;
            }

            if (state == FlowStateViewModel.FlowLoadState.LOADING) {
                loadingState = 1;
            } else {
                loadingState = 0;
            }

            // Record which branch each state check took
            if (booleanField != 0) {
                // For example, COMPLETED adds 128, 16 and 32; LOADING adds 128, 8 and 64.
                flags |= failedState != 0 ? 256L : 128L;
            }

            if ((flags & 7) != 0) {
                flags |= completedState != 0 ? 16L : 8L;
            }

            if ((flags & 7) != 0) {
                flags |= loadingState != 0 ? 64L : 32L;
            }

            // INVISIBLE rather than GONE keeps the layout size stable. A null state gives
            // INVISIBLE for all three views.
            int visibilityFailed = failedState != 0 ? View.VISIBLE : View.INVISIBLE;
            int visibilityLoaded = completedState != 0 ? View.VISIBLE : View.INVISIBLE;
            int visibilityLoading = loadingState != 0 ? View.VISIBLE : View.INVISIBLE;
            loadingBannerVisibility = visibilityLoading;
            // emptyLabelTextRes carries the FAILED visibility and ends up on errorView.
            emptyLabelTextRes = visibilityFailed;
            completedVisibility = visibilityLoaded;

        }

        // With no dirty bits the views are left as they were.
        if ((flags & 7) != 0) {
            this.loadingLayout.setVisibility(loadingBannerVisibility);
            this.contentView.setVisibility(completedVisibility);
            this.errorView.setVisibility(emptyLabelTextRes);

        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction, because of the -1, until the first executeBindings clears
            // the bits.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs. Any single bit of 1, 2 or 4 already forces a full
            // recompute, so replacing earlier bits loses nothing.
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only the state flow is registered, as local field 0. Anything else returns false and
        // requests no rebind.
        switch (localFieldId) {
            case 0:
                return onStateChanged((StateFlow<FlowStateViewModel.FlowLoadState>) object, fieldId);
        }
        return false;
    }
}

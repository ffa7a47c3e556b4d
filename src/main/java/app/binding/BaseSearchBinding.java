/*
 * Gives the region page's binding typed access to its three RecyclerViews, the search field and
 * the coordinator layout, each assigned once in the constructor. A concrete subclass implements
 * setViewModel for the RegionPageViewModel kept in mViewModel.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.payment.viewmodel.RegionPageViewModel;

/**
 * Base of the region page (layout page_region): emptyHeader is the full region list, emptyFooter the
 * letter index, resultList the search results.
 */
public abstract class BaseSearchBinding extends ViewDataBinding {
    public final RecyclerView emptyHeader;
    public final RecyclerView emptyFooter;
    public final CoordinatorLayout coordinatorLayout;
    public final AppCompatEditText searchView;
    public final RecyclerView resultList;

    protected RegionPageViewModel mViewModel;

    /**
     * The view arguments follow the field order, from emptyHeader to resultList. Three of them are
     * RecyclerViews, so swapping two of them compiles but attaches the wrong list to each field.
     */
    protected BaseSearchBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            RecyclerView emptyHeader, RecyclerView emptyFooter, CoordinatorLayout coordinatorLayout,
            AppCompatEditText searchView, RecyclerView resultList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyHeader = emptyHeader;
        this.emptyFooter = emptyFooter;
        this.coordinatorLayout = coordinatorLayout;
        this.searchView = searchView;
        this.resultList = resultList;
    }

    public abstract void setViewModel(RegionPageViewModel viewModel);
}

/*
 * Holds an app bar root and its required toolbar child; bind finds the toolbar by id under the
 * given root and wraps both in a new holder.
 */
package app.binding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import com.taptap.payment.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public final class ToolbarBinding {
    private final AppBarLayout appBarLayout;
    public final MaterialToolbar toolbar;

    private ToolbarBinding(AppBarLayout root, MaterialToolbar toolbarView) {
        appBarLayout = root;
        toolbar = toolbarView;
    }

    public static ToolbarBinding bind(View root) {
        // A missing toolbar throws NullPointerException with the id's resource name; the root
        // itself must be an AppBarLayout, or the cast fails with ClassCastException.
        MaterialToolbar toolbarView = (MaterialToolbar) ViewBindings.findChildViewById(root, R.id.toolbar);
        if (toolbarView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(root.getResources().getResourceName(R.id.toolbar)));
        }
        return new ToolbarBinding((AppBarLayout) root, toolbarView);
    }
}

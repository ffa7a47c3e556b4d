// Stand-in for the data binding adapters (androidx.databinding:databinding-adapters, not served): text set by a
// binding.
package androidx.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }
}

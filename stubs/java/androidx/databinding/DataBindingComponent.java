// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime, not served): the component
// a binding is built with; the app's bindings need no binding adapters of their own, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}

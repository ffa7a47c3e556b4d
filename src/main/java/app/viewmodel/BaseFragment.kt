/*
 * Fragment base whose TAG is the runtime subclass's simple name, computed lazily.
 */
package app.viewmodel

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    protected val TAG: String by lazy { javaClass.simpleName }
}

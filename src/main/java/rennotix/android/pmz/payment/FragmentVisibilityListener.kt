/*
 * Callback contract for notifying when a fragment becomes visible.
 */
package rennotix.android.pmz.payment

interface FragmentVisibilityListener {
    fun onFragmentVisible()
}

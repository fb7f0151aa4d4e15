/*
 * Maps the five payment dialog pages to positions 0 through 4 for a ViewPager. The numbers passed
 * to changeViewPagerItem refer to this order.
 */
package rennotix.android.pmz.payment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PaymentFragmentFirst()
            1 -> PaymentFragment()
            2 -> PaymentChooseFragment()
            3 -> PaymentActivateCodeFragment()
            4 -> PaymentMessageFragment()
            else -> throw IllegalStateException("Unexpected position $position")
        }
    }

    /**
     * Must equal the number of when branches, or getItem throws for the extra positions.
     */
    override fun getCount(): Int {
        return 5 // Number of fragments in ViewPager
    }
}

package rennotix.android.pmz.testPage

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * One page per question of the running test. count is read on every call, so a replaced question
 * list shows after notifyDataSetChanged. Pages map one-to-one onto question indexes.
 */
class QuestionsPagerAdapter(
    fragmentManager: FragmentManager,
    private val count: () -> Int
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val realCount: Int get() = count()

    fun getPagerPosition(questionIndex: Int): Int = questionIndex

    fun getRealPosition(pagerPosition: Int): Int = pagerPosition

    override fun getItem(position: Int): Fragment = QuestionPageFragment.newInstance(getRealPosition(position))

    override fun getCount(): Int = realCount

    /**
     * Drops the per-page fragment states so restored pages are rebuilt from the test's questions.
     */
    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null)
        return bundle
    }

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}

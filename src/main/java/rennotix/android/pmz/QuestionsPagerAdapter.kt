package rennotix.android.pmz

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class QuestionsPagerAdapter(
    fragmentManager: FragmentManager,
    val questions: List<AppQuestion>
) :
    FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return QuestionPageFragment.newInstance(questions[position])
    }

    override fun getCount(): Int {
        return questions.size
    }

    /**
     * Drops the per-page fragment states so restored pages start fresh from newInstance. The base
     * class returns null while no page has been created, and that is passed on.
     */
    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null) // Never maintain any states from the base class, just null it out
        return bundle
    }

    /**
     * Treats every page as changed, so notifyDataSetChanged rebuilds all fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}

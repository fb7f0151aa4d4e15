/*
 * Shows the payment pages as a bottom-sheet dialog containing a ViewPager, and sizes the pager to
 * fit the page currently shown. When the view is created, the root is hidden while the starting
 * page is selected. After layout, that page's content height is measured and set as the pager
 * height, and the dialog is revealed. Each later page change notifies the page and animates the
 * pager height to the new page's measured height. A flag mirrored from the shared view model's
 * LiveData makes the next onResume jump to page 3. Every dismissal posts an update request to the
 * parent fragment manager.
 */
package rennotix.android.pmz.payment

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import rennotix.android.pmz.R

class PaymentDialogFragment : BottomSheetDialogFragment() {

    // Переменная для хранения ссылки на слушателя
    var listener : OnPaymentCompletedListener? = null
    // ViewModel для обмена данными между фрагментами
    private val sharedViewModel: SharedViewModel by activityViewModels()
    /**
     * Local copy of the view model's flag, kept in step by the observer in onViewCreated. When it
     * is true, the next onResume moves to page 3 and clears the flag.
     */
    private var shouldChangePageOnResume = false
    /**
     * Read only in onViewCreated, so it must be set before the view is created. It picks both the
     * first page shown and the page measured for the initial height.
     */
    var startWithPosition : Int = 0

    // При закрытии диалога сообщаем родителю, что данные пора обновить
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val data = Bundle()
        data.putBoolean("updateNeeded", true)
        // The parent receives updateNeeded = true under "requestKey" on every dismissal, whichever
        // page the user reached.
        parentFragmentManager.setFragmentResult("requestKey", data)
    }

    override fun onResume() {
        super.onResume()
        System.out.println("viewviewviewview shouldChangePageOnResume$shouldChangePageOnResume")
        // The flag is reset in the view model as well as locally. Otherwise the LiveData would
        // still hold true, the observer would restore it, and the jump would repeat on a later
        // resume.
        if (shouldChangePageOnResume) {
            changeViewPagerItem(3)
            sharedViewModel.makeButtonNextVisible()

            shouldChangePageOnResume = false
            sharedViewModel.shouldChangePageOnResume(false)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root stays hidden until the pager height matches the first page, so the user never
        // sees the pager at its layout default size.
        view.visibility = View.INVISIBLE
        val shouldChangePageOnResumeLiveData = sharedViewModel.shouldChangePageOnResume
        shouldChangePageOnResumeLiveData.observe(viewLifecycleOwner) { newValue ->
            // Обновить значение shouldChangePageOnResume
            shouldChangePageOnResume = newValue
        }

        // Передача слушателя в ViewModel
        sharedViewModel.listener = listener

        val viewPager = view.findViewById<NonSwipeableViewPager>(R.id.cardViewViewPager)

        val adapter = ScreenSlidePagerAdapter(childFragmentManager)
        viewPager.adapter = adapter

        // The page-change listener is only added further down, so this initial move never reaches
        // onPageSelected. The post block below sets the first height instead.
        changeViewPagerItem(startWithPosition)

        // Posting waits until the pager has laid out its pages. If the starting page still has no
        // view, the height is left unset and the root stays invisible.
        viewPager.post {
            val fragment = viewPager.adapter?.instantiateItem(viewPager, startWithPosition) as Fragment
            if (fragment.view != null) {
                val height = measureFragment(fragment.requireView())
                val params = viewPager.layoutParams
                params.height = height
                viewPager.layoutParams = params
                // The 20 ms delay lets the new height go through a layout pass before the content
                // is revealed.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Показать содержимое диалога после установки высоты ViewPager
                    view.visibility = View.VISIBLE
                }, 20)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // On each selection the page is told it is visible. The pager height is then animated
            // from its current value to the page's natural height, for example from 600 to 420 px
            // over 300 ms with deceleration. Each frame's value is written back into the layout
            // params.
            override fun onPageSelected(position: Int) {
                System.out.println("onPageSelected")
                viewPager.post {
                    val fragment = adapter.instantiateItem(viewPager, position) as Fragment
                    if (fragment is FragmentVisibilityListener) {
                        fragment.onFragmentVisible()
                    }
                    // requireView throws if the selected page has no view yet.
                    val animator = ValueAnimator.ofInt(viewPager.height, measureFragment(fragment.requireView()))
                    animator.addUpdateListener { valueAnimator ->
                        val height = valueAnimator.animatedValue as Int
                        val layoutParams = viewPager.layoutParams
                        layoutParams.height = height
                        viewPager.layoutParams = layoutParams
                    }
                    animator.duration = 300 //duration in ms
                    animator.interpolator = DecelerateInterpolator()
                    animator.start()

                }
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.card_view_with_view_pager, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val bottomSheet =
                it.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout

            bottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet_top_rounded)
            bottomSheet.clipToOutline = true
            val bottomSheetBehavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet)
            // skipCollapsed together with STATE_EXPANDED opens the sheet fully, and dragging it
            // down dismisses it instead of stopping at a collapsed height.
            bottomSheetBehavior.skipCollapsed = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

            bottomSheetBehavior.peekHeight = ViewGroup.LayoutParams.MATCH_PARENT
            // The rounded background and clipping are applied again after the sheet's next layout
            // pass.
            bottomSheet.post {
                bottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet_top_rounded)
                bottomSheet.clipToOutline = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getTheme(): Int {
        return R.style.ThemeOverlay_Androidpmz_BottomSheetDialog
    }

     /**
      * The pager is looked up on every call. The call does nothing when this fragment has no view,
      * such as before onCreateView or after onDestroyView.
      */
     fun changeViewPagerItem(position : Int) {
        val viewPager = view?.findViewById<ViewPager>(R.id.cardViewViewPager) ?: return
        viewPager.setCurrentItem(position, true)
    }

    /**
     * The view is measured at its current width exactly and with unspecified height, so the result
     * is the full height its content wants. For example, a 1080 px wide page returns its whole
     * content height, even if the pager is currently shorter. A null view gives 0.
     */
    fun measureFragment(view: View?): Int {
        var measuredHeight = 0
        if (view != null) {
            view.measure(
                MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            view.layout(view.left, view.top, view.right, view.bottom)
            measuredHeight = view.measuredHeight
        }
        return measuredHeight
    }

}

/*
 * Holds LiveData signals shared by the payment fragments, obtained through activityViewModels so
 * all pages in one activity see the same instance. Each trigger method assigns value, so it must
 * run on the main thread. Observers that attach later still receive the last value.
 */
package rennotix.android.pmz.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {

    private val _makeButtonNextVisible = MutableLiveData<Unit>()
    val makeButtonNextVisible: LiveData<Unit>
        get() = _makeButtonNextVisible

    fun makeButtonNextVisible() {
        _makeButtonNextVisible.value = Unit
    }

    private val _shouldChangePageOnResume = MutableLiveData<Boolean>()

    val shouldChangePageOnResume: LiveData<Boolean>
        get() = _shouldChangePageOnResume

    fun shouldChangePageOnResume(shouldChange: Boolean) {
        _shouldChangePageOnResume.value = shouldChange
    }

    private val _triggerUpdateMessages = MutableLiveData<Unit>()

    val triggerUpdateMessages: LiveData<Unit>
        get() = _triggerUpdateMessages

    fun triggerUpdateMessages() {
        _triggerUpdateMessages.value = Unit // Call this to trigger the observer
    }

    /**
     * Held by the ViewModel, so the reference survives configuration changes along with it.
     */
    var listener: OnPaymentCompletedListener? = null
}

/*
 * Sets the activity's orientation from the allow_rotation boolean resource: rotation is left free
 * when it is true, and otherwise locked to portrait.
 */
package rennotix.android.pmz

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo

object DeviceOrientationManager {
	@SuppressLint("SourceLockedOrientationActivity")
	fun apply(activity: Activity):Unit {
		activity.requestedOrientation = if (activity.resources.getBoolean(R.bool.allow_rotation)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	}
}

package ui

import android.view.View

/**
 * Shows and hides a [PlayerControlView] and runs its auto-hide countdown. Nothing is animated, so
 * the layout hooks have nothing to do.
 */
class ControlViewLayoutManager(private val view: PlayerControlView) {
    /**
     * One Runnable instance, so that removeCallbacks can find and cancel the pending hide.
     */
    private val hideAction = Runnable { hide() }

    val isVisible: Boolean
        get() = view.isVisible

    fun show() {
        // Refresh, focus and notify only on a real change, but restart the countdown on every
        // call.
        if (!isVisible) {
            view.visibility = View.VISIBLE
            view.updateAll()
            view.requestPlayPauseFocus()
            view.notifyVisibilityChanged(View.VISIBLE)
        }
        resetHideCallbacks()
    }

    fun hide() {
        // Cancelled first so that a hide already pending cannot run after this one.
        removeHideCallbacks()
        if (isVisible) {
            view.visibility = View.GONE
            view.notifyVisibilityChanged(View.GONE)
        }
    }

    /** Restarts the countdown: the view hides after showTimeoutMs, or never when that is 0 or less. */
    fun resetHideCallbacks() {
        removeHideCallbacks()
        if (view.showTimeoutMs > 0) {
            view.postDelayed(hideAction, view.showTimeoutMs.toLong())
        }
    }

    fun removeHideCallbacks() {
        view.removeCallbacks(hideAction)
    }

    fun requestLayout() {
        view.requestLayout()
    }

    fun onAttachedToWindow() {
    }

    fun onDetachedFromWindow() {
    }

    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }
}

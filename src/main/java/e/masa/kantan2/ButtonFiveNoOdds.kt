/*
 * Its run shows a long toast on listener.activity, with the same text as ButtonFiveExcluded and
 * ButtonFiveNoData.
 */
package e.masa.kantan2

import android.widget.Toast

/**
 * Shown on the main thread when the runners are not yet confirmed.
 */
class ButtonFiveNoOdds(private val listener: ButtonFiveTask) : Runnable {
    override fun run() {
        Toast.makeText(listener.activity, "出走馬が確定していません", Toast.LENGTH_LONG).show()
    }
}

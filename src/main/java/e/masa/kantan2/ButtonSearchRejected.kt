/*
 * A Runnable whose run shows a long toast on coroutine.activity, with the same text and length as
 * ButtonSearchNoResult, so the two cases look alike on screen.
 */
package e.masa.kantan2

import android.widget.Toast

// UI スレッドへの Runnable クラス

internal class ButtonSearchRejected(private val coroutine: ButtonSearchTask) : Runnable {

    /**
     * Toast needs a Looper thread, so this must be posted to the UI thread.
     */
    override fun run() {
        Toast.makeText(coroutine.activity, "出走馬が確定していません", Toast.LENGTH_LONG)
                .show()
    }

}

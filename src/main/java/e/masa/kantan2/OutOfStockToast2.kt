package e.masa.kantan2

import android.widget.Toast

// UI スレッドへの Runnable クラス

internal class OutOfStockToast2(private val coroutine: ButtonCoroutine1) : Runnable {

    /**
     * Toast needs a Looper thread, so this must be posted to the UI thread.
     */
    override fun run() {
        Toast.makeText(coroutine.mActivity, "出走馬が確定していません", Toast.LENGTH_LONG)
                .show()
    }

}

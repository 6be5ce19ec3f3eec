/*
 * Checks up to three fetched pages for the race in activity.input, then posts one toast or the
 * acceptance Runnable to the activity's handler. Page 1 is fetched first, and a null result or a
 * blinker marker on it ends the check. Pages 2 and 3 are fetched only if every earlier page
 * passed. The handler runs the posted UI work on its own looper, not in this coroutine.
 */
package e.masa.kantan2

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class Button1Task(val activity: MainActivity) {

    suspend fun run() {

        // The async is awaited at once inside coroutineScope, so the fetches run one after another
        // and run() suspends until each returns.
        val html1 = coroutineScope { async { Button1Result(this@Button1Task).run() }.await() }

        if (html1 == null) {
            activity.handler.post(UnforecastToast3(this)) //未予想エラー
        } else {
            if (html1.indexOf("ブリンカー") != -1) {
                activity.handler.post(NotConfirmedToast1(this)) //未確定エラー
            } else {
                val html2 = coroutineScope {
                    async { Button1ResultPage2(this@Button1Task).run() }.await()
                }
                // Page 2 holding any of these race-number or other markers counts as not
                // confirmed.
                if ((html2!!.indexOf("第10競走") != -1) || (html2.indexOf("12R") != -1) ||
                    (html2.indexOf("9R") != -1) ||
                    (html2.indexOf("第09競走") != -1) ||
                    (html2.indexOf("誘導馬") != -1) ||
                    (html2.indexOf("ブリンカー") != -1)
                ) {
                    activity.handler.post(NotConfirmedToast2(this)) //未確定エラー
                } else {
                    val html3 = coroutineScope {
                        async { Button1ResultPage3(this@Button1Task).run() }.await()
                    }
                    // An F or G, in either case, at index 23 of input also counts as not
                    // confirmed; the 10-character race id has no index 23, so only page 3 decides.
                    if (html3!!.indexOf("ブリンカー") != -1 ||
                        activity.input.drop(23).take(1) == "F" ||
                        activity.input.drop(23).take(1) == "f" ||
                        activity.input.drop(23).take(1) == "G" ||
                        activity.input.drop(23).take(1) == "g"
                    ) {
                        activity.handler.post(NotConfirmedToast4(this)) //未確定エラー
                    } else {
                        // The flag is set before posting, so it is already true when
                        // Button1Accepted runs.
                        activity.throughStart = true
                        activity.handler.post(Button1Accepted(this)) //取得完了
                    }
                }
            }
        }
    }
}

/*
 * A Runnable whose run shows a short toast on task.activity saying the runners are confirmed.
 */
package e.masa.kantan2

import android.widget.Toast

/**
 * Posted to the UI thread once all three pages pass Button1Task's check: the forecast follows.
 */
class Button1Accepted(private val task: Button1Task) : Runnable {
    override fun run() {
        Toast.makeText(task.activity, "出走馬が確定しています", Toast.LENGTH_SHORT).show()
    }
}

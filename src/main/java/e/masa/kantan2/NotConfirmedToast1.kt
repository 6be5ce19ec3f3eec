/*
 * Runnable that shows a long not-confirmed toast on task.activity when posted.
 */
package e.masa.kantan2

import android.widget.Toast

class NotConfirmedToast1(private val task: Button1Task) :
        Runnable {
    override fun run() {
        Toast.makeText(task.activity, "出走馬が確定していません", Toast.LENGTH_LONG).show()
    }
}

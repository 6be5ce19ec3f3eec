/*
 * Runnable that shows a long toast saying maiden and jump races can't be forecast.
 */
package e.masa.kantan2

import android.widget.Toast

class UnforecastToast3(private val task: Button1Task) : Runnable {
    override fun run() {
        Toast.makeText(task.activity, "新馬戦・障害戦は予想できません", Toast.LENGTH_LONG).show()
    }
}

/*
 * A Robolectric test with no asserts: start builds MainActivity through startApp and prints its
 * visible views. show walks the tree depth first and skips invisible views along with their
 * children. It prints table rows as their cells joined by " | ", and text views and spinners with
 * their resource entry name and class.
 */
package e.masa.kantan2

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: MainActivity created by its host here (Robolectric) as Android does, with
 * the site pointed at the stand-in in stubs/; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = show(startApp().window.decorView)

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        // Views without a positive id print no name, which also avoids looking up a resource for
        // View.NO_ID.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) + " " else ""
        // Order matters here: TableRow and Spinner are ViewGroups and Button is a TextView, so the
        // specific cases must come first. A TableRow's cells are printed but not walked further.
        when (view) {
            is TableRow -> println("  " + (0 until view.childCount).joinToString(" | ") { (view.getChildAt(it) as TextView).text })
            is TextView -> println("$id${view.javaClass.simpleName}: ${view.text}")
            is Spinner -> println("$id${view.javaClass.simpleName}: ${view.selectedItem ?: ""}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}

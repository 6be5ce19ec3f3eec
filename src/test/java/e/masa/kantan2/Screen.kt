/*
 * Helpers shared by the Robolectric tests, which drive MainActivity as a user would. startApp
 * points the keibasite.url property at SiteStub's local server before building the activity, and
 * serveEveryPage can point it at a single-page server instead. click and pickDay run the main
 * looper once, and pickRace and waitFor keep running it until a condition holds, so toasts and
 * view updates posted from background work reach the views. The view readers index tables by
 * child: row 0 is the header and column n is the nth cell.
 */
package e.masa.kantan2

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SiteStub

/** Starts MainActivity as Android does, with keibasite() pointed at the stand-in in stubs/. */
fun startApp(): MainActivity {
    // SiteStub.start returns the same URL on every call, so each test points the property back at
    // one shared server, even after a test changed it.
    System.setProperty("keibasite.url", SiteStub.start())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Points keibasite() at a loopback server that answers every page with [html], such as an error page. */
fun serveEveryPage(html: String) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val body = html.toByteArray()
        // The length is the byte count, not the character count: Kotlin's toByteArray encodes
        // UTF-8, where each Japanese character takes several bytes.
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    System.setProperty("keibasite.url", "http://127.0.0.1:" + server.address.port)
}

/** Runs the UI thread until [done] holds, while the app's coroutines work in the background. */
fun waitFor(done: () -> Boolean) {
    // The limit is 20 seconds; check throws IllegalStateException("timed out") once it passes.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs every task queued on the main looper, such as the toast Runnables, and the 10
        // ms sleep lets background work go on between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // This last idle runs anything queued together with the change that satisfied done, before the
    // caller's asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for [text] to be the latest toast: each button shows its own toast first. */
fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * The subtraction leaves out the header row; StartTest expects 0 for fresh tables, so each table
 * starts with its header row already in place.
 */
fun MainActivity.rows(id: Int) = findViewById<TableLayout>(id).childCount - 1
/**
 * If a cell is not a TextView, the cast throws ClassCastException.
 */
fun MainActivity.cell(table: Int, row: Int, column: Int): TextView =
    (findViewById<TableLayout>(table).getChildAt(row) as android.view.ViewGroup).getChildAt(column) as TextView
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.click(id: Int) {
    // idle runs the click handler's posted work but not background work, so callers follow a click
    // with waitFor when results come later.
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** button4, then the date in the dialog, as a user picks it (month 1-12). */
fun MainActivity.pickDay(year: Int, month: Int, day: Int) {
    click(R.id.button4)
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    // DatePickerDialog counts months from 0, so June, given as 6, is passed as 5.
    dialog.updateDate(year, month - 1, day)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** Picks a day, then a meeting and a race number in the spinners, and waits for the race's id. */
fun MainActivity.pickRace(year: Int, month: Int, day: Int, meeting: String, race: String, id: String) {
    val spinner1 = findViewById<Spinner>(R.id.spinner1)
    val spinner2 = findViewById<Spinner>(R.id.spinner2)
    // The old adapter is kept so that the wait notices when picking the day installs a new list;
    // the selections below then use the new lists.
    val earlier = spinner2.adapter
    pickDay(year, month, day)
    waitFor { spinner2.adapter !== earlier }
    // first throws NoSuchElementException when the meeting or race is not listed.
    spinner1.setSelection((0 until spinner1.count).first { spinner1.getItemAtPosition(it) == meeting })
    spinner2.setSelection((0 until spinner2.count).first { spinner2.getItemAtPosition(it) == race })
    // input is MainActivity's joined race id; waiting for it shows that both spinner listeners
    // have run.
    waitFor { input == id }
}

fun Spinner.items() = (0 until count).map { getItemAtPosition(it) }

/*
 * Fetches page 2 of the same denma URL as UTF-8; the result may be null.
 */
package e.masa.kantan2

class Button1ResultPage2(private val task: Button1Task) {
    fun run(): String? {
        return keibasite("https://keiba.yahoo.co.jp/race/denma/" +
                task.activity.input + "/?page=2", "utf-8")
    }
}

/*
 * Builds the denma URL from activity.input and fetches it as UTF-8 text.
 */
package e.masa.kantan2

class Button1Result(private val task: Button1Task) {
    fun run(): String? {
        return keibasite("https://keiba.yahoo.co.jp/race/denma/" +
                task.activity.input + "/", "utf-8")
    }
}

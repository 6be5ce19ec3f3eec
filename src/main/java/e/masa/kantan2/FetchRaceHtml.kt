/*
 * Builds the race page address from the activity's input and returns keibasite's nullable result
 * for it, read as UTF-8.
 */
package e.masa.kantan2

suspend fun fetchRaceHtml(listener: ButtonSearchTask):String?{
    val the_input = listener.activity.input
    val url = "https://keiba.yahoo.co.jp/race/denma/$the_input/"
    return keibasite(url, "utf-8")
}

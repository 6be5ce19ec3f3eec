/*
 * Fetches a race's entry page and then its win-odds page for activity.input, scrapes frame, horse
 * number, name and weight from the first and odds from the second, derives a rank for each horse
 * from the odds, and fills a table in the activity. The constructor's lists are filled in place
 * and read later by the block posted to activity.handler, so they must stay index-aligned with
 * frames. Each failure posts ButtonFiveNoData, ButtonFiveExcluded or ButtonFiveNoOdds with this
 * task and returns before any table is built.
 */
package e.masa.kantan2

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Implements the suspend (CoroutineScope) -> Unit function type so an instance can be handed
 * directly to a coroutine builder; the lists are expected to be empty, because results are
 * appended to them.
 */
class ButtonFiveTask( //コルーチン(馬名表、馬番、オッズ表示用)
    val activity: MainActivity,
    private val frames: ArrayList<String>,
    private val horseNumbers: ArrayList<String>,
    private val horseNames: ArrayList<String>,
    private val odds: ArrayList<String>,
    private val ranks: ArrayList<String>,
    private val weights: ArrayList<String>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; all work happens in run.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // coroutineScope returns only after its async child finishes, so the fetch is complete
        // before await, and the second fetch further down starts only after this one.
        val deferred1 = coroutineScope {async {keibasite("https://keiba.yahoo.co.jp/race/denma/" + activity.input + "/", "utf-8") }}
        val response1 = deferred1.await()
        // A null response from keibasite is treated as a failed fetch.
        if (response1 == null) { //ButtonFiveNoDataへ(取得失敗)
            activity.handler.post(ButtonFiveNoData(this@ButtonFiveTask))
            return
        } else if(response1.indexOf("※特別登録馬名表は中央所属馬のみを対象としております") != -1 || response1.indexOf("全競馬場") != -1 ||
            response1.indexOf("<!--- CONTENTS -->") == -1 || response1.indexOf("<!--- /CONTENTS -->") == -1) { //ButtonFiveExcludedへ(特別登録・全競馬場・ページ異常)
            activity.handler.post(ButtonFiveExcluded(this@ButtonFiveTask))
            return
        }
        // Both CONTENTS markers were checked above, so every scan below works only on the text
        // between them.
        val originalDeferred1String = response1.substring(response1.indexOf("<!--- CONTENTS -->"), response1.indexOf("<!--- /CONTENTS -->"))
        // The same index range is reused by the frame, number, name and weight scans, which all
        // run over this one substring.
        val originalDeferred1Indexer = originalDeferred1String.indices
        for (i in originalDeferred1Indexer) {
            val frameIndex = originalDeferred1String.indexOf("<td class=\"txC\"><span", i)
            val frameEndIndex = originalDeferred1String.indexOf("</span>", frameIndex)
            // Every index is scanned, but an entry is added only when i is exactly where a match
            // starts. Each occurrence is therefore added once, in page order, so frames,
            // horseNumbers, horseNames and weights stay index-aligned.
            if (i == frameIndex) {
                frames.add(originalDeferred1String.substring(frameIndex + 34, frameEndIndex))
            }
        }
        // Uses the same match-start scan as frames, so the Nth number belongs to the Nth frame.
        for (i in originalDeferred1Indexer) {
            val horseNumberIndex = originalDeferred1String.indexOf("<td class=\"txC fntB\">", i)
            val horseNumberEndIndex = originalDeferred1String.indexOf("</strong>", horseNumberIndex)
            if (i == horseNumberIndex) {
                horseNumbers.add(originalDeferred1String.substring(horseNumberIndex + 29, horseNumberEndIndex))
            }
        }
        for (i in originalDeferred1Indexer) {
            val horseNameIndex1 = originalDeferred1String.indexOf("<td class=\"fntN\">", i)
            // The name link is searched from the start of the name cell, so a link that comes
            // before that cell is never used.
            val horseNameIndex2 = originalDeferred1String.indexOf("<a href=", horseNameIndex1)
            val horseNameIndexEnd = originalDeferred1String.indexOf("</strong>", horseNameIndex2)
            if (i == horseNameIndex1) {
                horseNames.add(originalDeferred1String.substring(horseNameIndex2 + 47, horseNameIndexEnd))
            }
        }
        // Only fetched after the entry page parsed; a failure here keeps the parsed entry data but
        // shows no table.
        val deferred2 = coroutineScope {async {keibasite("https://keiba.yahoo.co.jp/odds/tfw/" + activity.input + "/", "utf-8") }}
        val response2 = deferred2.await()
        if (response2 == null) { //ButtonFiveNoOddsへ
            activity.handler.post(ButtonFiveNoOdds(this@ButtonFiveTask))
            return
        }
        when {
            // Both markers must be present; otherwise the else branch fills placeholders instead
            // of parsing odds.
            response2.contains("オッズ情報の更新について") && response2.contains("単勝・複勝</h3>") -> {
                val originalDeferredOddsString = response2.substring(response2.indexOf("単勝・複勝</h3>", 0), response2.indexOf("<!-- 枠連 -->", 0))
                val first1Indexer = originalDeferredOddsString.indices
                for (i in first1Indexer) { //オッズ
                    val oddsIndex = originalDeferredOddsString.indexOf("<td class=\"txL\">", i)
                    // Searching from oddsIndex + 1 ties each odds cell to the row cell that
                    // precedes it.
                    val oddsIndex2 = originalDeferredOddsString.indexOf("txR\">", oddsIndex + 1)
                    val oddsIndexEnd = originalDeferredOddsString.indexOf("</td>", oddsIndex2 + 1)
                    if (i == oddsIndex) {
                        odds.add(
                            when {
                                // Masked or empty odds become the 1000.0 sentinel, which ranks
                                // last and is turned back into **** further down.
                                originalDeferredOddsString.substring(oddsIndex2 + 5, oddsIndexEnd).contains("****") -> "1000.0"
                                originalDeferredOddsString.substring(oddsIndex2 + 5, oddsIndexEnd).isNotEmpty() -> originalDeferredOddsString.substring(oddsIndex2 + 5, oddsIndexEnd)
                                else -> "1000.0"
                            })
                    }
                }
                // Sizes come from frames, so odds must have at least one entry per horse number
                // or indexing throws.
                val oddsSize = frames.size
                val oddsNum = IntArray(oddsSize)
                // Rank is 1 plus the number of horses with strictly lower odds, so ties share a
                // rank. For example, odds 2.5, 4.0, 2.5 give ranks 1, 3, 1. Text such as 取消 counts
                // as no odds (1000.0).
                for (i in 0 until oddsSize) {
                    oddsNum[i] = 1
                    for (l in 0 until oddsSize) {
                        val odds1 = odds[i].toDoubleOrNull() ?: 1000.0
                        val odds2 = odds[l].toDoubleOrNull() ?: 1000.0
                        if (odds1 > odds2) {
                            oddsNum[i]++
                        }
                    }
                    ranks.add(oddsNum[i].toString())
                }
                // Any odds containing 1000.0 show as **** with rank **; other non-numeric text,
                // such as 取消, keeps its text but also gets rank **.
                for (i in 0 until oddsSize) {
                    if (odds[i].contains("1000.0")) {
                        ranks[i] = "**"
                        odds[i] = "****"
                    } else if (odds[i].toDoubleOrNull() == null) {
                        ranks[i] = "**"
                    }
                }
            }
            else -> {
                // Without odds, placeholders keep ranks and odds the same length as frames, which
                // the table loop indexes.
                val oddsSize2 = frames.size
                for (i in 0 until oddsSize2) {
                    // On empty lists, inserting at index i is the same as appending, giving one
                    // placeholder per frame.
                    ranks.add(i, "**")
                    odds.add(i, "****")
                }
            }
        }
        // Weights are parsed after the odds but still from the entry-page substring, so they align
        // with frames.
        for (i in originalDeferred1Indexer) {
            val weightIndex = originalDeferred1String.indexOf("<span class=\"fntSS", i)
            val weightIndex2 = originalDeferred1String.indexOf("txC", weightIndex + 1)
            val weightIndexb = originalDeferred1String.indexOf("<br />", weightIndex2 + 1)
            val weightIndex3 = originalDeferred1String.indexOf("</td>", weightIndexb + 1)
            if (i == weightIndex) {
                // The text before and after the <br /> is joined with the tag removed, so 480<br
                // />(+2) becomes 480(+2).
                weights.add(originalDeferred1String.substring(weightIndex2 + 5, weightIndexb) + originalDeferred1String.substring(weightIndexb + 6, weightIndex3))
            }
        }
        // Runs later on the handler's thread and reads the filled lists; all view changes happen
        // only here.
        activity.handler.post {
            val tableLayout2 = activity.findViewById<TableLayout>(R.id.tableLayout2)
            val tableLayout2Count = tableLayout2.childCount
            // Every row except the first child is removed, so running the task again replaces the
            // rows instead of stacking them.
            if (tableLayout2Count > 1) {
                activity.findViewById<TableLayout>(R.id.tableLayout2).removeViews(1, tableLayout2Count - 1)
            }
            // Only tableLayout2 is left visible.
            activity.findViewById<TableLayout>(R.id.tableLayout).visibility = View.INVISIBLE
            activity.findViewById<TableLayout>(R.id.tableLayout1).visibility = View.INVISIBLE
            activity.findViewById<TableLayout>(R.id.tableLayout2).visibility = View.VISIBLE
            val size = frames.size
            for (i in 0 until size) {
                // Inflated without a parent; the layout params are given when the row is added.
                val row = activity.layoutInflater.inflate(R.layout.table_row2, null) as TableRow
                val text25 = row.findViewById<TextView>(R.id.rowtext25)
                val text26 = row.findViewById<TextView>(R.id.rowtext26)
                val text27 = row.findViewById<TextView>(R.id.rowtext27)
                val text28 = row.findViewById<TextView>(R.id.rowtext28)
                val text29 = row.findViewById<TextView>(R.id.rowtext29)
                val text30 = row.findViewById<TextView>(R.id.rowtext30)
                text25.text = frames[i]
                text26.text = horseNumbers[i]
                text27.text = horseNames[i]
                text28.text = ranks[i]
                text29.text = odds[i]
                when {
                    // Odds cells holding 取消 or 除外 are drawn in red.
                    text29.text.contains("取消") -> text29.setTextColor(Color.parseColor("#ff0000"))
                    text29.text.contains("除外") -> text29.setTextColor(Color.parseColor("#ff0000"))

                }
                text30.text = when {
                    // A weight that is empty or contains &nbsp; is shown as ---.
                    weights[i].contains("&nbsp;") || weights[i] == "" -> "---"
                    else -> weights[i]
                }
                // Using i + 1 shades the 2nd, 4th and later rows, which is every row with an odd
                // i.
                if ((i + 1) % 2 == 0) {
                    text25.setBackgroundColor(Color.parseColor("#DDDDDD"))
                    text26.setBackgroundColor(Color.parseColor("#DDDDDD"))
                    text27.setBackgroundColor(Color.parseColor("#DDDDDD"))
                    text28.setBackgroundColor(Color.parseColor("#DDDDDD"))
                    text29.setBackgroundColor(Color.parseColor("#DDDDDD"))
                    text30.setBackgroundColor(Color.parseColor("#DDDDDD"))
                }

                // Frames 1 to 8 get a fixed cell colour each. Other frames keep the row
                // background.
                if (text25.text == "1") {
                    text25.setBackgroundColor(Color.parseColor("#ffffff"))

                } else if (text25.text == "2") {
                    text25.setBackgroundColor(Color.parseColor("#333333"))

                } else if (text25.text == "3") {
                    text25.setBackgroundColor(Color.parseColor("#ff0000"))

                } else if (text25.text == "4") {
                    text25.setBackgroundColor(Color.parseColor("#0000ff"))

                } else if (text25.text == "5") {
                    text25.setBackgroundColor(Color.parseColor("#ffff00"))

                } else if (text25.text == "6") {
                    text25.setBackgroundColor(Color.parseColor("#00ff00"))

                } else if (text25.text == "7") {
                    text25.setBackgroundColor(Color.parseColor("#ff4f02"))

                } else if (text25.text == "8") {
                    text25.setBackgroundColor(Color.parseColor("#ff00ff"))
                }

                // Only ranks 1 to 3 get a highlight; ** and higher ranks keep the row background.
                if (text28.text == "1") {
                    text28.setBackgroundColor(Color.parseColor("#fff080"))

                } else if (text28.text == "2") {
                    text28.setBackgroundColor(Color.parseColor("#ccdfff"))

                } else if (text28.text == "3") {
                    text28.setBackgroundColor(Color.parseColor("#f0c8a0"))
                }

                // Rows are appended after the kept first child in frames order, each as wide as
                // the table.
                activity.findViewById<TableLayout>(R.id.tableLayout2).addView(row, TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }
}

/*
 * Robolectric tests of the entry table, driven through the helpers in Screen.kt against the server
 * that startApp starts. The first test picks a race, presses button and checks the race head in
 * textViews 5 to 8 and the runner rows, including scratched ones. It also presses button and
 * button2 again and checks that the rows are replaced, not appended. The second test checks that
 * two races end with the not-confirmed toast and leave the table and title empty.
 */
package e.masa.kantan2

import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryTableTest {
    @Test
    fun entryTableShowsTheRaceHeadAndOneRowARunner() {
        val app = startApp()
        // pickRace returns only once input equals the given id, so the press below applies to that
        // race.
        app.pickRace(2020, 6, 13, "3回東京5日", "11R", "2005030511")
        app.click(R.id.button)
        // rows leaves out the header row, so 14 means fourteen runner rows.
        waitFor { app.rows(R.id.tableLayout) == 14 }
        // A second press replaces the rows; the race number shows when it is drawn.
        app.findViewById<TextView>(R.id.textView5).text = ""
        app.click(R.id.button)
        waitFor { app.text(R.id.textView5) == "11R" }
        assertEquals(14, app.rows(R.id.tableLayout))
        // 出馬表を表示 draws the same rows again from the fetched lists, however often it is pressed.
        app.click(R.id.button2)
        app.click(R.id.button2)
        assertEquals(14, app.rows(R.id.tableLayout))
        assertEquals("11R", app.text(R.id.textView5))
        assertEquals("2020年6月13日（土） 3回東京5日 15:45発走", app.text(R.id.textView6))
        assertEquals("青嵐ステークス", app.text(R.id.textView7))
        assertEquals("芝・左 1600m　天気：晴　馬場：良", app.text(R.id.textView8))
        // Row 0 is the header row, and runner rows start at 1.
        assertEquals("枠", app.cell(R.id.tableLayout, 0, 0).text.toString())
        val first = (0..5).map { app.cell(R.id.tableLayout, 1, it).text.toString() }
        assertEquals(listOf("1", "1", "アオゾラシンフォニー", "牡5", "佐藤一馬", "高橋正人"), first)
        // Column 3 holds the sex and age for a runner, and the scratch word in red for a scratched
        // one: row 5 shows 取消 and row 10 shows 除外.
        assertEquals("取消", app.cell(R.id.tableLayout, 5, 3).text.toString())
        assertEquals(Color.RED, app.cell(R.id.tableLayout, 5, 3).currentTextColor)
        assertEquals("除外", app.cell(R.id.tableLayout, 10, 3).text.toString())
        assertEquals(Color.RED, app.cell(R.id.tableLayout, 10, 3).currentTextColor)
        // Column 1 of the last row holds the last runner's number, which matches the row count.
        assertEquals("14", app.cell(R.id.tableLayout, 14, 1).text.toString())
        assertTrue(app.shown(R.id.tableLayout))
    }

    @Test
    fun aRaceWithoutAPageOrALocalRaceIsRefused() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "3回東京5日", "12R", "2005030512")
        app.click(R.id.button)
        waitForToast("出走馬が確定していません")
        app.pickRace(2020, 6, 20, "1回函館1日", "11R", "2002010111")
        app.click(R.id.button)
        waitForToast("出走馬が確定していません")
        // Neither refusal adds rows or a race title.
        assertEquals(0, app.rows(R.id.tableLayout))
        assertEquals("", app.text(R.id.textView7))
    }
}

/*
 * Robolectric tests of the odds table tableLayout2, filled by button5. The first test presses
 * button5 twice and checks that the rows are replaced. It then checks the columns for number,
 * name, rank, win odds and weight, the red 取消 cell, and the rank column when two horses have equal
 * odds. The second test checks a race whose odds are not yet out, then two races that end in the
 * not-confirmed toast.
 */
package e.masa.kantan2

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OddsTest {
    /**
     * oddsRow reads the first six cells of a tableLayout2 row as strings; row 1 is the first
     * runner.
     */
    private fun MainActivity.oddsRow(row: Int) = (0..5).map { cell(R.id.tableLayout2, row, it).text.toString() }

    @Test
    fun oddsTableRanksTheWinOdds() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "3回東京5日", "11R", "2005030511")
        app.click(R.id.button5)
        waitFor { app.rows(R.id.tableLayout2) == 14 }
        // A second press replaces the rows.
        app.cell(R.id.tableLayout2, 1, 0).text = ""
        app.click(R.id.button5)
        waitFor { app.cell(R.id.tableLayout2, 1, 0).text == "1" }
        assertEquals(14, app.rows(R.id.tableLayout2))
        assertTrue(app.shown(R.id.tableLayout2))
        assertEquals(listOf("1", "1", "アオゾラシンフォニー", "1", "3.2", "486(+4)"), app.oddsRow(1))
        // A scratched runner's odds cell holds 取消: no rank, shown in red.
        assertEquals(listOf("4", "5", "ハルカゼノウタ", "**", "取消", "---"), app.oddsRow(5))
        assertEquals(Color.RED, app.cell(R.id.tableLayout2, 5, 4).currentTextColor)
        assertEquals(listOf("6", "10", "ナナイロアーチ", "**", "****", "---"), app.oddsRow(10))
        // 6.8 twice: both fourth, and no fifth.
        assertEquals(listOf("1", "7", "4", "10", "**", "3", "6", "4", "11", "**", "9", "8", "12", "2"),
            (1..14).map { app.cell(R.id.tableLayout2, it, 3).text.toString() })
        // Rank 1's cell is marked with a #fff080 ColorDrawable background.
        assertEquals(Color.parseColor("#fff080"), (app.cell(R.id.tableLayout2, 1, 3).background as ColorDrawable).color)
    }

    @Test
    fun oddsNotOutOrMissingPages() {
        val app = startApp()
        app.pickRace(2020, 6, 20, "3回東京7日", "11R", "2005030711")
        app.click(R.id.button5)
        waitFor { app.rows(R.id.tableLayout2) > 0 }
        // While the odds are not out, every row shows ** as rank and **** as odds.
        assertTrue((1..app.rows(R.id.tableLayout2)).all { app.oddsRow(it)[3] == "**" && app.oddsRow(it)[4] == "****" })
        // No odds page, then no race page at all.
        app.pickRace(2020, 6, 14, "2回阪神6日", "11R", "2009020611")
        app.click(R.id.button5)
        waitForToast("出走馬が確定していません")
        app.pickRace(2020, 6, 13, "3回東京5日", "12R", "2005030512")
        app.click(R.id.button5)
        waitForToast("出走馬が確定していません")
    }
}

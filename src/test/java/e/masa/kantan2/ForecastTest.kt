/*
 * Robolectric tests of the forecast, which is shown by button1. The private forecast helper fills
 * the entry table first, then waits until textView1 contains 買い目 and returns that text. The tests
 * check the marked horses and their values for three races, and that scratched runners are kept
 * out of the text but still get rows in tableLayout1. They also check that unconfirmed, newcomer
 * and failing races end in a toast, or in button1 reading OCR認識, with no forecast output.
 */
package e.masa.kantan2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForecastTest {
    /** 出馬表 first (the forecast reads the going from the race head), then 予想. */
    private fun forecast(app: MainActivity): String {
        app.click(R.id.button)
        // This wait proves only that the table was drawn, not how many rows it has.
        waitFor { app.rows(R.id.tableLayout) > 0 }
        app.click(R.id.button1)
        // The expected texts end with the 買い目 line, so this wait ends once the whole forecast is
        // written.
        waitFor { "買い目" in app.text(R.id.textView1) }
        return app.text(R.id.textView1)
    }

    @Test
    fun forecastMarksEveryRunnerAndNamesTheFavourites() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "3回東京5日", "11R", "2005030511")
        // Deviation values over the twelve that run: 取消 and 除外 are left out.
        assertEquals("芝：良　Hペース予想\n\n" +
                "◎    3  ミナモノヒカリ  68.83\n" +
                "◯    6  シロガネフォルテ  61.75\n" +
                "▲    1  アオゾラシンフォニー  59.01\n" +
                "△1   8  タイガノユメ  58.78\n" +
                "△2   14  ユキノコマチ  56.19\n\n" +
                "買い目は◎流しで", forecast(app))
        // tableLayout1 gets a row for every runner, 14, including the two scratched ones that the
        // text leaves out.
        assertEquals(14, app.rows(R.id.tableLayout1))
        // Row 3 column 0 holds 3, the ◎ horse's number, so the rows follow horse numbers.
        assertEquals("3", app.cell(R.id.tableLayout1, 3, 0).text.toString())
        assertTrue(app.shown(R.id.tableLayout1))
        assertFalse(app.shown(R.id.tableLayout) || app.shown(R.id.tableLayout2))
    }

    @Test
    fun goingAndPaceChooseTheWeights() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "2回阪神5日", "11R", "2009020511")
        // Each race is checked only by its head line and its ◎ line, which differ in surface,
        // going, pace and values.
        assertTrue(forecast(app).startsWith("ダ：稍重　Hペース予想\n\n◎    2  アカツキブレイブ  64.71\n"))
        app.pickRace(2020, 6, 20, "3回東京7日", "11R", "2005030711")
        assertTrue(forecast(app).startsWith("芝：重・不良　Mペース予想\n\n◎    1  ハルイチバン  70.44\n"))
    }

    @Test
    fun scratchedRunnersScoreNothing() {
        // 10 ナナイロアーチ (除外) has the same runs as the ◎ 3 ミナモノヒカリ.
        val app = startApp()
        app.pickRace(2020, 6, 13, "3回東京5日", "11R", "2005030511")
        val text = forecast(app)
        assertFalse("ナナイロアーチ" in text || "ハルカゼノウタ" in text)
        // Rows 3 and 10 must show the same column 1 text, since their runs are equal, while only
        // row 3's horse is named in the text.
        assertEquals(app.cell(R.id.tableLayout1, 3, 1).text, app.cell(R.id.tableLayout1, 10, 1).text)
    }

    @Test
    fun unconfirmedNewcomerAndMissingRacesGetNoForecast() {
        val app = startApp()
        // Page 2 names the lead horse (誘導馬), then page 1 the blinkers (ブリンカー): not confirmed.
        for ((meeting, id) in listOf("3回東京6日" to "2005030611", "2回阪神6日" to "2009020611")) {
            app.pickRace(2020, 6, 14, meeting, "11R", id)
            app.click(R.id.button1)
            waitForToast("出走馬が確定していません")
        }
        // Here 12R gives the newcomer and jump-race toast, while EntryTableTest and OddsTest
        // expect the not-confirmed toast for the same race.
        app.pickRace(2020, 6, 13, "3回東京5日", "12R", "2005030512")
        app.click(R.id.button1)
        waitForToast("新馬戦・障害戦は予想できません")
        app.pickRace(2020, 6, 13, "3回東京5日", "05R", "2005030505")
        app.click(R.id.button1)
        // 05R shows no toast that the test checks; the wait ends when button1 reads OCR認識, with
        // textView1 still empty and no rows.
        waitFor { app.button1.text == "OCR認識" }
        assertEquals("", app.text(R.id.textView1))
        assertEquals(0, app.rows(R.id.tableLayout1))
        // An error page in place of the race's pages: no forecast either.
        app.button1.text = ""
        // From here on, every request gets the same maintenance page with status 200.
        serveEveryPage("<html><body>メンテナンス中</body></html>")
        app.click(R.id.button1)
        waitFor { app.button1.text == "OCR認識" }
        assertEquals(0, app.rows(R.id.tableLayout1))
    }
}

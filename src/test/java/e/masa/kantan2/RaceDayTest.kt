/*
 * Robolectric tests of choosing a race day. The tests check textView2's date, the meetings listed
 * in spinner1 (one to three for a day) and the race numbers 01R to 12R listed in spinner2. They
 * also check the toasts for a day without racing, for a month with no schedule page, and for a
 * server that refuses the connection.
 */
package e.masa.kantan2

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RaceDayTest {
    @Test
    fun pickingADayAMeetingAndARaceGivesTheRaceId() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "2回阪神5日", "11R", "2009020511")
        // The picked date is shown zero-padded as year/month/day.
        assertEquals("2020/06/13", app.text(R.id.textView2))
        assertEquals(listOf("3回東京5日", "2回阪神5日"), app.findViewById<Spinner>(R.id.spinner1).items())
        assertEquals((1..12).map { "%02dR".format(it) }, app.findViewById<Spinner>(R.id.spinner2).items())
    }

    @Test
    fun aDayHoldsOneToThreeMeetings() {
        val app = startApp()
        app.pickDay(2020, 6, 20)
        // pickDay alone does not wait, so this waits until spinner1 lists the three meetings of
        // that day.
        waitFor { app.findViewById<Spinner>(R.id.spinner1).items() == listOf("3回東京7日", "2回阪神7日", "1回函館1日") }
        // One meeting, on its tenth day: the day keeps its two digits.
        app.pickRace(2020, 6, 28, "2回阪神10日", "01R", "2009021001")
        assertEquals(listOf("2回阪神10日"), app.findViewById<Spinner>(R.id.spinner1).items())
    }

    @Test
    fun aDayWithoutRacingOrAMonthWithoutAPageIsRefused() {
        val app = startApp()
        app.pickDay(2020, 6, 10)
        waitForToast("競馬開催のある日付を選んで下さい")
        assertEquals("", app.text(R.id.textView2))
        app.pickDay(2019, 6, 15)
        // No schedule exists for June 2019, so the toast appears and spinner1 stays empty.
        waitForToast("出走馬が確定していません")
        assertEquals(0, app.findViewById<Spinner>(R.id.spinner1).count)
        // No server answers: a loopback port that nothing listens on.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("keibasite.url", "http://127.0.0.1:$closed")
        // The previous toast already had this text, so without the reset waitForToast would pass
        // at once.
        ShadowToast.reset()
        app.pickDay(2020, 6, 13)
        waitForToast("出走馬が確定していません")
    }
}

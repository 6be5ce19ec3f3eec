package e.masa.kantan2

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RaceDayTest {
    @Test
    fun pickingADayAMeetingAndARaceGivesTheRaceId() {
        val app = startApp()
        app.pickRace(2020, 6, 13, "2回阪神5日", "11R", "2009020511")
        assertEquals("2020/06/13", app.text(R.id.textView2))
        assertEquals(listOf("3回東京5日", "2回阪神5日"), app.findViewById<Spinner>(R.id.spinner1).items())
        assertEquals((1..12).map { "%02dR".format(it) }, app.findViewById<Spinner>(R.id.spinner2).items())
    }

    @Test
    fun aDayHoldsOneToThreeMeetings() {
        val app = startApp()
        for ((day, meetings) in listOf(27 to listOf("1回函館3日"), 20 to listOf("3回東京7日", "2回阪神7日", "1回函館1日"))) {
            app.pickDay(2020, 6, day)
            waitFor { app.findViewById<Spinner>(R.id.spinner1).items() == meetings }
        }
    }

    @Test
    fun aDayWithoutRacingOrAMonthWithoutAPageIsRefused() {
        val app = startApp()
        app.pickDay(2020, 6, 10)
        waitForToast("競馬開催のある日付を選んで下さい")
        assertEquals("", app.text(R.id.textView2))
        app.pickDay(2019, 6, 15)
        waitForToast("出走馬が確定していません")
        assertEquals(0, app.findViewById<Spinner>(R.id.spinner1).count)
    }
}

/*
 * Robolectric tests of the starting screen. The first checks the button labels, that all three
 * tables start with no rows, and which tables are visible. The second checks that button3 and
 * button2 switch which table is shown, so only one of the three is visible at a time.
 */
package e.masa.kantan2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithItsScreen() {
        val app = startApp()
        assertEquals("日付", app.text(R.id.button4))
        assertEquals("出馬表", app.text(R.id.button))
        assertEquals("予想", app.text(R.id.button1))
        assertEquals("オッズ", app.text(R.id.button5))
        for (table in listOf(R.id.tableLayout, R.id.tableLayout1, R.id.tableLayout2)) assertEquals(0, app.rows(table))
        assertTrue(app.shown(R.id.tableLayout))
        assertFalse(app.shown(R.id.tableLayout1))
    }

    @Test
    fun tableButtonsSwitchTables() {
        val app = startApp()
        // button3 shows tableLayout1 and hides the other two tables, and button2 switches back to
        // tableLayout.
        app.click(R.id.button3)
        assertTrue(app.shown(R.id.tableLayout1))
        assertFalse(app.shown(R.id.tableLayout) || app.shown(R.id.tableLayout2))
        app.click(R.id.button2)
        assertTrue(app.shown(R.id.tableLayout))
        assertFalse(app.shown(R.id.tableLayout1) || app.shown(R.id.tableLayout2))
    }
}

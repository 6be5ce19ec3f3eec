/*
 * Turns a selected venue item into course, kaisai and day1 codes on the DpdPicker. It then
 * rebuilds owner.owner.owner.input from all five parts, the same way RaceNumberSelectedListener
 * does.
 */
package e.masa.kantan2

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class VenueSelectedListener(private val owner: DpdPicker) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val spinner = parent as Spinner
        val item = spinner.selectedItem as String
        // The first matching name wins; an item that matches none leaves the previous course in
        // place.
        if (item.contains("札幌")) {
            owner.setCourse("01")
        } else if (item.contains("函館")) {
            owner.setCourse("02")
        } else if (item.contains("福島")) {
            owner.setCourse("03")
        } else if (item.contains("新潟")) {
            owner.setCourse("04")
        } else if (item.contains("東京")) {
            owner.setCourse("05")
        } else if (item.contains("中山")) {
            owner.setCourse("06")
        } else if (item.contains("中京")) {
            owner.setCourse("07")
        } else if (item.contains("京都")) {
            owner.setCourse("08")
        } else if (item.contains("阪神")) {
            owner.setCourse("09")
        } else if (item.contains("小倉")) {
            owner.setCourse("10")
        }
        val kaisaiEnd = item.indexOf("回")
        // kaisai is "0" plus the text before 回, so "3回…" gives "03"; if 回 is absent, indexOf
        // returns -1 and substring throws.
        owner.setkaisai("0" + item.substring(0, kaisaiEnd))
        val dayEnd = item.indexOf("日")
        // Day digits are read from index 4 up to 日, so a single-digit day 5 gives "05" and day 11
        // first gives "011" before the trim below.
        owner.setDay1("0" + item.substring(4, dayEnd))

        // two-digit days must not keep the leading zero
        if (owner.day1 == "010" || owner.day1 == "011" || owner.day1 == "012" || owner.day1 == "013") {
            owner.setDay1(item.substring(4, dayEnd))
        }
        // Input is rebuilt after every selection, whether or not course matched.
        owner.owner.owner.input = (owner.year1 + owner.course + owner.kaisai + owner.day1 + owner.race)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}

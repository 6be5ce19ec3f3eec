/*
 * When a race item is picked, stores the item's first two characters as the race and rebuilds
 * owner.owner.owner.input from year1, course, kaisai, day1 and race.
 */
package e.masa.kantan2

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class RaceNumberSelectedListener(private val owner: DpdPicker) :
        AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val spinner = parent as Spinner
        val item = spinner.selectedItem as String
        // substring throws if the item has fewer than two characters.
        val str = item.substring(0, 2)
        owner.setRace(str)
        owner.owner.owner.input = (owner.year1 + owner.course + owner.kaisai + owner.day1 + owner.race)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}

/*
 * Holds five string parts of a race choice, each empty until set. The four codes are private,
 * change only through their setters and are read through get-only properties, while year1 is a
 * public var set directly. The class is abstract and implements Runnable, so a subclass supplies
 * run.
 */
package e.masa.kantan2

/**
 * The race being picked on a race day: the spinners' listeners set its parts, and MainActivity's
 * input is joined from them as year1 + course + kaisai + day1 + race.
 */
abstract class DpdPicker(val owner: DatePickerListener) : Runnable {
    var year1 = ""
    private var courseCode = ""
    private var kaisaiCode = ""
    private var dayCode = ""
    private var raceCode = ""
    val course get() = courseCode
    val kaisai get() = kaisaiCode
    val day1 get() = dayCode
    val race get() = raceCode

    fun setCourse(course: String) { courseCode = course }
    fun setkaisai(kaisai: String) { kaisaiCode = kaisai }
    fun setDay1(day1: String) { dayCode = day1 }
    fun setRace(race: String) { raceCode = race }
}

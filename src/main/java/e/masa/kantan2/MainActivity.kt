/*
 * Runs one screen that fetches a race card, odds and a forecast in background coroutines and draws
 * the results into tables. Each fetch button makes fresh lists and hands them to a task object
 * launched in GlobalScope. The race card lists are kept in fields, so a later tap on the table
 * button can read them on the main thread through the handler. The two table buttons each show one
 * of three TableLayouts and hide the other two, inflating one striped row per list entry. The race
 * card has to be fetched before its table is drawn, and every list a table reads must be at least
 * as long as the one that sets its row count.
 */
package e.masa.kantan2

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * All state lives in fields and lazily built views, and onCreate ignores the saved bundle, so a
 * recreated activity, for example after a rotation, starts with empty lists and has to fetch
 * again.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Built during construction on the main thread with the no-argument constructor, so it posts
     * to the main looper; button2 and button3 use it to defer the table build until the current
     * click handler returns.
     */
    val handler = Handler()
    var input = ""
    // Set by Button1Task once the runners are confirmed; the forecast runs only then.
    var throughStart = false

    /**
     * The forecast job also reports to a button, a code line and a list adapter that this screen
     * does not show (it draws tableLayout1 and textView1 instead); these take what it writes.
     */
    val button1 by lazy { Button(this) }
    /**
     * With lazy, each view is built on first use rather than while the activity object is
     * constructed, before it has a base context; the default lazy mode is synchronized, so
     * concurrent first accesses still get one instance.
     */
    val tvCode by lazy { TextView(this) }
    /**
     * No backing list is passed, so the adapter starts empty and holds only the items added to it
     * later.
     */
    val adapterBasic by lazy { ArrayAdapter<String>(this, R.layout.spinner_item) }

    /**
     * Declared var because button() swaps in new lists on each fetch. The six lists are read by
     * index together in button2, and raceColumn2 is also read in button3.
     */
    private var raceColumn1 = ArrayList<String>()
    private var raceColumn2 = ArrayList<String>()
    private var raceColumn3 = ArrayList<String>()
    private var raceColumn4 = ArrayList<String>()
    private var raceColumn5 = ArrayList<String>()
    private var raceColumn6 = ArrayList<String>()
    /**
     * These are never replaced. oddsColumn2 sets the row count in button3, so each of the other
     * odds columns must have at least as many entries, or the build throws
     * IndexOutOfBoundsException.
     */
    private val oddsColumn2 = ArrayList<String>()
    private val oddsColumn3 = ArrayList<String>()
    private val oddsColumn4 = ArrayList<String>()
    private val oddsColumn5 = ArrayList<String>()
    private val oddsColumn6 = ArrayList<String>()
    private val oddsColumn7 = ArrayList<String>()
    private val oddsColumn8 = ArrayList<String>()
    private val oddsColumn9 = ArrayList<String>()
    private val oddsColumn10 = ArrayList<String>()
    private val oddsColumn11 = ArrayList<String>()
    private val oddsColumn12 = ArrayList<String>()
    private val oddsColumn13 = ArrayList<String>()
    private val oddsColumn14 = ArrayList<String>()

    /**
     * Each listener only forwards to the matching method: button4 picks a date, button fetches the
     * race card, button1 forecasts, button2 and button3 draw the race and odds tables, and button5
     * fetches odds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.button4).setOnClickListener { button4() }
        findViewById<Button>(R.id.button).setOnClickListener { button() }
        findViewById<Button>(R.id.button1).setOnClickListener { button1() }
        findViewById<Button>(R.id.button2).setOnClickListener { button2() }
        findViewById<Button>(R.id.button3).setOnClickListener { button3() }
        findViewById<Button>(R.id.button5).setOnClickListener { button5() }
    }

    // 日付選択ダイアログを表示
    private fun button4() {
        // The picker opens on the current date in the default time zone. Calendar.MONTH is
        // zero-based, and so is DatePickerDialog's month argument, so it is passed through
        // unchanged.
        val calendar = Calendar.getInstance()

        DatePickerDialog(
            this,
            DatePickerListener(this),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // 出馬表ボタンクリックイベント定義
    private fun button() {
        // The toast is shown on the main thread before the task starts, so it appears even if the
        // fetch later fails.
        Toast.makeText(this, "出馬表を取得しています", Toast.LENGTH_SHORT).show()

        // Each tap hands ButtonSearchTask a fresh set of lists, which button2 reads.
        raceColumn1 = ArrayList<String>()
        raceColumn2 = ArrayList<String>()
        raceColumn3 = ArrayList<String>()
        raceColumn4 = ArrayList<String>()
        raceColumn5 = ArrayList<String>()
        raceColumn6 = ArrayList<String>()

        // With no dispatcher given, launch runs the task on Dispatchers.Default, off the main
        // thread. Because the scope is GlobalScope, the job is not cancelled when the activity
        // finishes, and it holds this activity until it ends. If button2 is tapped before the task
        // has finished, the table shows whatever the lists hold when the posted block runs.
        GlobalScope.launch(
            block = ButtonSearchTask(
                this,
                raceColumn1,
                raceColumn2,
                raceColumn3,
                raceColumn4,
                raceColumn5,
                raceColumn6
            )
        )
    }

    // 予想ボタンクリックイベント定義
    private fun button1() {
        // LENGTH_LONG keeps the notice up longer than the fetch toasts.
        Toast.makeText(this, "予想しています", Toast.LENGTH_LONG).show()

        // The lists are local and fresh on each tap, so only this job's run sees them; the
        // activity keeps no reference to them.
        val horseNumbers = ArrayList<String>()
        val horseNames = ArrayList<String>()
        val statuses = ArrayList<String>()
        val overallMarks = ArrayList<String>()
        val otherRecordMarks = ArrayList<String>()
        val recordMarks = ArrayList<String>()
        val recordAverageMarks = ArrayList<String>()
        val timeMarks = ArrayList<String>()
        val timeAverageMarks = ArrayList<String>()
        val lastRecordMarks = ArrayList<String>()
        val beforeMarks = ArrayList<String>()
        val afterMarks = ArrayList<String>()
        val middleMarks = ArrayList<String>()
        val ratioMarks = ArrayList<String>()
        val minRatioMarks = ArrayList<String>()
        val numberMarks = ArrayList<String>()

        // Cleared on the main thread before the job is launched, so text from an earlier forecast
        // is gone before the new one begins.
        findViewById<TextView>(R.id.textView1).text = ""

        // The arguments are positional, so this order must match MainActivityButton1Job's
        // constructor exactly.
        GlobalScope.launch(
            block = MainActivityButton1Job(
                this,
                horseNumbers,
                horseNames,
                statuses,
                overallMarks,
                otherRecordMarks,
                recordMarks,
                recordAverageMarks,
                timeMarks,
                timeAverageMarks,
                lastRecordMarks,
                beforeMarks,
                afterMarks,
                middleMarks,
                ratioMarks,
                minRatioMarks,
                numberMarks
            )
        )
    }

    // 出馬表テーブル作成メソッド
    private fun button2() {
        // テーブルを表示
        handler.post {
            // 他の2つのテーブルは非表示
            findViewById<TableLayout>(R.id.tableLayout1).visibility = TableLayout.INVISIBLE
            findViewById<TableLayout>(R.id.tableLayout2).visibility = TableLayout.INVISIBLE

            // INVISIBLE still reserves layout space. Rows from an earlier call or fetch are removed
            // first; child 0 is kept.
            findViewById<TableLayout>(R.id.tableLayout).visibility = TableLayout.VISIBLE
            // Example: after an earlier build of 18 rows there are 19 children, so removeViews(1,
            // 18) leaves only child 0 before new rows are added.
            val childCount = findViewById<TableLayout>(R.id.tableLayout).childCount
            if (childCount > 1) findViewById<TableLayout>(R.id.tableLayout).removeViews(1, childCount - 1)

            var i = 0
            // The row count comes from raceColumn1 alone, so raceColumn2 to raceColumn6 must each
            // have at least this many entries.
            val len = raceColumn1.size
            while (i < len) {

                // Inflating with a null root means the row's own layout_ attributes are not
                // applied; the LayoutParams passed to addView below set its width and height
                // instead.
                val tableRow = layoutInflater.inflate(R.layout.table_row, null) as TableRow

                val rowText1 = tableRow.findViewById(R.id.rowtext1) as TextView
                val rowText2 = tableRow.findViewById(R.id.rowtext2) as TextView
                val rowText3 = tableRow.findViewById(R.id.rowtext3) as TextView
                val rowText4 = tableRow.findViewById(R.id.rowtext4) as TextView
                val rowText5 = tableRow.findViewById(R.id.rowtext5) as TextView
                val rowText6 = tableRow.findViewById(R.id.rowtext6) as TextView

                // 種別に合わせてセルのテキストを設定
                rowText1.text = raceColumn1[i]
                rowText2.text = raceColumn2[i]
                rowText3.text = raceColumn3[i]
                rowText4.text = raceColumn4[i]

                // 出走取消・除外の場合、セルのテキストを赤字で表示
                if (rowText4.text.contains("取消") || rowText4.text.contains("除外")) {
                    rowText4.setTextColor(Color.parseColor("#ff0000"))
                }

                rowText5.text = raceColumn5[i]
                rowText6.text = raceColumn6[i]

                // The frame colour below is set after the stripe, so for frames "1" to "8" it
                // replaces the grey in column one.
                // The index is incremented before the parity test. Row one (i=1) stays unshaded,
                // and rows two and four (i=2, 4) turn grey.
                i++

                // 偶数行の色は薄い灰色
                if (i % 2 == 0) {
                    // Example: a row with frame "3" at i=2 gets grey in all six cells first, then
                    // column one turns red.
                    val row_color = Color.parseColor("#DDDDDD")
                    rowText1.setBackgroundColor(row_color)
                    rowText2.setBackgroundColor(row_color)
                    rowText3.setBackgroundColor(row_color)
                    rowText4.setBackgroundColor(row_color)
                    rowText5.setBackgroundColor(row_color)
                    rowText6.setBackgroundColor(row_color)
                }

                // 枠番の色の設定
                if (rowText1.text == "1") {
                    rowText1.setBackgroundColor(Color.parseColor("#ffffff"))
                } else if (rowText1.text == "2") {
                    rowText1.setBackgroundColor(Color.parseColor("#333333"))
                } else if (rowText1.text == "3") {
                    rowText1.setBackgroundColor(Color.parseColor("#ff0000"))
                } else if (rowText1.text == "4") {
                    rowText1.setBackgroundColor(Color.parseColor("#0000ff"))
                } else if (rowText1.text == "5") {
                    rowText1.setBackgroundColor(Color.parseColor("#ffff00"))
                } else if (rowText1.text == "6") {
                    rowText1.setBackgroundColor(Color.parseColor("#00ff00"))
                } else if (rowText1.text == "7") {
                    rowText1.setBackgroundColor(Color.parseColor("#ff4f02"))
                } else if (rowText1.text == "8") {
                    rowText1.setBackgroundColor(Color.parseColor("#ff00ff"))
                }

                // テーブルに行を追加
                findViewById<TableLayout>(R.id.tableLayout).addView(
                    tableRow,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }

    // オッズテーブル作成メソッド
    private fun button3() {
        // テーブルを表示
        handler.post {
            // 他の2つのテーブルは非表示
            findViewById<TableLayout>(R.id.tableLayout).visibility = TableLayout.INVISIBLE
            // Only tableLayout1 is shown afterwards, so at most one of the three tables is visible
            // once either table button has been used.
            findViewById<TableLayout>(R.id.tableLayout2).visibility = TableLayout.INVISIBLE

            findViewById<TableLayout>(R.id.tableLayout1).visibility = TableLayout.VISIBLE

            var i = 0
            // The first cell reads raceColumn2 at the same index as the odds columns, so the race
            // card and the odds lists must line up row by row, and raceColumn2 must be at least
            // this long.
            val len = oddsColumn2.size
            while (i < len) {

                // table_row1 has fourteen cells, rowtext11 to rowtext24, filled in the same order
                // as the odds columns.
                val tableRow = layoutInflater.inflate(R.layout.table_row1, null) as TableRow

                val rowText11 = tableRow.findViewById(R.id.rowtext11) as TextView
                val rowText12 = tableRow.findViewById(R.id.rowtext12) as TextView
                val rowText13 = tableRow.findViewById(R.id.rowtext13) as TextView
                val rowText14 = tableRow.findViewById(R.id.rowtext14) as TextView
                val rowText15 = tableRow.findViewById(R.id.rowtext15) as TextView
                val rowText16 = tableRow.findViewById(R.id.rowtext16) as TextView
                val rowText17 = tableRow.findViewById(R.id.rowtext17) as TextView
                val rowText18 = tableRow.findViewById(R.id.rowtext18) as TextView
                val rowText19 = tableRow.findViewById(R.id.rowtext19) as TextView
                val rowText20 = tableRow.findViewById(R.id.rowtext20) as TextView
                val rowText21 = tableRow.findViewById(R.id.rowtext21) as TextView
                val rowText22 = tableRow.findViewById(R.id.rowtext22) as TextView
                val rowText23 = tableRow.findViewById(R.id.rowtext23) as TextView
                val rowText24 = tableRow.findViewById(R.id.rowtext24) as TextView

                // 種別に合わせてセルのテキストを設定
                rowText11.text = raceColumn2[i]
                rowText12.text = oddsColumn2[i]
                rowText13.text = oddsColumn3[i]
                rowText14.text = oddsColumn4[i]
                rowText15.text = oddsColumn5[i]
                rowText16.text = oddsColumn6[i]
                rowText17.text = oddsColumn7[i]
                rowText18.text = oddsColumn8[i]
                rowText19.text = oddsColumn9[i]
                rowText20.text = oddsColumn10[i]
                rowText21.text = oddsColumn11[i]
                rowText22.text = oddsColumn12[i]
                rowText23.text = oddsColumn13[i]
                rowText24.text = oddsColumn14[i]

                // Same parity rule as button2: rows at i=2, 4 and so on are grey. This table has
                // no frame colours, so nothing replaces the stripe.
                i++

                // 偶数行の色は薄い灰色
                if (i % 2 == 0) {
                    val row_color = Color.parseColor("#DDDDDD")
                    rowText11.setBackgroundColor(row_color)
                    rowText12.setBackgroundColor(row_color)
                    rowText13.setBackgroundColor(row_color)
                    rowText14.setBackgroundColor(row_color)
                    rowText15.setBackgroundColor(row_color)
                    rowText16.setBackgroundColor(row_color)
                    rowText17.setBackgroundColor(row_color)
                    rowText18.setBackgroundColor(row_color)
                    rowText19.setBackgroundColor(row_color)
                    rowText20.setBackgroundColor(row_color)
                    rowText21.setBackgroundColor(row_color)
                    rowText22.setBackgroundColor(row_color)
                    rowText23.setBackgroundColor(row_color)
                    rowText24.setBackgroundColor(row_color)
                }

                // テーブルに行を追加
                findViewById<TableLayout>(R.id.tableLayout1).addView(
                    tableRow,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }

    // オッズボタンクリックイベント定義
    private fun button5() {
        // The toast is shown before the task is launched, just as in button().
        Toast.makeText(this, "オッズを取得しています", Toast.LENGTH_SHORT).show()
        // All six lists are local and fresh on each tap, and only the task receives them. Note
        // that odds is passed before ranks, in a different order from these declarations.
        val frames = ArrayList<String>()
        val horseNumbers = ArrayList<String>()
        val horseNames = ArrayList<String>()
        val ranks = ArrayList<String>()
        val odds = ArrayList<String>()
        val weights = ArrayList<String>()

        // The arguments are positional, so this order must match ButtonFiveTask's constructor.
        GlobalScope.launch(
            block = ButtonFiveTask(
                this,
                frames,
                horseNumbers,
                horseNames,
                odds,
                ranks,
                weights
            )
        )
    }
}

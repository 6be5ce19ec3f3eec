/*
 * Rebuilds a results table from the listener's parallel string lists and then, for most titles,
 * scores each entry and writes a ranked pick list and a betting hint into textView1. run() first
 * clears and refills tableLayout1 with one inflated row per element of ama. It then picks one set
 * of thirteen column weights from countpace and the text of textView8. Each entry's total is the
 * sum of fixed points for the mark in each scored column times that column's weight, with entries
 * whose asd is "除外" or "取消" forced to 0. Entries are ranked by total with statList breaking ties,
 * totals become deviation scores, and the ranked lines and a hint chosen from the top score and
 * its gaps are appended; every step touches views through listener.activity, so run() must execute
 * on the UI thread.
 */
package e.masa.kantan2

import android.graphics.Color
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlin.math.pow

/**
 * Keeps only its constructor arguments and no state between runs, so each call recomputes
 * everything from the listener's lists and the views' current text. title decides whether scoring
 * happens at all, countpace picks the weight group, and statList supplies tie-breaking values per
 * entry, indexed like ama.
 */
class TableRunnable(private val listener: MainActivityButton1Job, private val title: String, private val countpace: Int, private val statList: ArrayList<ArrayList<Double>>) : Runnable {
    /**
     * The table is built before any title check, so the entries always appear in tableLayout1 even
     * when scoring is skipped further down.
     */
    override fun run() {
        val tbl = listener.activity.findViewById(R.id.tableLayout1) as TableLayout
        val row = tbl.getChildCount()
        // The first child of tableLayout1 is kept and every later one removed, so repeated runs
        // replace the earlier rows instead of stacking new rows under them; with one child or
        // none, removeViews is skipped.
        if (row > 1) {
            tbl.removeViews(1, row - 1)
        }
        // loop over number of rows
        val tableRow1 = arrayOfNulls<TableRow>(listener.ama.size)
        // The size of ama fixes the row count. asb and amb through amm must each hold at least as
        // many elements, or the indexing below throws.
        for (i in listener.ama.indices) {
            // Inflating with a null parent gives the row no layout params from a parent, which is
            // why the addView call further down passes MATCH_PARENT width and WRAP_CONTENT height
            // explicitly.
            tableRow1[i] = listener.activity.layoutInflater.inflate(R.layout.table_row1, null) as TableRow //table_row1を取得
            // The fourteen cells rowtext11 to rowtext24 must all exist in table_row1; the cast to
            // TextView throws if a lookup returns null or another view type.
            val rowText1 = tableRow1[i]?.findViewById(R.id.rowtext11) as TextView
            val rowText2 = tableRow1[i]?.findViewById(R.id.rowtext12) as TextView
            val rowText3 = tableRow1[i]?.findViewById(R.id.rowtext13) as TextView
            val rowText4 = tableRow1[i]?.findViewById(R.id.rowtext14) as TextView
            val rowText5 = tableRow1[i]?.findViewById(R.id.rowtext15) as TextView
            val rowText6 = tableRow1[i]?.findViewById(R.id.rowtext16) as TextView
            val rowText7 = tableRow1[i]?.findViewById(R.id.rowtext17) as TextView
            val rowText8 = tableRow1[i]?.findViewById(R.id.rowtext18) as TextView
            val rowText9 = tableRow1[i]?.findViewById(R.id.rowtext19) as TextView
            val rowText10 = tableRow1[i]?.findViewById(R.id.rowtext20) as TextView
            val rowText11 = tableRow1[i]?.findViewById(R.id.rowtext21) as TextView
            val rowText12 = tableRow1[i]?.findViewById(R.id.rowtext22) as TextView
            val rowText13 = tableRow1[i]?.findViewById(R.id.rowtext23) as TextView
            val rowText14 = tableRow1[i]?.findViewById(R.id.rowtext24) as TextView
            // On screen the columns run asb first, then ama through amm. asb is shown but is not
            // one of the thirteen scored columns, and it is read again only through asb[0] to pick
            // the output line format.
            rowText1.text = listener.asb[i]
            rowText2.text = listener.ama[i]
            rowText3.text = listener.amb[i]
            rowText4.text = listener.amc[i]
            rowText5.text = listener.amd[i]
            rowText6.text = listener.ame[i]
            rowText7.text = listener.amf[i]
            rowText8.text = listener.amg[i]
            rowText9.text = listener.amh[i]
            rowText10.text = listener.ami[i]
            rowText11.text = listener.amj[i]
            rowText12.text = listener.amk[i]
            rowText13.text = listener.aml[i]
            rowText14.text = listener.amm[i]
            // (i + 1) % 2 == 0 holds for i = 1, 3, 5 and so on, so the second, fourth and later
            // even-numbered rows get the grey background while the odd rows keep the layout's own.
            if ((i + 1) % 2 == 0) {
                // The colour is set on each of the fourteen TextViews rather than on the row
                // itself, so any new cell added to the row needs its own call here.
                val color = Color.parseColor("#DDDDDD")
                rowText1.setBackgroundColor(color)
                rowText2.setBackgroundColor(color)
                rowText3.setBackgroundColor(color)
                rowText4.setBackgroundColor(color)
                rowText5.setBackgroundColor(color)
                rowText6.setBackgroundColor(color)
                rowText7.setBackgroundColor(color)
                rowText8.setBackgroundColor(color)
                rowText9.setBackgroundColor(color)
                rowText10.setBackgroundColor(color)
                rowText11.setBackgroundColor(color)
                rowText12.setBackgroundColor(color)
                rowText13.setBackgroundColor(color)
                rowText14.setBackgroundColor(color)


            }

            (listener.activity.findViewById(R.id.tableLayout1) as TableLayout).addView(tableRow1[i], TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT))
            (listener.activity.findViewById(R.id.tableLayout) as TableLayout).visibility = View.INVISIBLE
            (listener.activity.findViewById(R.id.tableLayout2) as TableLayout).visibility = View.INVISIBLE
            (listener.activity.findViewById(R.id.tableLayout1) as TableLayout).visibility = View.VISIBLE
        }

        (listener.activity.findViewById(R.id.textView1) as TextView).text = ""
        // All thirteen weights are assigned in every branch of the when below, including each
        // else, which is what lets the compiler treat them as definitely assigned before the
        // scoring loop reads them.
        var oit1: Double
        var oit2: Double
        var oit3: Double
        var oit4: Double
        var oit5: Double
        var oit6: Double
        var oit7: Double
        var mark1: Double
        var mark2: Double
        var mark3: Double
        var mark4: Double
        var mark5: Double
        var mark6: Double
        // For any title containing 新馬, 障害 or ジャンプ the method returns right after the table is
        // built. In that case no weights, ranks or text are produced and textView1 is left empty.
        if ((title.contains("新馬")) || (title.contains("障害")) || (title.contains("ジャンプ"))) {
            (listener.activity.findViewById(R.id.textView1) as TextView).text = ""
            return
        } else {
            // column weights chosen by pace and track condition
            when {
                // countpace picks the weight set. 4 or more uses the H set, 2 or 3 the M set, and
                // anything lower the S set.
                countpace >= 4 -> {
                    // Each inner branch reads textView8's text. Its prefix, 芝 or ダ, picks the
                    // surface group, and the substring after the full-width colon picks the set;
                    // the first matching branch wins. Text that matches none falls to else, where
                    // all weights are 0 and no heading is appended. Within the H group, mark4
                    // (amk) gets 2.0 to 3.0, against 1.0 to 1.5 in the M group and 0.5 to 1.0 in
                    // the S group.
                    when {
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                                && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良"))
                                        || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))) -> {
                            // The heading names surface, condition and pace group. It is appended
                            // after textView1 was cleared, so it becomes the first line of the
                            // output.
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：良　Hペース予想\n\n")
                            // Across every matched set, oit1 to oit4 are 1, 2, 2, 1 and mark1 and
                            // mark2 are 1 and 2. Only oit5 to oit7 and mark3 to mark6 vary with
                            // pace and condition.
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 4.0
                            oit6 = 2.0
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 3.0
                            mark4 = 3.0
                            mark5 = 0.5
                            mark6 = 0.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                                && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：稍重　Hペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 2.0
                            oit6 = 1.0
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 2.5
                            mark4 = 2.5
                            mark5 = 1.0
                            mark6 = 1.0
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝") && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重")) || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：重・不良　Hペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 1.0
                            oit6 = 0.5
                            oit7 = 0.5
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 2.0
                            mark4 = 2.0
                            mark5 = 1.5
                            mark6 = 2.0
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ") && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良")) || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：良　Hペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 2.0
                            oit6 = 1.0
                            oit7 = 0.5
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 2.5
                            mark4 = 3.0
                            mark5 = 1.0
                            mark6 = 0.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ") && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：稍重　Hペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 3.0
                            oit6 = 1.5
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 3.0
                            mark4 = 3.0
                            mark5 = 1.5
                            mark6 = 1.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ") && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重")) || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：重・不良　Hペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 4.0
                            oit6 = 2.0
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 3.0
                            mark4 = 3.0
                            mark5 = 2.0
                            mark6 = 2.0
                        }
                        else -> {
                            // All-zero weights make every total 0.0 whatever the marks are.
                            oit1 = 0.0
                            oit2 = 0.0
                            oit3 = 0.0
                            oit4 = 0.0
                            oit5 = 0.0
                            oit6 = 0.0
                            oit7 = 0.0
                            mark1 = 0.0
                            mark2 = 0.0
                            mark3 = 0.0
                            mark4 = 0.0
                            mark5 = 0.0
                            mark6 = 0.0
                        }
                    }
                }
                // The M sets sit between the other two groups: mark4 is 1.0 or 1.5 and mark5
                // ranges from 1.5 to 2.5.
                countpace >= 2 ->  when {
                    ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                            && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良"))
                            || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))) -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("芝：良　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 3.0
                        oit6 = 1.5
                        oit7 = 1.0
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 2.5
                        mark4 = 1.5
                        mark5 = 1.5
                        mark6 = 0.5
                    }
                    ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                            && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("芝：稍重　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 1.5
                        oit6 = 1.0
                        oit7 = 1.0
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 2.0
                        mark4 = 1.5
                        mark5 = 1.5
                        mark6 = 1.0
                    }
                    ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                            && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重"))
                            || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("芝：重・不良　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 1.0
                        oit6 = 0.5
                        oit7 = 0.5
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 1.5
                        mark4 = 1.0
                        mark5 = 2.0
                        mark6 = 2.0
                    }
                    (listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ")
                            && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良"))
                            || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))
                    -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：良　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 2.5
                        oit6 = 1.0
                        oit7 = 0.5
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 2.0
                        mark4 = 1.5
                        mark5 = 1.5
                        mark6 = 0.5
                    }
                    ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ") && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：稍重　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 3.0
                        oit6 = 1.5
                        oit7 = 1.0
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 2.0
                        mark4 = 1.5
                        mark5 = 2.0
                        mark6 = 1.5
                    }
                    ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ")
                            && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重"))
                            || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                        listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：重・不良　Mペース予想\n\n")
                        oit1 = 1.0
                        oit2 = 2.0
                        oit3 = 2.0
                        oit4 = 1.0
                        oit5 = 4.0
                        oit6 = 2.0
                        oit7 = 1.0
                        mark1 = 1.0
                        mark2 = 2.0
                        mark3 = 2.0
                        mark4 = 1.5
                        mark5 = 2.5
                        mark6 = 2.0
                    }
                    else -> {
                        oit1 = 0.0
                        oit2 = 0.0
                        oit3 = 0.0
                        oit4 = 0.0
                        oit5 = 0.0
                        oit6 = 0.0
                        oit7 = 0.0
                        mark1 = 0.0
                        mark2 = 0.0
                        mark3 = 0.0
                        mark4 = 0.0
                        mark5 = 0.0
                        mark6 = 0.0
                    }
                }
                else -> {
                    // Each S set gives mark5 (the aml column) a weight of 3.0 or 3.5. H sets use
                    // 0.5 to 2.0 for it and M sets use 1.5 to 2.5.
                    when {
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                                && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良"))
                                || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：良　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 2.0
                            oit6 = 1.0
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 1.5
                            mark4 = 1.0
                            mark5 = 3.0
                            mark6 = 0.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                                && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：稍重　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 1.0
                            oit6 = 0.5
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 1.0
                            mark4 = 0.5
                            mark5 = 3.5
                            mark6 = 1.0
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("芝")
                                && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重"))
                                || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("芝：重・不良　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 1.0
                            oit6 = 0.5
                            oit7 = 0.5
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 1.0
                            mark4 = 0.5
                            mark5 = 3.5
                            mark6 = 2.0
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ")
                                && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：良"))
                                || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：－")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：良　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 1.0
                            oit6 = 0.5
                            oit7 = 0.5
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 1.0
                            mark4 = 0.5
                            mark5 = 3.0
                            mark6 = 0.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ")
                                && ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：稍重"))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：稍重　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 2.0
                            oit6 = 1.0
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 2.0
                            mark4 = 1.0
                            mark5 = 3.5
                            mark6 = 1.5
                        }
                        ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().startsWith("ダ")
                                && (((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：重"))
                                || ((listener.activity.findViewById(R.id.textView8) as TextView).text.toString().contains("：不良")))) -> {
                            listener.activity.findViewById<TextView>(R.id.textView1).append("ダ：重・不良　Sペース予想\n\n")
                            oit1 = 1.0
                            oit2 = 2.0
                            oit3 = 2.0
                            oit4 = 1.0
                            oit5 = 2.5
                            oit6 = 1.5
                            oit7 = 1.0
                            mark1 = 1.0
                            mark2 = 2.0
                            mark3 = 2.0
                            mark4 = 1.0
                            mark5 = 3.5
                            mark6 = 2.0
                        }
                        else -> {
                            oit1 = 0.0
                            oit2 = 0.0
                            oit3 = 0.0
                            oit4 = 0.0
                            oit5 = 0.0
                            oit6 = 0.0
                            oit7 = 0.0
                            mark1 = 0.0
                            mark2 = 0.0
                            mark3 = 0.0
                            mark4 = 0.0
                            mark5 = 0.0
                            mark6 = 0.0
                        }
                    }
                }
            }
        }
        // Holds one score per entry, index-aligned with ama. It first holds the weighted sum and
        // is later overwritten in place with the deviation score.
        val total = DoubleArray(listener.ama.size)
        for (h in listener.ama.indices) {
            val tbg = listener.ama[h]
            var tot = 0.0
            // Each column adds 10 times its weight for ◎, 7 times for ◯ and 4 times for △; any
            // other string, such as an empty cell, adds nothing. The pairing is positional: ama
            // uses oit1 and amb oit2 through amg with oit7, then amh uses mark1 through amm with
            // mark6. Example: under the H set for 芝 with ：良, an entry with ◯ in ama, ◎ in amb and
            // △ in ame scores 7×1 + 10×2 + 4×4 = 43.
            when (tbg) {
                "◯" -> tot += (7 * oit1)
                "◎" -> tot += (10 * oit1)
                "△" -> tot += (4 * oit1)
            }
            val tbh = listener.amb[h]
            when (tbh) {
                "◯" -> tot += (7 * oit2)
                "◎" -> tot += (10 * oit2)
                "△" -> tot += (4 * oit2)
            }
            val tbi = listener.amc[h]
            when (tbi) {
                "◯" -> tot += (7 * oit3)
                "◎" -> tot += (10 * oit3)
                "△" -> tot += (4 * oit3)
            }
            val tbj = listener.amd[h]
            when (tbj) {
                "◯" -> tot += (7 * oit4)
                "◎" -> tot += (10 * oit4)
                "△" -> tot += (4 * oit4)
            }
            val tbk = listener.ame[h]
            when (tbk) {
                "◯" -> tot += (7 * oit5)
                "◎" -> tot += (10 * oit5)
                "△" -> tot += (4 * oit5)
            }
            val tbl = listener.amf[h]
            when (tbl) {
                "◯" -> tot += (7 * oit6)
                "◎" -> tot += (10 * oit6)
                "△" -> tot += (4 * oit6)
            }
            val tbm = listener.amg[h]
            when (tbm) {
                "◯" -> tot += (7 * oit7)
                "◎" -> tot += (10 * oit7)
                "△" -> tot += (4 * oit7)
            }
            val tbn = listener.amh[h]
            when (tbn) {
                "◯" -> tot += (7 * mark1)
                "◎" -> tot += (10 * mark1)
                "△" -> tot += (4 * mark1)
            }
            val tbo = listener.ami[h]
            when (tbo) {
                "◯" -> tot += (7 * mark2)
                "◎" -> tot += (10 * mark2)
                "△" -> tot += (4 * mark2)
            }
            val tbp = listener.amj[h]
            when (tbp) {
                "◯" -> tot += (7 * mark3)
                "◎" -> tot += (10 * mark3)
                "△" -> tot += (4 * mark3)
            }
            val tbq = listener.amk[h]
            when (tbq) {
                "◯" -> tot += (7 * mark4)
                "◎" -> tot += (10 * mark4)
                "△" -> tot += (4 * mark4)
            }
            val tbr = listener.aml[h]
            when (tbr) {
                "◯" -> tot += (7 * mark5)
                "◎" -> tot += (10 * mark5)
                "△" -> tot += (4 * mark5)
            }
            val tbs = listener.amm[h]
            when (tbs) {
                "◯" -> tot += (7 * mark6)
                "◎" -> tot += (10 * mark6)
                "△" -> tot += (4 * mark6)
            }
            val tbt = listener.asd[h]
            // Only these two exact asd strings zero the score. Their marks are still summed above
            // but then discarded, and asd must be at least as long as ama.
            if ((tbt  != "除外") && (tbt  != "取消")) {
                total[h] = tot
            } else {
                total[h] = 0.0
            }
        }

        // Becomes the sum of all totals and is later divided by the count of counted entries to
        // give the mean.
        var total2 : Double
        // Both arrays are sized by ama like total. rank is filled by the nested loop below, and
        // ret starts as empty strings and receives the formatted deviation scores that the output
        // lines print.
        val rank = IntArray(listener.ama.size)
        val ret = Array(listener.ama.size) { "" }
        // rank by score; ties are broken by the values in statList
        for (j in listener.ama.indices) {
            // Excluded entries all score 0, so they tie near the bottom and are ordered among
            // themselves only by statList.
            rank[j] = 1
            // Each entry is compared with every entry, itself included. The j != l guards keep an
            // entry from counting against itself in the tie branches, while total[j] < total[j] is
            // already false. Ranking reads the raw weighted sums with exact Double equality; the
            // deviation step later rewrites total in place.
            for (l in listener.ama.indices) {
                // Rank is 1 plus the number of other entries that beat this one. A higher total
                // wins. On equal totals the entry with the smaller statList[..][2] value wins, then on
                // equal [2] the smaller [3], so a larger value here pushes this entry down. Entries
                // equal on all three get the same rank and the next rank number is skipped: two
                // entries at rank 1 leave no rank 2.
                // Each statList entry must hold values at index 2 and 3, because both are read
                // whenever the branches before them fail. statList must be at least as long as ama.
                if (total[j] < total[l]) {
                    // Example: totals 40, 43 and 43 with statList[..][2] of 5.0, 3.0 and 3.0 and
                    // [3] of 1.0, 2.0 and 1.0. Entry 0 is beaten by both others and gets rank 3.
                    // Entry 1 equals entry 2 on total and [2] but has the larger [3], so it gets
                    // rank 2, and entry 2 gets rank 1.
                    rank[j] += 1
                } else if ((statList[j][2].compareTo(statList[l][2]) == 1)
                        && (total[j] == total[l]) && j != l) {
                    rank[j] += 1
                } else if ((statList[j][3].compareTo(statList[l][3]) == 1)
                        && (statList[j][2] == statList[l][2]) && (total[j] == total[l]) && j != l) {
                    rank[j] += 1
                }
            }
        }
        // Excluded entries add 0.0 here, so the sum equals the sum over counted entries only.
        total2 = 0.0
        for (m in listener.ama.indices) {
            total2 += total[m]
        }
        // excluded and cancelled entries are left out of mean and deviation
        var excluded = 0
        // Uses the same exact test as the zeroing step, so the mean and deviation cover exactly
        // the entries that kept a real score.
        for (m in listener.ama.indices) {
            if ((listener.asd[m] == "除外") || (listener.asd[m] == "取消")) {
                excluded += 1
            }
        }
        // The mean divides by ama.size minus the count of 除外 and 取消 entries, not by the full list
        // size.
        val z = total2 / (listener.ama.size - excluded)
        // Accumulates squared differences from the mean over counted entries only; excluded
        // entries are skipped rather than added as zeros.
        var zz = 0.0
        for (n in listener.ama.indices) {
            if ((listener.asd[n] != "除外") && (listener.asd[n] != "取消")) zz += (total[n] - z).pow(2)
        }
        // The divisor is the count itself, not the count minus one, so this is the population
        // standard deviation of the counted totals.
        val stdev = Math.sqrt(zz / (listener.ama.size - excluded))
        // convert scores to deviation values (mean 50, deviation 10)
        for (o in listener.ama.indices) {
            // Example: counted totals 30, 20 and 10 give z = 20, zz = 200 and stdev ≈ 8.165. So 30
            // becomes (10 / 8.165) × 10 + 50 ≈ 62.25, and 10 becomes about 37.75. Excluded entries
            // are converted too, from their 0.0, but they keep the rank they got from the raw
            // totals.
            total[o] = (((total[o] - z) / stdev) * 10) + 50
            // %.2f rounds to two decimals using the default locale, so the decimal separator
            // follows the device settings.
            ret[o] = String.format("%.2f", total[o])
        }
        // This loop and the six after it each scan all entries for one rank. Lines therefore come
        // out in rank order and, within a rank, in list order, and tied entries each get their own
        // line with the same mark.
        for (p in listener.ama.indices) {
            // When asb[0] is "-", lines omit the number; otherwise p + 1, the one-based list
            // position, is printed before asc[p]. Only the first element of asb is checked, so the
            // choice applies to every line.
            if (listener.asb[0] == "-") {
                if (rank[p] == 1)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("◎      " + listener.asc[p] + "  " + ret[p] + "\n")
            } else {
                if (rank[p] == 1)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("◎    " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
            }
        }
        // Rank 2 follows the same pattern with ◯, and rank 3 with ▲ in the next loop. Both are
        // printed whatever their deviation score.
        for (p in listener.ama.indices) {
            if (listener.asb[0] == "-") {
                if (rank[p] == 2)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("◯      " + listener.asc[p] + "  " + ret[p] + "\n")
            }else {
                if (rank[p] == 2)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("◯    " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
            }
        }
        for (p in listener.ama.indices) {
            if (listener.asb[0] == "-") {
                if (rank[p] == 3)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("▲      " + listener.asc[p] + "  " + ret[p] + "\n")
            } else {
                if (rank[p] == 3)
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("▲    " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
            }
        }
        // From rank 4 on, an entry also needs a deviation score above 50.5, a little above the
        // mean of 50. Rank numbers skip on ties, so if two entries share rank 3, none has rank 4
        // and no △1 line appears.
        for (p in listener.ama.indices) {
            if (listener.asb[0] == "-") {
                if ((rank[p] == 4) && total[p] > 50.5) {
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("△1     " + listener.asc[p] + "  " + ret[p] + "\n")
                }
            } else {
                if ((rank[p] == 4) && total[p] > 50.5) {
                    (listener.activity.findViewById(R.id.textView1) as TextView).append("△1   " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
                }
            }
        }
        for (p in listener.ama.indices) {
            // Ranks 5, 6 and 7 also need more than 8, 11 and 14 counted entries. Example: 12
            // entries with one excluded leave 11, so rank 5 can print but rank 6 cannot, since 11
            // is not above 11.
            if ((listener.ama.size - excluded) > 8) {
                if (listener.asb[0] == "-") {
                    if ((rank[p] == 5) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△2     " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                } else {
                    if ((rank[p] == 5) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△2   " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                }
            }
        }
        for (p in listener.ama.indices) {
            if ((listener.ama.size - excluded) > 11) {
                if (listener.asb[0] == "-") {
                    if ((rank[p] == 6) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△3     " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                } else {
                    if ((rank[p] == 6) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△3   " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                }
            }
        }
        for (p in listener.ama.indices) {
            if ((listener.ama.size - excluded) > 14) {
                if (listener.asb[0] == "-") {
                    if ((rank[p] == 7) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△4     " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                } else {
                    if ((rank[p] == 7) && total[p] > 50.5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("△4   " + (p + 1) + "  " + listener.asc[p] + "  " + ret[p] + "\n")
                    }
                }
            }
        }
        // The hint depends on which band the rank 1 deviation score falls in: above 72, above 68
        // up to 72, above 64 up to 68, or 64 and below. The upper three bands compare the gaps
        // from rank 1 to the next ranks against 5, 4.5 and 4 respectively. Every hint is appended
        // with a leading newline.
        for (q in listener.ama.indices) {
            if (rank[q] == 1 && total[q] > 72) {
                for (r in listener.ama.indices) {
                    // One hint is appended per rank 2 entry found. If rank 1 is tied, no entry has
                    // rank 2 and this band appends nothing. If several entries share rank 1, the
                    // outer loop runs for each and can append the hint more than once.
                    if (rank[r] == 2 && total[q] - total[r] < 5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎◯流しで")
                    } else if (rank[r] == 2 && total[q] - total[r] >= 5) {
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎流しで")
                    }
                }
            } else if (rank[q] == 1 && total[q] > 68 && total[q] <= 72) {
                // Example: rank 1 at 70, rank 2 at 66 and rank 3 at 64 give gaps of 4 and 6. The
                // gap of 4 is below 4.5, so rank 3 is checked, and its gap of 6 is not, so
                // 買い目は◎◯流しで is appended.
                for (r in listener.ama.indices) {
                    if (rank[r] == 2 && total[q] - total[r] < 4.5) {
                        for (s in listener.ama.indices) {
                            if (rank[s] == 3 && total[q] - total[s] < 4.5) {
                                (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎◯▲流しで")
                            } else if (rank[s] == 3 && total[q] - total[s] >= 4.5){
                                (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎◯流しで")
                            }
                        }
                    } else if (rank[r] == 2 && total[q] - total[r] >= 4.5){
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎流しで")
                    }
                }
            } else if (rank[q] == 1 && total[q] > 64 && total[q] <= 68) {
                // In this band every gap uses 4. If ranks 2, 3 and 4 are all within 4 of rank 1,
                // the box hint is appended; otherwise the first gap of 4 or more chooses between
                // the ◎, ◎◯ and ◎◯▲ hints.
                for (r in listener.ama.indices) {
                    if (rank[r] == 2 && total[q] - total[r] < 4) {
                        for (s in listener.ama.indices) {
                            if (rank[s] == 3 && total[q] - total[s] < 4) {
                                for (t in listener.ama.indices) {
                                    // Checks rank 4 only. If no entry holds rank 4, for instance
                                    // after a tie at rank 3, nothing is appended for that rank 3
                                    // entry.
                                    if (rank[t] == 4 && total[q] - total[t] < 4) {
                                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目はボックスで")
                                    } else if (rank[t] == 4 && total[q] - total[t] >= 4){
                                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎◯▲流しで")
                                    }
                                }
                            } else if (rank[s] == 3 && total[q] - total[s] >= 4){
                                (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎◯流しで")
                            }
                        }
                    } else if (rank[r] == 2 && total[q] - total[r] >= 4){
                        (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目は◎流しで")
                    }
                }
            } else if (rank[q] == 1 && total[q] <= 64) {
                (listener.activity.findViewById(R.id.textView1) as TextView).append("\n買い目はボックスで")
            }
        }
    }
}

/*
 * Parses a downloaded race page held in a shared string reference and shows it in the activity:
 * header fields go into text views, and the per-horse columns fill a table. run reads the header
 * values first. It then cuts the shared string down to the part from the contents marker on, and
 * the caller sees that cut too. Next it appends frames, horse numbers, names, statuses, jockeys
 * and trainers to listener's lists, which are read in parallel by row index to build one TableRow
 * per frame. Because it changes views, run has to be executed on the UI thread.
 */
package e.masa.kantan2

import android.graphics.Color
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * html.element must be non-null when run starts, since every access uses !!.
 */
class RaceTableUpdater(private val listener: ButtonSearchTask,
                       private val html:Ref.ObjectRef<String>) : Runnable {

    override fun run() {

        // # get raceNo etc and update view status #
        val startIndexRaceNo:Int = html.element!!.indexOf("<td id=\"raceNo\">", 0)
        val endIndexRaceNo:Int = html.element!!.indexOf("</td>", startIndexRaceNo)
        val raceNo:String = html.element!!.substring(startIndexRaceNo+16, endIndexRaceNo)
        val tv1: TextView = listener.activity.findViewById(R.id.textView5)
        tv1.setVisibility(View.VISIBLE)
        tv1.setText(raceNo)

        val startIndexRaceTitDay =
            html.element!!.indexOf("<p id=\"raceTitDay\" class=\"fntSS\">", 0)
        val endIndexRaceTitDay: Int = html.element!!.indexOf("</p>", startIndexRaceTitDay)
        // 33 is the length of the raceTitDay paragraph tag; the separator spans are then removed
        // from the date line.
        val raceTitDay: String =
            html.element!!.substring(startIndexRaceTitDay + 33, endIndexRaceTitDay)
        val raceTitDay_new: String = raceTitDay.replace("<span>|</span>", "")
        val tv3: TextView = listener.activity.findViewById(R.id.textView6)
        tv3.setText(raceTitDay_new)

        val startIndexRaceTit: Int = html.element!!.indexOf("<h1 class=\"fntB\">", 0)
        val endIndexRaceTit: Int = html.element!!.indexOf("</h1>", startIndexRaceTit)
        // 17 skips the <h1 class="fntB"> tag.
        val raceTit: String = html.element!!.substring(startIndexRaceTit + 17, endIndexRaceTit)
        val tv4: TextView = listener.activity.findViewById(R.id.textView7)
        tv4.setText(raceTit)

        val startIndexRaceTitMeta: Int =
            html.element!!.indexOf("<p id=\"raceTitMeta\" class=\"fntSS gryB\">", 0)
        // The text between the meta paragraph tag and the first " <span>" after it is the plain
        // meta text; the two alt= attributes that follow are read as weather and then field
        // condition.
        val startIndexRaceMeta: Int = html.element!!.indexOf(" <span>", startIndexRaceTitMeta)

        val startIndexWeather: Int = html.element!!.indexOf("alt=", startIndexRaceMeta)
        val endIndexWeather: Int = html.element!!.indexOf("\" />", startIndexWeather)
        val startIndexField: Int = html.element!!.indexOf("alt=", endIndexWeather)
        val endIndexField: Int = html.element!!.indexOf("\" />", startIndexField)

        val raceMeta: String
        val raceMeta_before_weather = html.element!!.substring(startIndexRaceTitMeta + 39, startIndexRaceMeta)
        // Offset 5 covers alt= and its opening quote, so an empty attribute such as alt="" makes
        // start + 5 equal the end and both values are shown as dashes; 39 skips the raceTitMeta
        // paragraph tag.
        if(startIndexWeather + 5 == endIndexWeather) {
            raceMeta = raceMeta_before_weather +
                    "　天気：－" +
                    "　馬場：－"
        }else{
            val raceMeta_weather = raceMeta_before_weather + "　天気：" + html.element!!.substring(startIndexWeather + 5, endIndexWeather)
            raceMeta = raceMeta_weather + "　馬場：" + html.element!!.substring(startIndexField + 5, endIndexField)
        }
        val tv5: TextView = listener.activity.findViewById(R.id.textView8)
        tv5.setText(raceMeta)

        // # get elements for table view #
        val startIndexContents: Int = html.element!!.indexOf("<!--- CONTENTS -->", 0)
        // Trimming to the contents marker keeps the column scans below from matching tags in the
        // header part; the trimmed text replaces html.element itself.
        html.element = html.element!!.substring(startIndexContents)

        // get frame number
        val target: String = "<td class=\"txC\"><span"
        var idx_temp_senkuhi: Int
        var idx_temp_frame: Int
        // Each column uses the same scan: indexOf from idx finds the next target at or after idx,
        // and only when it starts exactly at idx is it recorded, so every occurrence is added once
        // and in page order. The target is 21 characters long, and 34 skips it plus 13 more
        // characters of the span tag, taking the text up to </span>.
        for (idx in 0 until html.element!!.length) {
            idx_temp_senkuhi = html.element!!.indexOf(target, idx)
            idx_temp_frame = html.element!!.indexOf("</span>", idx_temp_senkuhi)
            if (idx == idx_temp_senkuhi) {
                listener.frames.add(html.element!!.substring(idx_temp_senkuhi + 34, idx_temp_frame))
            }
        }

        // get horse number
        val target2: String = "<td class=\"txC fntB\">"
        var idx_all: Int
        var idx_no: Int
        for (idx in 0 until html.element!!.length) {
            idx_all = html.element!!.indexOf(target2, idx)
            idx_no = html.element!!.indexOf("</strong>", idx_all)
            if (idx == idx_all) {
                // 29 is the 21-character target plus the 8 characters of <strong>, so the number
                // is the text inside the strong element.
                listener.horseNumbers.add(html.element!!.substring(idx_all + 29, idx_no))
            }
        }

        // get horse name
        val target3: String = "<td class=\"fntN\">"
        var idx_gryn: Int
        var idx_temp_gryn: Int
        var idx_namen: Int
        for (idx in 0 until html.element!!.length) {
            idx_gryn = html.element!!.indexOf(target3, idx)
            idx_temp_gryn = html.element!!.indexOf("<a href=", idx_gryn)
            idx_namen = html.element!!.indexOf("</strong>", idx_temp_gryn)
            if (idx == idx_gryn) {
                // The name starts 47 characters past the next <a href= after the cell and runs up
                // to </strong>.
                listener.horseNames.add(html.element!!.substring(idx_temp_gryn + 47, idx_namen))
            }
        }

        // get status
        val target4 = "<span class=\"fntSS"
        var idx_temp_syoutai: Int
        var idx_syoutai: Int
        for (idx in 0 until html.element!!.length) {
            var syoutai: String = "取消"
            idx_temp_syoutai = html.element!!.indexOf(target4, idx)
            // The status runs from 20 characters past the 18-character target to the next slash.
            idx_syoutai = html.element!!.indexOf("/", idx_temp_syoutai)
            if (idx == idx_temp_syoutai) {
                syoutai = html.element!!.substring(idx_temp_syoutai + 20, idx_syoutai)
                // A keyword only counts when found at an index greater than 0, so text starting
                // with it is kept whole; when both words occur, 取消 wins because it is checked
                // last.
                if (syoutai.indexOf("除外", 0) > 0) syoutai = "除外"
                if (syoutai.indexOf("取消", 0) > 0) syoutai = "取消"
                listener.statuses.add(syoutai)
            }
        }

        // get jockey
        val target5 = "<td class=\"txC\"><a href"
        var idx_temp_jockey: Int
        var idx_jockey: Int
        // target5 and target6 match the same cells, so each such cell adds one jockey, the text
        // between <br /> (6 characters) and </td>, and one trainer below, the link text between
        // /"> and </a>; the two lists grow together.
        for (idx in 0 until html.element!!.length) {
            idx_temp_jockey = html.element!!.indexOf(target5, idx)
            idx_jockey = html.element!!.indexOf("<br />", idx_temp_jockey)
            val idx_jockey2: Int = html.element!!.indexOf("</td>", idx_jockey)
            if (idx == idx_temp_jockey) {
                listener.jockeys.add(html.element!!.substring(idx_jockey + 6, idx_jockey2))
            }
        }

        // get trainer
        val target6 = "<td class=\"txC\"><a href"
        var idx_temp_trainer: Int
        var idx_trainer: Int
        for (idx in 0 until html.element!!.length) {
            idx_temp_trainer = html.element!!.indexOf(target6, idx)
            idx_trainer = html.element!!.indexOf("/\">", idx_temp_trainer)
            val idx_trainer2: Int = html.element!!.indexOf("</a>", idx_temp_trainer)
            if (idx == idx_temp_trainer) {
                listener.trainers.add(html.element!!.substring(idx_trainer + 3, idx_trainer2))
            }
        }


        // # display in table view #
        val childCount = listener.activity.findViewById<TableLayout>(R.id.tableLayout).childCount
        // 先頭行以外の子Viewを削除
        if (childCount > 1) {
            // Row 0 is kept as the header; with 5 children, removeViews(1, 4) leaves only that
            // row.
            listener.activity.findViewById<TableLayout>(R.id.tableLayout).removeViews(1, childCount - 1)
        }

        // Rows follow frames.indices, so every other list must hold at least as many entries as
        // frames or the index lookups throw. Nothing in run clears these lists, so entries from
        // earlier calls stay unless the caller empties them.
        for (rowCounter in listener.frames.indices) {

            // TableRow の取得
            val tableRow = listener.activity.layoutInflater.inflate(R.layout.table_row, null) as TableRow
            // xml への割り当て
            val rowtv1 = tableRow.findViewById<TextView>(R.id.rowtext1)
            val rowtv2 = tableRow.findViewById<TextView>(R.id.rowtext2)
            val rowtv3 = tableRow.findViewById<TextView>(R.id.rowtext3)
            val rowtv4 = tableRow.findViewById<TextView>(R.id.rowtext4)
            val rowtv5 = tableRow.findViewById<TextView>(R.id.rowtext5)
            val rowtv6 = tableRow.findViewById<TextView>(R.id.rowtext6)
            // 内容
            rowtv1.text = listener.frames[rowCounter]
            rowtv2.text = listener.horseNumbers[rowCounter]
            rowtv3.text = listener.horseNames[rowCounter]
            rowtv4.text = listener.statuses[rowCounter]
            if (rowtv4.text.contains("取消") || rowtv4.text.contains("除外")) rowtv4.setTextColor(
                Color.parseColor("#ff0000")
            )
            rowtv5.text = listener.jockeys[rowCounter]
            rowtv6.text = listener.trainers[rowCounter]
            // 偶数はグレーアウト
            if ((rowCounter + 1) % 2 == 0) {
                rowtv1.setBackgroundColor(Color.parseColor("#DDDDDD"))
                rowtv2.setBackgroundColor(Color.parseColor("#DDDDDD"))
                rowtv3.setBackgroundColor(Color.parseColor("#DDDDDD"))
                rowtv4.setBackgroundColor(Color.parseColor("#DDDDDD"))
                rowtv5.setBackgroundColor(Color.parseColor("#DDDDDD"))
                rowtv6.setBackgroundColor(Color.parseColor("#DDDDDD"))
            }
            // 枠番に従って色指定
            if (rowtv1.text.equals("1")) {
                rowtv1.setBackgroundColor(Color.parseColor("#ffffff"))
            }else if (rowtv1.text.equals("2")) {
                rowtv1.setBackgroundColor(Color.parseColor("#333333"))
            }else if (rowtv1.text.equals("3")) {
                rowtv1.setBackgroundColor(Color.parseColor("#ff0000"))
            }else if (rowtv1.text.equals("4")) {
                rowtv1.setBackgroundColor(Color.parseColor("#0000ff"))
            }else if (rowtv1.text.equals("5")) {
                rowtv1.setBackgroundColor(Color.parseColor("#ffff00"))
            }else if (rowtv1.text.equals("6")) {
                rowtv1.setBackgroundColor(Color.parseColor("#00ff00"))
            }else if (rowtv1.text.equals("7")) {
                rowtv1.setBackgroundColor(Color.parseColor("#ff4f02"))
            }else if (rowtv1.text.equals("8")) {
                rowtv1.setBackgroundColor(Color.parseColor("#ff00ff"))
            }
            // テーブルに追加
            listener.activity.findViewById<TableLayout>(R.id.tableLayout).addView(
                tableRow,
                TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
            )

            // HideTableviews
            val tl1: TableLayout = listener.activity.findViewById(R.id.tableLayout1)
            // These visibility changes and the clearing of textView1 sit inside the row loop, so
            // they repeat for every row and do not happen at all when frames is empty.
            tl1.visibility = View.INVISIBLE
            val tl2: TableLayout = listener.activity.findViewById(R.id.tableLayout2)
            tl2.visibility = View.INVISIBLE
            val tl3: TableLayout = listener.activity.findViewById(R.id.tableLayout)
            tl3.visibility = View.VISIBLE

            // textView1 をクリア
            val tv6: TextView = listener.activity.findViewById(R.id.textView1)
            tv6.setText("")

        }
    }
}

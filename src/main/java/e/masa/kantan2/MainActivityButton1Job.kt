/*
 * Turns three HTML result pages into per-runner forecast marks. invoke first runs Button1Task, and
 * only if that sets activity.throughStart does execute run. execute fetches the pages one after
 * another, each awaited before the next starts. It cuts each page between its RACE HEAD and
 * /CONTENTS markers and scans the HTML with chained indexOf offsets. It then fills sixteen lists
 * held by the activity, from asb through aml, and turns rates, ranks and averages into ◎/◯/△
 * marks. At the end it posts an adapter refresh and a TableRunnable on the activity's handler; any
 * page that fails to load or is rejected stops the UI early instead.
 */
package e.masa.kantan2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The constructor takes the sixteen lists behind adapterBasic, and the class itself is the suspend
 * block handed to a coroutine builder. Each list gets one entry per runner, in page order, so
 * position i in every list describes the same runner.
 */
class MainActivityButton1Job(
    val activity: MainActivity,
    val asb: ArrayList<String>,
    val asc: ArrayList<String>,
    val asd: ArrayList<String>,
    val ama: ArrayList<String>,
    val amb: ArrayList<String>,
    val amc: ArrayList<String>,
    val amd: ArrayList<String>,
    val ame: ArrayList<String>,
    val amf: ArrayList<String>,
    val amm: ArrayList<String>,
    val amg: ArrayList<String>,
    val amh: ArrayList<String>,
    val ami: ArrayList<String>,
    val amj: ArrayList<String>,
    val amk: ArrayList<String>,
    val aml: ArrayList<String>
) : suspend (CoroutineScope) -> Unit {
    /**
     * One task instance is shared by the three result fetchers below, so all three pages come from
     * the same task state.
     */
    private val task = Button1Task(activity)

    // The forecast runs only once Button1Task has found the runners confirmed.
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is cleared before task.run(), so a value left over from an earlier press can
        // never start execute.
        activity.throughStart = false
        task.run()
        if (activity.throughStart) execute(scope)
    }

    /**
     * Read on every access, so posts always go to whatever handler the activity currently holds.
     */
    private val handler
        get() = activity.handler

    /**
     * All parsing runs on the coroutine's own thread; only the UI writes are sent through
     * handler.post.
     */
    suspend fun execute(scope: CoroutineScope) {
        // async followed at once by await runs the fetch in its own child coroutine but keeps the
        // pages strictly sequential.
        val first = scope.async { Button1Result(task).run() }
        val html = first.await()

        // A page without the RACE HEAD and /CONTENTS markers (an error page) counts as none.
        if (html == null || html.indexOf("<!--- RACE HEAD -->") == -1 || html.indexOf("<!--- /CONTENTS -->") == -1) {
            // エラーとしてUIを停止する
            handler.post { activity.run {
                button1.text = "OCR認識"
                tvCode.text = "コード"
            } }
            return
        } else if ((html.indexOf("※特別登録馬名表は中央所属馬のみを対象としております") != -1) or (html.indexOf("全競馬場") != -1)) {
            // 表示対象外の場合UIを停止する
            handler.post { activity.run {
                button1.text = "OCR認識"
                tvCode.text = "コード"
                // アダプターをクリアする
                asb.clear()
                asc.clear()
                asd.clear()
                ama.clear()
                amb.clear()
                amc.clear()
                amd.clear()
                ame.clear()
                amf.clear()
                amm.clear()
                amg.clear()
                amh.clear()
                ami.clear()
                amj.clear()
                amk.clear()
                aml.clear()
                adapterBasic.notifyDataSetChanged()
            } }
            return
        }
        // Later searches run on this slice only, so tags outside the markers never match.
        val mainHtml = html.substring(html.indexOf("<!--- RACE HEAD -->"), html.indexOf("<!--- /CONTENTS -->"))
        val listTmp = arrayListOf<ArrayList<String>>()
        val index = mainHtml.indexOf("<h1 class=\"fntB\">")
        val endIndex1 = mainHtml.indexOf("</h1>", index)
        // The title begins 17 characters past the heading tag, which is exactly that tag's length.
        val racename = mainHtml.substring(index + 17, endIndex1)
        // 新馬、障害、ジャンプ
        if (racename.contains("新馬") || racename.contains("障害") || racename.contains("ジャンプ")) {
            // 処理不能なため表示対象外として終了する
            handler.post { activity.run {
                button1.text = "OCR認識"
                tvCode.text = "コード"
                // アダプターをクリアする
                asb.clear()
                asc.clear()
                asd.clear()
                ama.clear()
                amb.clear()
                amc.clear()
                amd.clear()
                ame.clear()
                amf.clear()
                amm.clear()
                amg.clear()
                amh.clear()
                ami.clear()
                amj.clear()
                amk.clear()
                aml.clear()
                adapterBasic.notifyDataSetChanged()
            } }
            return
        }

        // indexOf(tag, i) equals i only when an occurrence starts at i, so each occurrence is
        // added exactly once, in document order. When no tag remains, indexOf returns -1, which
        // never equals i.
        for (i in 0 until mainHtml.length) {
            val start = mainHtml.indexOf("<td class=\"txC fntB\">", i)
            val end = mainHtml.indexOf("</strong>", start)
            if (i == start) {
                // The offset of 29 skips the 21-character tag plus 8 more characters before the
                // number; the text ends at the next </strong>.
                asb.add(mainHtml.substring(start + 29, end))
            }
        }
        for (i in 0 until mainHtml.length) {
            val start = mainHtml.indexOf("<td class=\"fntN\">", i)
            val indexHref = mainHtml.indexOf("<a href=", start)
            val end = mainHtml.indexOf("</strong>", indexHref)
            if (i == start) {
                // The name is taken from 47 characters past the start of the first link after the
                // cell, up to the next </strong>.
                asc.add(mainHtml.substring(indexHref + 47, end))
            }
        }
        for (i in 0 until mainHtml.length) {
            val start = mainHtml.indexOf("<span class=\"fntSS", i)
            val end = mainHtml.indexOf("/", start)
            if (i == start) {
                // The 18-character span prefix plus two more characters are skipped, and the value
                // runs up to the next "/".
                var ret = mainHtml.substring(start + 20, end)
                // A value holding the word anywhere, at its start too, becomes just that word.
                if (ret.indexOf("除外") >= 0) {
                    ret = "除外"
                } else if (ret.indexOf("取消") >= 0) {
                    ret = "取消"
                }
                asd.add(ret)
            }
        }

        // 出走馬ごとの成績欄を読み取る
        for (i in 0 until mainHtml.length) {
            val indexNumber = mainHtml.indexOf("<td class=\"txC fntB\">", i)
            val indexNumberEnd = mainHtml.indexOf("</strong>", indexNumber)
            // The search starts one past the linked txC cell, so it lands on the next txC cell
            // rather than on the linked one.
            val indexCell1 = mainHtml.indexOf("<td class=\"txC\">", mainHtml.indexOf("<td class=\"txC\"><a href", indexNumberEnd) + 1)
            val indexCell1Br = mainHtml.indexOf("<br />", indexCell1)
            val indexCell2 = mainHtml.indexOf("<td class=\"txC\">", indexCell1Br)
            // The +1 moves past the first <br /> so the next search finds the second one;
            // lastRecord is the text after that second break.
            val indexCell2Br1 = mainHtml.indexOf("<br />", indexCell2) + 1
            val indexCell2Br2 = mainHtml.indexOf("<br />", indexCell2Br1)
            val indexCell2End = mainHtml.indexOf("</td>", indexCell2Br2 + 1)
            val indexCell3 = mainHtml.indexOf("<td class=\"txC\">", indexCell2 + 1)
            val indexCell3Br = mainHtml.indexOf("<br />", indexCell3)
            val indexCell4 = mainHtml.indexOf("<td class=\"txC\">", mainHtml.indexOf("<td class=\"txC\">", indexCell3Br) + 1)
            val indexCell4Br1 = mainHtml.indexOf("<br />", indexCell4)
            val indexCell4Br2 = mainHtml.indexOf("<br />", indexCell4Br1 + 1)
            val indexCell4End = mainHtml.indexOf("</td>", indexCell4Br2 + 1)
            val indexCell5 = mainHtml.indexOf("<td class=\"noBdrR\">", indexCell4End)
            val indexCell5Br1 = mainHtml.indexOf("<br />", indexCell5)
            val indexCell5Br2 = mainHtml.indexOf("<br />", indexCell5Br1 + 1)
            val indexCell5End = mainHtml.indexOf("</td>", indexCell5Br2 + 1)
            if (i == indexNumber) {
                val number = mainHtml.substring(indexNumber + 29, indexNumberEnd)
                var overall = mainHtml.substring(indexCell1 + 16, indexCell1Br)
                var lastRecord = mainHtml.substring(indexCell2Br2 + 6, indexCell2End)
                var otherRecord = mainHtml.substring(indexCell3 + 16, indexCell3Br)
                var record1 = mainHtml.substring(indexCell4 + 16, indexCell4Br1)
                var record2 = mainHtml.substring(indexCell4Br1 + 6, indexCell4Br2)
                var record3 = mainHtml.substring(indexCell4Br2 + 6, indexCell4End)
                var time1 = mainHtml.substring(indexCell5 + 19, indexCell5Br1)
                var time2 = mainHtml.substring(indexCell5Br1 + 6, indexCell5Br2)
                var time3 = mainHtml.substring(indexCell5Br2 + 6, indexCell5End)
                // Cells written as a link keep only the link text; the time cells are cut at "("
                // instead.
                overall = stripLink(overall, "</a>")
                lastRecord = stripLink(lastRecord, "</a>")
                otherRecord = stripLink(otherRecord, "</a>")
                record1 = stripLink(record1, "</a>")
                record2 = stripLink(record2, "</a>")
                record3 = stripLink(record3, "</a>")
                time1 = stripLink(time1, "(")
                time2 = stripLink(time2, "(")
                time3 = stripLink(time3, "(")
                // Row layout: 0 number, 1 overall, 2 other, 3–5 the three records, 6–8 the three
                // times, 9 last record. The index-based lookups below depend on this order.
                val row = ArrayList<String>()
                row.add(number)
                row.add(overall)
                row.add(otherRecord)
                row.add(record1)
                row.add(record2)
                row.add(record3)
                row.add(time1)
                row.add(time2)
                row.add(time3)
                row.add(lastRecord)
                listTmp.add(row)
            }
        }

        // ama marks the place rate of the overall record, and amb does the same for the other
        // record.
        for (i in 0 until listTmp.size) {
            ama.add(rateMark(placeRate(listTmp[i][1])))
        }
        for (i in 0 until listTmp.size) {
            amb.add(rateMark(placeRate(listTmp[i][2])))
        }

        val indexMeta = mainHtml.indexOf("<p id=\"raceTitMeta\" class=\"fntSS gryB\">")
        val indexMetaEnd = mainHtml.indexOf(" <span>", indexMeta)
        // raceMeta starts 39 characters in, the length of the paragraph tag, and stops before "
        // <span>". Its ending decides which record and time columns match this race.
        val raceMeta = mainHtml.substring(indexMeta + 39, indexMetaEnd)
        val indexContents = mainHtml.indexOf("<!--- CONTENTS -->")
        val indexGi = mainHtml.indexOf("<th class=\"txC\">GI", indexContents)
        val indexLabel = mainHtml.indexOf("<th class=\"txC\">", indexGi + 1)
        val indexLabelBr1 = mainHtml.indexOf("<br />", indexLabel)
        val indexLabelBr2 = mainHtml.indexOf("<br />", indexLabelBr1 + 1)
        val indexLabelEnd = mainHtml.indexOf("</th>", indexLabelBr2 + 1)
        // Each label skips one character beyond the 16-character th tag and beyond each
        // 6-character break.
        val label1 = mainHtml.substring(indexLabel + 17, indexLabelBr1)
        val label2 = mainHtml.substring(indexLabelBr1 + 7, indexLabelBr2)
        val label3 = mainHtml.substring(indexLabelBr2 + 7, indexLabelEnd)

        // レース条件に合う成績欄を選ぶ
        for (i in 0 until listTmp.size) {
            // label2 is tested first, so if raceMeta ends with more than one label, label2 wins;
            // no match falls back to the same columns as label2.
            val record = when {
                raceMeta.endsWith(label2) -> listTmp[i][4]
                raceMeta.endsWith(label1) -> listTmp[i][3]
                raceMeta.endsWith(label3) -> listTmp[i][5]
                else -> listTmp[i][4]
            }
            amc.add(rateMark(placeRate(record)))
        }
        for (i in 0 until listTmp.size) {
            // Between them recordA and recordB always pick the two records the matching label did
            // not pick. For example, label3 yields columns 3 and 4.
            val recordA = when {
                raceMeta.endsWith(label1) -> listTmp[i][4]
                else -> listTmp[i][3]
            }
            val recordB = when {
                raceMeta.endsWith(label3) -> listTmp[i][4]
                else -> listTmp[i][5]
            }
            // Example: rates of 50.0 and 100.0 average to 75.0, which gives "◯".
            val rate = (placeRate(recordA) + placeRate(recordB)) / 2
            amd.add(rateMark(rate))
        }

        val timeRanks = IntArray(listTmp.size)
        for (i in 0 until listTmp.size) {
            timeRanks[i] = 1
            val column = when {
                raceMeta.endsWith(label2) -> 7
                raceMeta.endsWith(label1) -> 6
                raceMeta.endsWith(label3) -> 8
                else -> 7
            }
            // The initial 1 set above is always overwritten here. A runner with no time gets the
            // field size as its rank.
            timeRanks[i] = timeRank(listTmp, i, column, listTmp.size)
            ame.add(rankMark(timeRanks[i]))
        }

        val otherRanksA = IntArray(listTmp.size)
        val otherRanksB = IntArray(listTmp.size)
        val otherAverages = DoubleArray(listTmp.size)
        for (i in 0 until listTmp.size) {
            otherRanksA[i] = 1
            otherRanksB[i] = 1
            val columns = when {
                raceMeta.endsWith(label2) -> Pair(6, 8)
                raceMeta.endsWith(label1) -> Pair(7, 8)
                raceMeta.endsWith(label3) -> Pair(6, 7)
                else -> Pair(6, 8)
            }
            // A missing time in the two non-matching columns ranks as size/2+2. Example with 12
            // runners: a rank of 3 and a missing time give 3 and 8, averaging 5.5, which gives
            // "△".
            otherRanksA[i] = timeRank(listTmp, i, columns.first, listTmp.size / 2 + 2)
            otherRanksB[i] = timeRank(listTmp, i, columns.second, listTmp.size / 2 + 2)
            otherAverages[i] = arrayOf(otherRanksA[i], otherRanksB[i]).average()
            amf.add(averageMark(otherAverages[i]))
        }

        for (i in 0 until listTmp.size) {
            // asd[i] is paired with row i by position, so this relies on both scans finding
            // runners in the same order.
            var rate = placeRate(listTmp[i][9])
            // 除外・取消の馬は評価しない
            if (asd[i] == "除外" || asd[i] == "取消") {
                rate = 0.0
            }
            amm.add(rateMark(rate))
        }

        // The second page is fetched only after the first page's lists are filled. A failure here
        // leaves those lists filled but not yet shown through the adapter.
        val second = scope.async { Button1ResultPage2(task).run() }
        val html2 = second.await()
        if (html2 == null || html2.indexOf("<!--- RACE HEAD -->") == -1 || html2.indexOf("<!--- /CONTENTS -->") == -1) {
            handler.post { activity.run {
                button1.text = "OCR認識"
                tvCode.text = "コード"
            } }
            return
        }
        val pastHtml = html2.substring(html2.indexOf("<!--- RACE HEAD -->"), html2.indexOf("<!--- /CONTENTS -->"))
        val pastList = arrayListOf<ArrayList<String>>()
        for (i in 0 until pastHtml.length) {
            val indexNumber = pastHtml.indexOf("<td class=\"txC fntB\">", i)
            val indexNumberEnd = pastHtml.indexOf("</strong>", indexNumber)
            // Each runner's five past-run cells are the five <td elements that follow the first
            // txC cell after the linked one.
            val indexRun1 = pastHtml.indexOf("<td", pastHtml.indexOf("<td class=\"txC\"><a href", indexNumberEnd) + 1)
            val indexRun1End = pastHtml.indexOf("</td>", indexRun1)
            val indexRun2 = pastHtml.indexOf("<td", indexRun1End)
            val indexRun2End = pastHtml.indexOf("</td>", indexRun2)
            val indexRun3 = pastHtml.indexOf("<td", indexRun2End)
            val indexRun3End = pastHtml.indexOf("</td>", indexRun3)
            val indexRun4 = pastHtml.indexOf("<td", indexRun3End)
            val indexRun4End = pastHtml.indexOf("</td>", indexRun4)
            val indexRun5 = pastHtml.indexOf("<td", indexRun4End)
            val indexRun5End = pastHtml.indexOf("</td>", indexRun5)
            if (i == indexNumber) {
                val number = pastHtml.substring(indexNumber + 29, indexNumberEnd)
                // The +4 skips "<td" and one more character; pastRaceCell turns an empty cell, or
                // one containing "red", into "－".
                val run1 = pastRaceCell(pastHtml.substring(indexRun1 + 4, indexRun1End))
                val run2 = pastRaceCell(pastHtml.substring(indexRun2 + 4, indexRun2End))
                val run3 = pastRaceCell(pastHtml.substring(indexRun3 + 4, indexRun3End))
                val run4 = pastRaceCell(pastHtml.substring(indexRun4 + 4, indexRun4End))
                val run5 = pastRaceCell(pastHtml.substring(indexRun5 + 4, indexRun5End))
                val row = ArrayList<String>()
                row.add(number)
                row.add(run1)
                row.add(run2)
                row.add(run3)
                row.add(run4)
                row.add(run5)
                pastList.add(row)
            }
        }

        for (i in 0 until pastList.size) {
            // Missing runs come back as 99 for both numbers, and the sums below rely on that.
            val (before1, after1) = pastRaceNumbers(pastList[i][1])
            val (before2, after2) = pastRaceNumbers(pastList[i][2])
            val (before3, after3) = pastRaceNumbers(pastList[i][3])
            val (before4, after4) = pastRaceNumbers(pastList[i][4])
            val (before5, after5) = pastRaceNumbers(pastList[i][5])
            // 99は走っていない欄として平均から外す
            val beforeSum = before1 + before2 + before3 + before4 + before5
            // This works only while the real values total under 99. Example: 3, 5, 99, 99, 4 sum
            // to 210, giving 2 missing, 210 % 99 = 12, and 12 / 3 = 4.0.
            val beforeMissing = beforeSum / 99
            val beforeAverage = if (beforeMissing != 5) (beforeSum % 99).toDouble() / (5 - beforeMissing) else 99.0
            val afterSum = after1 + after2 + after3 + after4 + after5
            val afterMissing = afterSum / 99
            val afterAverage = if (afterMissing != 5) (afterSum % 99).toDouble() / (5 - afterMissing) else 99.0
            // When all five runs are missing the average is 99.0, which averageMark leaves blank.
            amg.add(averageMark(beforeAverage))
            amh.add(averageMark(afterAverage))
        }

        // Third page: it is parsed the same way, but each cell goes through pastTimeCell.
        val third = scope.async { Button1ResultPage3(task).run() }
        val html3 = third.await()
        if (html3 == null || html3.indexOf("<!--- RACE HEAD -->") == -1 || html3.indexOf("<!--- /CONTENTS -->") == -1) {
            handler.post { activity.run {
                button1.text = "OCR認識"
                tvCode.text = "コード"
            } }
            return
        }
        val timeHtml = html3.substring(html3.indexOf("<!--- RACE HEAD -->"), html3.indexOf("<!--- /CONTENTS -->"))
        val timeList = arrayListOf<ArrayList<String>>()
        val statList = arrayListOf<ArrayList<Double>>()
        for (i in 0 until timeHtml.length) {
            val indexNumber = timeHtml.indexOf("<td class=\"txC fntB\">", i)
            val indexNumberEnd = timeHtml.indexOf("</strong>", indexNumber)
            val indexRun1 = timeHtml.indexOf("<td", timeHtml.indexOf("<td class=\"txC\"><a href", indexNumberEnd) + 1)
            val indexRun1End = timeHtml.indexOf("</td>", indexRun1)
            val indexRun2 = timeHtml.indexOf("<td", indexRun1End)
            val indexRun2End = timeHtml.indexOf("</td>", indexRun2)
            val indexRun3 = timeHtml.indexOf("<td", indexRun2End)
            val indexRun3End = timeHtml.indexOf("</td>", indexRun3)
            val indexRun4 = timeHtml.indexOf("<td", indexRun3End)
            val indexRun4End = timeHtml.indexOf("</td>", indexRun4)
            val indexRun5 = timeHtml.indexOf("<td", indexRun4End)
            val indexRun5End = timeHtml.indexOf("</td>", indexRun5)
            if (i == indexNumber) {
                val number = timeHtml.substring(indexNumber + 29, indexNumberEnd)
                val run1 = pastTimeCell(timeHtml.substring(indexRun1 + 4, indexRun1End))
                val run2 = pastTimeCell(timeHtml.substring(indexRun2 + 4, indexRun2End))
                val run3 = pastTimeCell(timeHtml.substring(indexRun3 + 4, indexRun3End))
                val run4 = pastTimeCell(timeHtml.substring(indexRun4 + 4, indexRun4End))
                val run5 = pastTimeCell(timeHtml.substring(indexRun5 + 4, indexRun5End))
                val row = ArrayList<String>()
                row.add(number)
                row.add(run1)
                row.add(run2)
                row.add(run3)
                row.add(run4)
                row.add(run5)
                timeList.add(row)
            }
        }

        var count = 0
        for (i in 0 until timeList.size) {
            // Each cell yields a ratio, a middle value and a number, with 99-style values for
            // missing or excluded runs.
            val (ratio1, middle1, number1) = pastTime(timeList[i][1])
            val (ratio2, middle2, number2) = pastTime(timeList[i][2])
            val (ratio3, middle3, number3) = pastTime(timeList[i][3])
            val (ratio4, middle4, number4) = pastTime(timeList[i][4])
            val (ratio5, middle5, number5) = pastTime(timeList[i][5])
            val ratioSum = ratio1 + ratio2 + ratio3 + ratio4 + ratio5
            val ratioMissing = ratioSum / 99.0
            // ratioMissing is not a whole number, and toInt truncates it. Example: ratios 1.02,
            // 1.01 and three 99s sum to 299.03, giving 3.02 → 3 missing, and 2.03 / 2 = 1.015.
            // Only all five missing gives exactly 5.0.
            val ratioAverage = if (ratioMissing != 5.0) ratioSum % 99.0 / (5 - ratioMissing.toInt()) else 99.0
            val middleSum = middle1 + middle2 + middle3 + middle4 + middle5
            // 直近から続けて走っていない欄を除いて平均する
            val middleAverage = when {
                // A branch applies only when all runs after the leading missing ones are present
                // and total under 9; otherwise the general 99-count formula is used.
                middle1 == 99.0 && middle2 + middle3 + middle4 + middle5 < 9 ->
                    (middle2 + middle3 + middle4 + middle5) / 4
                middle1 == 99.0 && middle2 == 99.0 && middle3 + middle4 + middle5 < 9 ->
                    (middle3 + middle4 + middle5) / 3
                middle1 == 99.0 && middle2 == 99.0 && middle3 == 99.0 && middle4 + middle5 < 9 ->
                    (middle4 + middle5) / 2
                middle1 == 99.0 && middle2 == 99.0 && middle3 == 99.0 && middle4 == 99.0 && middle5 < 9 ->
                    middle5
                else -> {
                    val middleMissing = middleSum / 99.0
                    if (middleMissing != 5.0) middleSum % 99.0 / (5 - middleMissing.toInt()) else 99.0
                }
            }
            // A missing run's ratio is 99, so it is the minimum only when every run is missing or
            // excluded.
            val minRatio = Math.min(ratio1, Math.min(ratio2, Math.min(ratio3, Math.min(ratio4, ratio5))))
            // 一番悪い値を除いた4走で平均する
            val numberSum = (number1 + number2 + number3 + number4 + number5
                    - Math.max(number1, Math.max(number2, Math.max(number3, Math.max(number4, number5))))).toDouble()
            // Example: 2, 5, 99, 3, 4 give 113 − 99 = 14, so 0.14 → 0 missing, and 14 / 4 = 3.5.
            // Exactly 4.0 means every kept run was missing.
            val numberMissing = numberSum / 99.0
            val numberAverage = if (numberMissing != 4.0) numberSum % 99.0 / (4 - numberMissing.toInt()) else 99.0
            val row = ArrayList<Double>()
            row.add(ratioAverage)
            row.add(middleAverage)
            row.add(minRatio)
            row.add(numberAverage)
            statList.add(row)
            // count is the number of runners whose number average is at most 3.0, and it is handed
            // to TableRunnable.
            if (numberAverage <= 3.0) {
                count++
            }
        }

        val ranks1 = IntArray(statList.size)
        val ranks2 = IntArray(statList.size)
        val ranks3 = IntArray(statList.size)
        val ranks4 = IntArray(statList.size)
        for (i in 0 until statList.size) {
            ranks1[i] = 1
            ranks2[i] = 1
            ranks3[i] = 1
            ranks4[i] = 1
            // Rank is 1 plus the number of runners with a strictly smaller value, so lower is
            // better and ties share a rank. The loop is quadratic in field size.
            for (j in 0 until statList.size) {
                if (statList[j][0] < statList[i][0]) {
                    ranks1[i]++
                }
                if (statList[j][1] < statList[i][1]) {
                    ranks2[i]++
                }
                if (statList[j][2] < statList[i][2]) {
                    ranks3[i]++
                }
                if (statList[j][3] < statList[i][3]) {
                    ranks4[i]++
                }
            }
            val mark1 = rankMark(ranks1[i])
            val mark2 = rankMark(ranks2[i])
            val mark3 = rankMark(ranks3[i])
            val mark4 = rankMark(ranks4[i])
            // The middle-value mark goes to ami and the ratio mark to amj, the reverse of the rank
            // arrays' order.
            ami.add(mark2)
            amj.add(mark1)
            amk.add(mark3)
            aml.add(mark4)
        }

        // Success path: the adapter is told of the change only here, after all sixteen lists are
        // filled, and the code view shows the race name.
        handler.post {
            activity.run {
                adapterBasic.notifyDataSetChanged()
                button1.text = "OCR認識"
                tvCode.text = racename
            }
        }
        // TableRunnable is posted after the refresh above, so it runs on the handler after it.
        handler.post(TableRunnable(this, racename, count, statList))
    }

    // "1着.2着.3着.着外" の形式から3着内率(%)を求める
    private fun placeRate(record: String): Double {
        val dot1 = record.indexOf(".")
        val dot2 = record.indexOf(".", dot1 + 1)
        val dot3 = record.indexOf(".", dot2 + 1)
        val first = record.substring(0, dot1).toInt()
        val second = record.substring(dot1 + 1, dot2).toInt()
        val third = record.substring(dot2 + 1, dot3).toInt()
        val rest = record.substring(dot3 + 1, record.length).toInt()
        val top3 = first + second + third
        val total = rest + top3
        return if (total == 0) 0.0 else top3.toDouble() / total.toDouble() * 100.0
    }

    /**
     * Thresholds are inclusive at their lower bound: 85.0 gives "◎", 70.0 gives "◯", 50.0 gives
     * "△", and anything lower is blank.
     */
    private fun rateMark(rate: Double): String {
        return if (rate >= 85.0) {
            "◎"
        } else if (rate >= 70.0 && rate < 85.0) {
            "◯"
        } else if (rate >= 50.0 && rate < 70.0) {
            "△"
        } else {
            ""
        }
    }

    /**
     * Ranks 1–2, 3–4 and 5–7 get marks; rank 8 and above, and any rank below 1, are blank.
     */
    private fun rankMark(rank: Int): String {
        return when (rank) {
            in 1..2 -> "◎"
            in 3..4 -> "◯"
            in 5..7 -> "△"
            else -> ""
        }
    }

    /**
     * Lower is better here: 2.0 gives "◎", 4.0 gives "◯", 7.0 gives "△"; the 99.0 used for missing
     * values is blank.
     */
    private fun averageMark(value: Double): String {
        return if (value <= 2) {
            "◎"
        } else if (value > 2 && value <= 4) {
            "◯"
        } else if (value > 4 && value <= 7) {
            "△"
        } else {
            ""
        }
    }

    // 文字列として比べた順位、値がない馬は missingRank
    private fun timeRank(rows: ArrayList<ArrayList<String>>, i: Int, column: Int, missingRank: Int): Int {
        // The full-width dash marks a runner with no time, and such a runner is not compared with
        // anyone.
        if (rows[i][column] == "－") {
            return missingRank
        }
        // Example: "1:10.5" is ranked ahead of "1:11.0" because the comparison is character by
        // character, not numeric.
        var rank = 1
        for (j in 0 until rows.size) {
            if (rows[i][column] != "－") {
                if (rows[j][column] < rows[i][column]) {
                    rank++
                }
            }
        }
        return rank
    }

    private fun stripLink(text: String, end: String): String {
        if (!text.contains("<a")) {
            return text
        }
        return text.substring(text.indexOf(">") + 1, text.indexOf(end))
    }

    private fun pastRaceCell(cell: String): String {
        if (cell == "") {
            return "－"
        }
        if (cell.contains("red")) {
            return "－"
        }
        // Output is four fields joined by "/". The first runs from two past the first ") " up to
        // the first break.
        val first = cell.substring(cell.indexOf(") ") + 2, cell.indexOf("<br />"))
        val second = cell.substring(cell.indexOf("<br /><strong>") + 14,
                cell.indexOf("</strong>", cell.indexOf("<br /><strong>") + 1))
        val third = cell.substring(cell.indexOf("(", cell.indexOf("]")) + 1, cell.indexOf(")", cell.indexOf("]")))
        // The fourth field starts 11 characters after "denmaCk" and runs up to the quote before
        // "<a".
        val fourth = cell.substring(cell.indexOf("denmaCk") + 11, cell.indexOf("\"><a"))
        return first + "/" + second + "/" + third + "/" + fourth
    }

    // 「人」の前の数と後ろの数、値がない欄は 99
    private fun pastRaceNumbers(cell: String): Pair<Int, Int> {
        // The full-width dash written by pastRaceCell becomes the 99 pair that the averages treat
        // as missing.
        if (cell == "－") {
            return Pair(99, 99)
        }
        // before is taken from after the second "/" up to 人, and after from two past 人 to the end.
        // Example: "a/b/12人/3" gives 12 and 3.
        val before = cell.substring(cell.indexOf("/", cell.indexOf("/") + 1) + 1, cell.indexOf("人")).toInt()
        val after = cell.substring(cell.indexOf("人") + 2, cell.length).toInt()
        return Pair(before, after)
    }

    /**
     * An empty cell, or one containing "red", becomes the full-width dash; otherwise the result is
     * three "/"-joined fields taken after the closing </div>.
     */
    private fun pastTimeCell(cell: String): String {
        if (cell != "" && !cell.contains("red")) {
            val first = cell.substring(cell.indexOf("</div>") + 6, cell.indexOf("<br />", cell.indexOf("</div>")))
            // When the bold value does not directly follow a closing link, it is prefixed with
            // "-".
            val second = if (cell.contains("</a><strong>")) {
                cell.substring(cell.indexOf("<strong>", cell.indexOf("</div>")) + 8,
                        cell.indexOf("</strong>", cell.indexOf("</div>")))
            } else {
                "-" + cell.substring(cell.indexOf("<strong>", cell.indexOf("</div>")) + 8,
                        cell.indexOf("</strong>", cell.indexOf("</div>")))
            }
            // The third field runs from the first break up to " [".
            val third = cell.substring(cell.indexOf("<br />") + 6, cell.indexOf(" ["))
            return first + "/" + second + "/" + third
        }
        return "－"
    }

    private fun pastTime(cell: String): Triple<Double, Double, Int> {
        val middle: Double
        val number: Int
        val divisor: Double
        val dividend: Double
        // A missing cell sets the divisor and dividend to 999, and the check at the end turns that
        // into a ratio of 99.0.
        if (cell == "－") {
            middle = 99.0
            number = 99
            divisor = 999.0
            dividend = 999.0
        } else {
            val head = cell.substring(cell.indexOf(")") + 2, cell.indexOf("/"))
            // A head starting "1." sets the dividend to exactly 60.0, which falls outside the open
            // range below, so its ratio is 99.0.
            if (head.startsWith("1.")) {
                dividend = 60.0
                number = 0
                divisor = 0.0
                middle = 0.0
            } else if (cell.substring(cell.indexOf("/", cell.indexOf("/") + 1)) != "/") {
                // Parsed only when something follows the second "/": the divisor from two past "-"
                // to ")", the dividend from two past ")" to the first "/", then the middle value
                // and the number.
                divisor = cell.substring(cell.indexOf("-") + 2, cell.indexOf(")")).toDouble()
                dividend = cell.substring(cell.indexOf(")") + 2, cell.indexOf("/")).toDouble()
                middle = cell.substring(cell.indexOf("/") + 1, cell.indexOf("/", cell.indexOf("/") + 1)).toDouble()
                number = cell.substring(cell.indexOf("/", cell.indexOf("/") + 1) + 1,
                        cell.indexOf("-", cell.indexOf("/", cell.indexOf("/") + 1) + 1)).toInt()
            } else {
                // With nothing after the second "/", the number is fixed at 7 and the ratio comes
                // out as 99.0.
                number = 7
                divisor = 0.0
                dividend = 0.0
                middle = 0.0
            }
        }
        // A real ratio is produced only when the dividend lies strictly between 30.0 and 60.0;
        // every other case gives 99.0, which the averages count as missing.
        val ratio = if (divisor != 999.0 && dividend > 30.0 && dividend < 60.0) dividend / divisor else 99.0
        return Triple(ratio, middle, number)
    }
}

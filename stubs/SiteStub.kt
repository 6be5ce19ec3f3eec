/*
 * 競馬サイトの代役サーバ
 * A stand-in for the racing site that the app reads. It renders, from stubs/races.txt, the pages
 * the app's parsers read, in the markup those parsers expect (worked out from the parsers only):
 *   /schedule/list/{year}/?month={m}  開催日程 (DatePickerListener)
 *   /race/denma/{id}/                 出馬表 (ButtonSearchTask/RaceTableUpdater, ButtonFiveTask,
 *                                     MainActivityButton1Job, Button1Task)
 *   /race/denma/{id}/?page=2          過去5走 (MainActivityButton1Job, Button1Task)
 *   /race/denma/{id}/?page=3          過去5走の時計 (MainActivityButton1Job, Button1Task)
 *   /odds/tfw/{id}/                   単勝オッズ (ButtonFiveTask)
 * Anything else, or anything the data does not hold, answers 404. The data file is read again on
 * every request, so an edit shows without a restart. Uses only the JDK's HttpServer.
 *
 * The app's keibasite() joins the response lines without separators, so the line breaks written
 * here only sit where no parser looks across them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate

object SiteStub {
    private var server: HttpServer? = null
    private var baseUrl = ""

    /** Starts the server on 127.0.0.1 (port 0 = any free port) once and returns its base URL, e.g. "http://127.0.0.1:43121". A second call returns the same URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.createContext("/") { exchange -> answer(exchange) }
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:" + s.address.port
        }
        return baseUrl
    }

    private fun answer(exchange: HttpExchange) {
        val html = render(exchange.requestURI.path, exchange.requestURI.rawQuery)
        val body = (html ?: "Not Found\n").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/html; charset=UTF-8")
        exchange.sendResponseHeaders(if (html == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    // パスとクエリからページを選ぶ、持っていないものはnull(404)
    private fun render(path: String, query: String?): String? {
        val data = readData(File("stubs/races.txt"))
        Regex("/schedule/list/(\\d{4})/").matchEntire(path)?.let { m ->
            val month = Regex("month=(\\d{1,2})").matchEntire(query ?: "") ?: return null
            return schedulePage(data, m.groupValues[1].toInt(), month.groupValues[1].toInt())
        }
        Regex("/race/denma/(\\d{10})/").matchEntire(path)?.let { m ->
            val race = data.races[m.groupValues[1]] ?: return null
            return when (query) {
                null -> denmaPage(race)
                "page=2" -> pastPage(race)
                "page=3" -> timePage(race)
                else -> null
            }
        }
        Regex("/odds/tfw/(\\d{10})/").matchEntire(path)?.let { m ->
            val race = data.races[m.groupValues[1]] ?: return null
            return oddsPage(race)
        }
        return null
    }
}

fun main(args: Array<String>) {
    println(SiteStub.start(if (args.isNotEmpty()) args[0].toInt() else 0))
}

// # data (the format is described at the top of races.txt) #

private class Meeting(val date: LocalDate, val name: String)

private class Horse(f: List<String>) {
    val frame = f[1]
    val number = f[2]
    val name = f[3]
    val sexAge = f[4]
    val coat = f[5]
    val weight = f[6]
    val jockey = f[7]
    val trainer = f[8]
    val status = if (f.size > 9) f[9] else ""
    // 総合 芝 ダート 当コース 重・不良 休み明け GI 距離1 距離2 距離3
    var records: List<String> = List(10) { "0.0.0.0" }
    // 距離1 距離2 距離3 の持ち時計
    var times: List<String> = List(3) { "-" }
    // 新しい順、1走ずつ
    val past = ArrayList<List<String>>()
}

private class Race(val id: String) {
    val values = HashMap<String, String>()
    val notes = HashMap<String, String>()
    val horses = ArrayList<Horse>()
    operator fun get(key: String): String = values[key] ?: ""
    fun horse(number: String): Horse = horses.first { it.number == number }
}

private class SiteData {
    val meetings = ArrayList<Meeting>()
    val races = HashMap<String, Race>()
}

private fun readData(file: File): SiteData {
    val data = SiteData()
    var race: Race? = null
    for (raw in file.readLines(Charsets.UTF_8)) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        val f = line.split(Regex("\\s+"))
        val rest = line.substring(f[0].length).trim()
        when (f[0]) {
            "meeting" -> data.meetings.add(Meeting(LocalDate.parse(f[1]), f[2]))
            "race" -> {
                race = Race(f[1])
                data.races[f[1]] = race
            }
            "horse" -> race!!.horses.add(Horse(f))
            "rec" -> {
                val h = race!!.horse(f[1])
                h.records = f.subList(2, 12)
                h.times = f.subList(12, 15)
            }
            "past" -> race!!.horse(f[1]).past.add(f.subList(2, f.size))
            "note" -> race!!.notes[f[1]] = rest.substring(f[1].length).trim()
            else -> race!!.values[f[0]] = rest
        }
    }
    return data
}

// # pages #

private fun page(title: String, body: String): String =
    "<html>\n<head>\n<meta charset=\"UTF-8\" />\n<title>$title</title>\n</head>\n<body>\n" + body + "</body>\n</html>\n"

// 開催日程: 開催ごとに1行、日付のすぐ後の要素が開催名(アプリは「>13日」の次の「>」から「</」までを読む)
private fun schedulePage(data: SiteData, year: Int, month: Int): String? {
    val meetings = data.meetings.filter { it.date.year == year && it.date.monthValue == month }
    if (meetings.isEmpty()) return null
    val sb = StringBuilder()
    sb.append("<h1>${year}年${month}月の開催日程</h1>\n")
    sb.append("<table width=\"100%\" class=\"scheLs mgnBS\">\n")
    sb.append("<tr><th>開催日</th></tr>\n")
    for (m in meetings) {
        val week = "月火水木金土日"[m.date.dayOfWeek.value - 1]
        sb.append("<tr><td>${m.date.dayOfMonth}日（$week）<span class=\"kaisai\">${m.name}</span></td></tr>\n")
    }
    sb.append("</table>\n")
    return page("${year}年${month}月の開催日程", sb.toString())
}

// レース見出し: 2・3ページ目にはレース番号を出さない(Button1Taskは2ページ目の「9R」「12R」を未確定とみなすため)
private fun raceHead(race: Race, withNumber: Boolean): String {
    val sb = StringBuilder()
    sb.append("<!--- RACE HEAD -->\n<div id=\"raceTit\">\n<table><tr>")
    if (withNumber) sb.append("<td id=\"raceNo\">${race["no"]}</td>")
    sb.append("<td>\n")
    sb.append("<p id=\"raceTitDay\" class=\"fntSS\">${race["day"].split("|").joinToString("<span>|</span> ")}</p>\n")
    sb.append("<h1 class=\"fntB\">${race["title"]}</h1>\n")
    // 天気・馬場は画像のalt、未定("-")は空のalt
    val weather = if (race["weather"] == "-") "" else race["weather"]
    val going = if (race["going"] == "-") "" else race["going"]
    sb.append("<p id=\"raceTitMeta\" class=\"fntSS gryB\">${race["course"]} <span>|</span> ")
    sb.append("<img src=\"/img/weather.gif\" alt=\"$weather\" /> <img src=\"/img/going.gif\" alt=\"$going\" /></p>\n")
    sb.append("</td></tr></table>\n</div>\n")
    return sb.toString()
}

private fun note(race: Race, tab: String): String =
    if (race.notes.containsKey(tab)) "<p class=\"note\">${race.notes[tab]}</p>\n" else ""

// 各ページ共通の行の頭: 枠、馬番、馬名と性齢、馬体重、調教師と騎手
private fun rowStart(race: Race, h: Horse): String {
    val mark = when (h.status) {
        "取消" -> " 出走取消"
        "除外" -> " 競走除外"
        else -> ""
    }
    val i = h.weight.indexOf("(")
    val weight = when {
        h.weight == "-" -> "&nbsp;<br />"
        i < 0 -> h.weight + "<br />"
        else -> h.weight.substring(0, i) + "<br />" + h.weight.substring(i)
    }
    // 馬のリンクは長さ固定(アプリは<a href=から47文字先を馬名として読む)
    val horseId = race.id.substring(2) + h.number.padStart(2, '0')
    return "<tr>" +
            "<td class=\"txC\"><span class=\"wk${h.frame}\">${h.frame}</span></td>" +
            "<td class=\"txC fntB\"><strong>${h.number}</strong></td>" +
            "<td class=\"fntN\"><a href=\"/directory/horse/$horseId/\"><strong>${h.name}</strong></a><br />" +
            "<span class=\"fntSS\">${h.sexAge}$mark/${h.coat}</span></td>" +
            "<td class=\"txC\">$weight</td>" +
            "<td class=\"txC\"><a href=\"/directory/trainer/${h.trainer}/\">${h.trainer}</a><br />${h.jockey}</td>"
}

private fun headRow(): String =
    "<tr><th>枠</th><th>馬番</th><th>馬名<br />性齢/毛色</th><th>馬体重<br />(増減)</th><th>調教師<br />騎手</th>"

private fun time(t: String): String = if (t == "-") "－" else t

// 1ページ目: 出馬表と成績欄
private fun denmaPage(race: Race): String {
    val surface = race["course"].take(1)
    val dists = race["dists"].split(Regex("\\s+"))
    val sb = StringBuilder()
    sb.append(raceHead(race, true))
    sb.append("<!--- CONTENTS -->\n")
    sb.append(note(race, "1"))
    sb.append("<table class=\"denmaLs\">\n")
    sb.append(headRow())
    sb.append("<th>総合<br />戦績</th><th>芝<br />ダート<br />当コース</th><th>重・不良<br />休み明け</th><th class=\"txC\">GI</th>")
    // 距離の見出しは先頭1文字(芝/ダ)を付ける、アプリはその1文字を飛ばして読む
    sb.append("<th class=\"txC\">${dists.joinToString("<br />") { surface + it + "m" }}</th><th class=\"noBdrR\">持ち時計</th></tr>\n")
    for (h in race.horses) {
        val r = h.records
        val total = r[0].split(".").map { it.toInt() }
        sb.append(rowStart(race, h))
        sb.append("<td class=\"txC\">${r[0]}<br />${total.sum()}戦${total[0]}勝</td>")
        sb.append("<td class=\"txC\">${r[1]}<br />${r[2]}<br />${r[3]}</td>")
        sb.append("<td class=\"txC\">${r[4]}<br />${r[5]}</td>")
        sb.append("<td class=\"txC\">${r[6]}</td>")
        sb.append("<td class=\"txC\">${r[7]}<br />${r[8]}<br />${r[9]}</td>")
        sb.append("<td class=\"noBdrR\">${time(h.times[0])}<br />${time(h.times[1])}<br />${time(h.times[2])}</td></tr>\n")
    }
    sb.append("</table>\n")
    sb.append("<!--- /CONTENTS -->\n")
    return page(race["title"], sb.toString())
}

// 過去走の欄: 走っていない欄は空、取消はclass="red"
// p = 日付 場 レース名 コース 時計 人気 着順 前半3F 上がり3F 着差 (取消は 日付 場 レース名 取消)
private fun pastCell(p: List<String>?): String {
    if (p == null) return "<td></td>"
    if (p.size < 10) return "<td class=\"red\">${p[0]} ${p[1]}<br />${p[2]}<br />出走取消</td>"
    return "<td class=\"pst\">${p[0]} (${p[1]}) ${p[3]}m<br /><strong>${p[2]}</strong><br />" +
            "[${p[4]}] (${p[5]}人) <span class=\"denmaCk rnk${p[6]}\"><a href=\"/race/result/${dateId(p[0])}/\">${p[6]}着</a></span></td>"
}

// 2020.5.16 -> 20200516 (結果ページへのリンク用、このスタブでは404)
private fun dateId(date: String): String = date.split(".").let { it[0] + it[1].padStart(2, '0') + it[2].padStart(2, '0') }

// 時計の欄: 着差がマイナス(勝ち)のときは</a>と<strong>の間を空ける(アプリはそのとき値に「-」を付ける)
private fun timeCell(p: List<String>?): String {
    if (p == null) return "<td></td>"
    if (p.size < 10) return "<td class=\"red\">${p[0]} ${p[1]}<br />${p[2]}<br />出走取消</td>"
    val margin = if (p[9].startsWith("-")) " <strong>${p[9].substring(1)}</strong>" else "<strong>${p[9]}</strong>"
    return "<td class=\"tm\"><div class=\"tmHd\">${p[0]} ${p[1]}<br />${p[6]}-${p[5]} [${p[3]}m]</div>" +
            "3F-(${p[7]}) ${p[8]}<br /><a href=\"/race/result/${dateId(p[0])}/\">${p[4]}</a>$margin</td>"
}

private fun runsPage(race: Race, tab: String, cell: (List<String>?) -> String): String {
    val sb = StringBuilder()
    sb.append(raceHead(race, false))
    sb.append("<!--- CONTENTS -->\n")
    sb.append(note(race, tab))
    sb.append("<table class=\"denmaLs\">\n")
    sb.append(headRow())
    sb.append("<th>前走</th><th>2走前</th><th>3走前</th><th>4走前</th><th>5走前</th></tr>\n")
    for (h in race.horses) {
        sb.append(rowStart(race, h))
        for (n in 0 until 5) sb.append(cell(h.past.getOrNull(n)))
        sb.append("</tr>\n")
    }
    sb.append("</table>\n")
    sb.append("<!--- /CONTENTS -->\n")
    return page(race["title"], sb.toString())
}

private fun pastPage(race: Race): String = runsPage(race, "2") { pastCell(it) }

private fun timePage(race: Race): String = runsPage(race, "3") { timeCell(it) }

// 単勝オッズ: odds行がなければ404、「発売前」なら単勝・複勝の表なし
private fun oddsPage(race: Race): String? {
    val odds = race.values["odds"] ?: return null
    val sb = StringBuilder()
    sb.append("<h1>${race["title"]} オッズ</h1>\n")
    if (odds == "発売前") {
        sb.append("<p>オッズは発売開始後に表示します。</p>\n")
        return page(race["title"], sb.toString())
    }
    val values = odds.split(Regex("\\s+"))
    sb.append("<p class=\"fntSS\">オッズ情報の更新について：発走まで随時更新します。</p>\n")
    sb.append("<h3>単勝・複勝</h3>\n<table>\n<tr><th>馬番</th><th>馬名</th><th>単勝</th></tr>\n")
    for ((i, h) in race.horses.withIndex()) {
        sb.append("<tr><td class=\"txC\">${h.number}</td><td class=\"txL\">${h.name}</td><td class=\"txR\">${values.getOrElse(i) { "" }}</td></tr>\n")
    }
    sb.append("</table>\n<!-- 枠連 -->\n")
    return page(race["title"], sb.toString())
}

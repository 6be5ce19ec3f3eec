/*
 * When a date is picked, writes it into textView2 and, on a coroutine, awaits keibasite for that
 * year and month's schedule URL. It cuts out the schedule table and looks for up to three cells
 * for the chosen day. Every view change is posted through activity.handler: a toast when the page
 * or the day is missing, otherwise a DpdPicker runnable that fills spinner1 with the found names
 * and spinner2 with race numbers.
 */
package e.masa.kantan2

import android.app.DatePickerDialog
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class DatePickerListener(private val activity: MainActivity) :
    DatePickerDialog.OnDateSetListener {
    // The spinners' listeners reach the activity through this, to set its input.
    val owner = activity

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePickerから取得した日付をTextViewに表示
        val tv2 = activity.findViewById<TextView>(R.id.textView2)
        // DatePicker months are zero-based, so month 0 is shown as "01"; a day of 5 is padded to
        // "05".
        tv2.text = String.format("%d/%02d/%02d", year, month + 1, dayOfMonth)

        // 開催コース名を格納する変数を準備
        var kaisai1 = ""
        // An empty string marks a missing second or third entry; run() picks the spinner array's
        // length from these.
        var kaisai2 = ""
        var kaisai3 = ""

        // 非同期処理で表示用htmlを取得
        GlobalScope.launch {
            // 表示用のhtmlを取得
            val html = async {
                // The query month is one-based, matching the text shown in textView2.
                keibasite("https://keiba.yahoo.co.jp/schedule/list/${year}/?month=${month + 1}", "utf-8")
            }

            // 出走馬が未確定の場合
            val html2 = html.await()
            // A null page, or one without the schedule table, is reported to the user as runners
            // not yet confirmed.
            if(html2 == null || html2.indexOf("<table width=\"100%\" class=\"scheLs mgnBS\">") == -1){
                activity.handler.post(object: Runnable{
                    override fun run() {
                        Toast.makeText(activity, "出走馬が確定していません", Toast.LENGTH_LONG).show()
                    }
                })
                return@launch
            }

            // 開催日を表す部分を切り出して格納
            val k1: Int = html2.indexOf("<table width=\"100%\" class=\"scheLs mgnBS\">")
            // Searching from k1 finds the first closing tag after the schedule table, so temp
            // holds only that table without its closing tag.
            val k2: Int = html2.indexOf("</table>", k1)
            val temp: String = html2.substring(k1, k2)

            // 開催日が1つ〜3つ or なしを判定
            val s1: Int = temp.indexOf(">${dayOfMonth}日")
            // Each search starts one past the previous hit. When s2 is -1, the s3 search restarts
            // at 0 and finds s1 again.
            val s2: Int = temp.indexOf(">${dayOfMonth}日", s1 + 1)
            val s3: Int = temp.indexOf(">${dayOfMonth}日", s2 + 1)



            // No cell for the day: a toast is shown and the date text is cleared.
            if(s1 < 0){
                activity.handler.post(object: Runnable {
                    override fun run() {
                        Toast.makeText(
                            activity.applicationContext,
                            "競馬開催のある日付を選んで下さい",
                            Toast.LENGTH_LONG
                        ).show()
                        val tv2 = activity.findViewById<TextView>(R.id.textView2)
                        tv2.text = ""
                    }
                })
                return@launch
            }

            if(s1 >= 0){
                // The entry name is the text between the next ">" after the match and the next
                // "</".
                val f1: Int = temp.indexOf(">", s1 + 1)
                val g1: Int = temp.indexOf("</", s1 + 1)
                kaisai1 = temp.substring((f1 + 1), g1)
            }

            if(s2 >= 0){
                val f2: Int = temp.indexOf(">", s2 + 1)
                val g2: Int = temp.indexOf("</", s2 + 1)
                kaisai2 = temp.substring((f2 + 1), g2)
            }

            if(s3 >= 0){
                val f3: Int = temp.indexOf(">", s3 + 1)
                val g3: Int = temp.indexOf("</", s3 + 1)
                kaisai3 = temp.substring((f3 + 1), g3)
                // This catches the case where the s3 search found s1 again, so the first entry is
                // not listed twice.
                if(kaisai1 == kaisai3){
                    kaisai3 = ""
                }
            }

           // 開催したコースを選択する用のプルダウン配置
            activity.handler.post(object : DpdPicker(this@DatePickerListener) {
                override fun run() {
                    // コースプルダウンに登録する開催コース名の配列を用意
                    val items = if(kaisai3 != ""){
                        arrayOf(kaisai1, kaisai2, kaisai3)
                    }else if(kaisai2 != ""){
                        arrayOf(kaisai1, kaisai2)
                    }else{
                        arrayOf(kaisai1)
                    }

                    // 配列の中身をスピナーに流し込み
                    val items_adapter = ArrayAdapter(activity.applicationContext, R.layout.spinner_item, items)
                    items_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    val spinner = activity.findViewById<Spinner>(R.id.spinner1)
                    spinner.adapter = items_adapter
                    spinner.onItemSelectedListener = VenueSelectedListener(this)

                    // レース番号部分の準備
                    val tv2 = activity.findViewById<TextView>(R.id.textView2)
                    if (tv2.text == ""){
                        // 日付未選択の場合は中止
                        return
                    }

                    // レース番号選択用配列をスピナーに登録
                    // The text has the form yyyy/MM/dd, so indexes 2–3 hold the year's last two
                    // digits.
                    year1 = tv2.text.subSequence(2, 4).toString()

                    // A fixed list of twelve race numbers, the same for every date and entry.
                    val items2 = arrayOf("01R", "02R", "03R", "04R", "05R", "06R", "07R", "08R", "09R", "10R", "11R", "12R",)
                    val items2_adapter = ArrayAdapter(activity.applicationContext, R.layout.spinner_item, items2)
                    items2_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    val spinner2 = activity.findViewById<Spinner>(R.id.spinner2)
                    spinner2.adapter = items2_adapter
                    spinner2.onItemSelectedListener = RaceNumberSelectedListener(this)
                }

            })
        }
    }
}

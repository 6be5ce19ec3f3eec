package e.masa.kantan2

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ButtonSearchTask(
    val activity: MainActivity,
    val frames: ArrayList<String>,
    val horseNumbers: ArrayList<String>,
    val horseNames: ArrayList<String>,
    val statuses: ArrayList<String>,
    val jockeys: ArrayList<String>,
    val trainers: ArrayList<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {

        // The fetch runs as a child coroutine, and run() waits for it. A null result means no page
        // came back.
        val html1 = coroutineScope { async { fetchRaceHtml(this@ButtonSearchTask) }.await() }

        if (html1 == null) {
            activity.handler.post(ButtonSearchNoResult(this))
        } else {
            // Either marker on the page, or a page without the RACE HEAD and /CONTENTS markers,
            // sends the search to the rejected handler, and the page is not parsed.
            if (html1.indexOf("※特別登録馬名表は中央所属馬のみを対象としております") != -1 ||
                html1.indexOf("全競馬場") != -1 ||
                html1.indexOf("<!--- RACE HEAD -->") == -1 || html1.indexOf("<!--- /CONTENTS -->") == -1) {
                activity.handler.post(ButtonSearchRejected(this)) //地方版とページ異常
            } else {
                //レース名前
                val string1 = html1.substring(html1.indexOf("<!--- RACE HEAD -->"), html1.indexOf("<!--- /CONTENTS -->"))
                activity.handler.post(RaceTableUpdater(this, Ref.ObjectRef<String>().also { it.element = string1 })) //ここで結果格納
            }
        }
    }
}

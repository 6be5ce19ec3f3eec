package e.masa.kantan2

/* URLの中身を読み取る 取得した文字列を返す
読み取り中にIOExceptionが発生した場合はnullを返す*/
fun keibasite(requestUrl:String,charset:String):String?{
    // The site's address can be pointed elsewhere (e.g. at the stand-in in stubs/) with -Dkeibasite.url.
    val url = java.net.URL(System.getProperty("keibasite.url")?.let { requestUrl.replaceFirst(Regex("^https://[^/]+"), it) } ?: requestUrl)
    //urlでhttpコネクションを開く
    val connection = url.openConnection() as java.net.HttpURLConnection
    //GETリクエストをサーバに送る
    connection.requestMethod = "GET"

    //HTMLソースを取得
    val sbuf = StringBuilder()
    try {
        connection.connect()
        //指定された文字コードでレスポンスを1行ずつ読み取り、改行なしで連結する
        val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream, charset))
        for (line in reader.readLines()) {
            sbuf.append(line)
        }
        reader.close()
    } catch (e: java.io.IOException) {
        // A refused connection, or an unsupported charset name (UnsupportedEncodingException is an
        // IOException), also lands here.
        return null
    } finally {
        connection.disconnect()
    }
    return sbuf.toString()
}

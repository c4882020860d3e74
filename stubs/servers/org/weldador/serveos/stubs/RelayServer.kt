// Stand-in for the Aurora assistant relay (an AI service, which can't be rebuilt): answers each POST
// of {"q", "device", "history"} with {"answer"} made from the question and the history it was sent,
// and answers a request it can't take with {"error"}.
package org.weldador.serveos.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class RelayServer : LocalServer() {
    init {
        route("/aurora/ask", ::ask)
    }

    private fun ask(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.reply(405, """{"error": "Only POST is answered"}""")
        val body = try { JSONObject(ex.requestBody.readBytes().decodeToString()) } catch (_: Exception) { null }
        val q = body?.optString("q").orEmpty().trim()
        if (q.isEmpty()) return ex.reply(400, """{"error": "Ask me a question"}""")
        val history = body!!.optJSONArray("history")
        val asked = (0 until (history?.length() ?: 0)).map { history!!.getJSONObject(it) }
            .filter { it.optString("role") == "user" }.map { it.optString("content") }
        val answer = "You asked: $q." + if (asked.isEmpty()) " That is your first question."
            else " Before that you asked: ${asked.last()}. That makes ${asked.size + 1} questions."
        ex.reply(200, JSONObject().put("answer", answer).toString())
    }
}

// Stand-in for the app's own backend, which cannot be reached from here: one HTTPS server that
// answers for info-api.example, device-api.example and support-host.example (the hosts file
// beside this file points them at 127.0.0.1; the build makes its self-signed certificate).
// - POST /api/info/get serves the Info held in info.json beside this file. A request carrying an
//   app_code is answered with access denied: this server issues no codes, so it knows none.
// - POST /api/app/set_device_id refuses every app_code with an error reply, for the same reason.
// - POST /api/app/validate_code/quick is a licence check: it always refuses.
// - GET /contacts/pmz and /pmz-polzovatelskoe-soglashenie serve plain pages.
// Requests with a wrong token are refused. Run alone: `java` with the test class path, main class
// standin.StandInServer [port], from the project's root.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private var server: HttpsServer? = null
    private val gson = Gson()
    private val dir = File(System.getProperty("standin.dir", "stubs/server"))

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("standin.keystore", "target/standin/server.p12")).inputStream().use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/info/get") { handle(it, ::info) }
            createContext("/api/app/set_device_id") { handle(it, ::setDeviceId) }
            createContext("/api/app/validate_code/quick") { handle(it, ::validateCode) }
            createContext("/contacts/pmz") { page(it, "Контакты", "Пишите нам: support@support-host.example") }
            createContext("/pmz-polzovatelskoe-soglashenie") { page(it, "Пользовательское соглашение", "Приложение предоставляется как есть.") }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val body: String)

    private fun handle(exchange: HttpExchange, answer: (Map<String, String>) -> Reply) {
        val form = exchange.requestBody.bufferedReader().readText().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val reply = if (exchange.requestMethod == "POST") answer(form) else error(405, "Метод не поддерживается")
        send(exchange, reply.status, reply.body, "application/json")
    }

    private fun info(form: Map<String, String>): Reply {
        if (form["token"] != sha512("${form["platform"]}#TOKEN_SECRET_PLACEHOLDER#${form["session_id"]}")) {
            return error(403, "Неверный токен")
        }
        val info = gson.fromJson(File(dir, "info.json").readText(), JsonObject::class.java)
        if (form["app_code"] != null) info.addProperty("is_app_access_should_be_denied", true)
        return Reply(200, gson.toJson(info))
    }

    private fun setDeviceId(form: Map<String, String>): Reply =
        if (form["app_code"].isNullOrEmpty() || form["device_id"].isNullOrEmpty()) error(400, "Не указан код или устройство")
        else error(404, "Код ${form["app_code"]} не найден")

    private fun validateCode(form: Map<String, String>): Reply {
        val email = form["email"] ?: return error(400, "Не указан e-mail")
        if (form["token"] != sha512("TOKEN_SALT_PLACEHOLDER#$email")) return error(403, "Неверный токен")
        return error(404, "Оплата для $email не найдена")
    }

    private fun error(status: Int, message: String) =
        Reply(status, gson.toJson(mapOf("errors" to listOf(mapOf("message" to message)))))

    private fun page(exchange: HttpExchange, title: String, text: String) =
        send(exchange, 200, "<html><body><h1>$title</h1><p>$text</p></body></html>", "text/html")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sha512(input: String): String =
        MessageDigest.getInstance("SHA-512").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 443)
        println("Stand-in server up on 127.0.0.1:${args.firstOrNull() ?: 443}")
    }
}

/*
 * Checks how ApiService turns server answers into JSON or DownloadException, using paths the test
 * server is told how to answer. The helpers run the suspend calls with runBlocking and read back
 * the last request the server saw for a path. A thrown DownloadException becomes its message, so
 * outcomes compare as strings. Covered are error messages with the server's detail, empty and
 * unparsable bodies, a two-megabyte limit, the client query parameter and which headers carry the
 * session.
 */
package ru.ralbenix.rutube

import android.content.Context
import app.auth.ApiService
import app.auth.DownloadException
import app.auth.RutubeHeaders
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApiServiceTest : AppTest() {
    @Before
    fun deviceIds() {
        RutubeHeaders.prefs = context.getSharedPreferences("rutube_ids", Context.MODE_PRIVATE)
    }

    private fun get(path: String) = runBlocking { ApiService.fetchUrl(context, path) }
    private fun post(path: String) = runBlocking { ApiService.sendPost(context, path, null) }
    private fun last(path: String) = server.requests.last { it.path == path }
    private fun answer(path: String, status: Int, body: String) = server.respond(path, status, body.toByteArray())

    /**
     * Returns the text no error on success, so an assertion on a message also fails when nothing
     * was thrown.
     */
    private fun failure(call: () -> Any): String =
        try { call(); "no error" } catch (e: DownloadException) { e.message!! }

    @Test
    fun errorsCarryTheServersDetailAndEmptyBodiesAreEmptyObjects() {
        server.fail("/t/api/detail", 503, "Технические работы")
        server.fail("/t/api/empty", 502)
        answer("/t/api/html", 500, "<html/>")
        answer("/t/api/list", 400, """{"detail":["раз"]}""")
        assertEquals("HTTP 503: Технические работы", failure { get("/t/api/detail") })
        assertEquals("HTTP 503: Технические работы", failure { post("/t/api/detail") })
        // A failure with no detail gives the status alone; an HTML body gives the same, and a
        // detail that is a list is quoted as raw JSON.
        assertEquals("HTTP 502", failure { get("/t/api/empty") })
        assertEquals("HTTP 500", failure { get("/t/api/html") })
        assertEquals("HTTP 400: [\"раз\"]", failure { get("/t/api/list") })

        answer("/t/api/blank", 200, " \n")
        answer("/t/api/text", 200, "<html/>")
        assertEquals(0, get("/t/api/blank").length())
        // GET of a non-JSON 200 body fails with a parse message, while POST of the same body
        // yields an empty object; a blank body is empty for both, and a POST with no body sends
        // {}.
        assertTrue(failure { get("/t/api/text") }.startsWith("Ответ не разобран"))
        assertEquals(0, post("/t/api/blank").length())
        assertEquals("{}", last("/t/api/blank").body)
        assertEquals(0, post("/t/api/text").length())
    }

    @Test
    fun bodiesOverTwoMegabytesAreRefused() {
        val limit = 2 * 1024 * 1024
        // The wrapper {"a":"…"} adds 8 characters: with limit - 8 x's the body is exactly 2 097
        // 152 bytes and is accepted, and one byte more is refused.
        answer("/t/api/fits", 200, "{\"a\":\"" + "x".repeat(limit - 8) + "\"}")
        answer("/t/api/over", 200, "{\"a\":\"" + "x".repeat(limit - 7) + "\"}")
        assertEquals(limit - 8, get("/t/api/fits").getString("a").length)
        assertEquals("Ответ больше 2 МБ", failure { get("/t/api/over") })
        assertEquals("Ответ больше 2 МБ", failure { post("/t/api/over") })
    }

    @Test
    fun everyRequestIsMarkedAsTheAndroidClientOnce() {
        answer("/t/api/client", 200, "{}")
        fun query(call: () -> Any) = call().let { last("/t/api/client").query }
        assertEquals("client=android", query { get("/t/api/client") })
        assertEquals("a=1&client=android", query { get("/t/api/client?a=1") })
        // An existing client value is kept, not duplicated; otherwise client=android goes after
        // the other parameters.
        assertEquals("client=wdp", query { get("/t/api/client?client=wdp") })
        assertEquals("b=2&client=android", query { post("/t/api/client?b=2") })
    }

    @Test
    fun headersNameTheTokenOnlyWhenSignedIn() {
        answer("/t/api/headers", 200, "{}")
        fun headers(token: String?, visitor: String?): Map<String, String> {
            ApiService.authToken = token
            ApiService.visitorId = visitor
            get("/t/api/headers")
            return last("/t/api/headers").headers
        }
        val anonymous = headers(null, "visitor-1")
        // Without a token neither authorization nor visitorid is sent, even with a visitor id set;
        // an empty token counts as none.
        assertNull(anonymous["authorization"] ?: anonymous["visitorid"])
        assertEquals("application/json", anonymous["accept"])
        assertEquals("31.13.0", anonymous["x-client-version"])

        val signed = headers("token-1", "visitor-1")
        assertEquals("Bearer token-1", signed["authorization"])
        assertEquals("visitor-1", signed["visitorid"])
        assertEquals(anonymous["x-device-id"]!!, signed["x-device-id"])
        assertNull(headers("token-1", null)["visitorid"])
        assertNull(headers("", "visitor-1")["authorization"])
    }
}

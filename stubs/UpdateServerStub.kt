// Stand-in for the app's update server (SelfUpdater, `jalletia.update.url`): serves the newest build
// found in a folder of `<versionCode>-<versionName>.apk` files. GET /latest answers
// {versionCode, versionName, path} for the highest versionCode (404 when the folder holds none);
// GET /builds/<file> serves that file's bytes.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServerStub(private val folder: File) {
    private var server: HttpServer? = null
    private val buildName = Regex("""(\d+)-(.+)\.apk""")

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/latest") { ex ->
            val newest = folder.listFiles().orEmpty()
                .mapNotNull { f -> buildName.matchEntire(f.name)?.let { f to it.groupValues } }
                .maxByOrNull { it.second[1].toLong() }
            if (newest == null) reply(ex, 404, ByteArray(0), "text/plain")
            else {
                val (file, g) = newest
                val json = """{"versionCode":${g[1]},"versionName":"${g[2]}","path":"/builds/${file.name}"}"""
                reply(ex, 200, json.toByteArray(), "application/json")
            }
        }
        s.createContext("/builds/") { ex ->
            val file = File(folder, ex.requestURI.path.removePrefix("/builds/"))
            if (file.isFile) reply(ex, 200, file.readBytes(), "application/vnd.android.package-archive")
            else reply(ex, 404, ByteArray(0), "text/plain")
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

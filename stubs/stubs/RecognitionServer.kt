// Stand-in for the image-recognition service: an HTTP server on 127.0.0.1 naming the picture's colours, most common first.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import javax.imageio.ImageIO

object RecognitionServer {
    /** Starts on a free port; System.setProperty("ocr.host", "http://127.0.0.1:<port>") points the app at it. */
    fun start(): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/rest/2.0/image-classify/") { exchange ->
            val image = exchange.requestBody.readBytes().decodeToString().split("&")
                .firstOrNull { it.startsWith("image=") }
                ?.let { runCatching { ImageIO.read(Base64.getDecoder().decode(URLDecoder.decode(it.substring(6), "UTF-8")).inputStream()) }.getOrNull() }
            val body = if (image == null) "{\"error_msg\":\"image format error\"}" else {
                val counts = (0 until image.width * image.height)
                    .groupingBy { colour(image.getRGB(it % image.width, it / image.width)) }.eachCount()
                // Entries carry only keyword, whereas Baidu's advanced_general entries also carry
                // score and root.
                Gson().toJson(mapOf("result" to counts.entries.sortedByDescending { it.value }.map { mapOf("keyword" to it.key) }))
            }.toByteArray()
            exchange.sendResponseHeaders(if (image == null) 400 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    private fun colour(rgb: Int): String {
        val channels = listOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)
        val max = channels.max()
        if (max - channels.min() < 48) return if (max > 200) "白色" else if (max < 64) "黑色" else "灰色"
        return listOf("红色", "绿色", "蓝色")[channels.indexOf(max)]
    }
}

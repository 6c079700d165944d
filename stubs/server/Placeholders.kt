// Placeholder files served by the replacement for the app's real backend server (for tests and
// manual runs only): small PNGs with one solid shape each, and tiny stand-in APK files.
package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object Placeholders {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    init {
        System.setProperty("java.awt.headless", "true")
    }

    /** Cover: dark background in the manga's hue with a light circle (portrait 3:4). */
    fun cover(seed: Int): ByteArray = cache.getOrPut("cover-$seed") {
        png(60, 80, Color.getHSBColor(hue(seed), 0.7f, 0.55f), Color(250, 250, 240)) { g -> g.fillOval(12, 22, 36, 36) }
    }

    /** Poster: wide 16:9, the manga's hue, a light bar. */
    fun poster(seed: Int): ByteArray = cache.getOrPut("poster-$seed") {
        png(160, 90, Color.getHSBColor(hue(seed), 0.6f, 0.7f), Color(255, 255, 255)) { g -> g.fillRect(20, 35, 120, 20) }
    }

    /** Reader page: white paper with a square whose colour changes with the page number. */
    fun page(chapterId: Int, pageNo: Int): ByteArray = cache.getOrPut("page-$chapterId-$pageNo") {
        png(60, 80, Color(248, 248, 248), Color.getHSBColor(((pageNo * 37) % 360) / 360f, 0.8f, 0.85f)) { g -> g.fillRect(10, 20, 40, 40) }
    }

    /** Avatar: grey square with a coloured disc. */
    fun avatar(seed: Int): ByteArray = cache.getOrPut("avatar-$seed") {
        png(48, 48, Color(230, 230, 235), Color.getHSBColor(hue(seed * 3 + 1), 0.5f, 0.8f)) { g -> g.fillOval(6, 6, 36, 36) }
    }

    /** A small stand-in "APK": a few bytes that differ per file, so sha256 and size are real. */
    fun apk(fileName: String): ByteArray = cache.getOrPut("apk-$fileName") {
        val body = "PK\u0003\u0004 placeholder package $fileName\n".repeat(1 + fileName.length % 7)
        body.toByteArray(Charsets.UTF_8)
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun sizeLabel(bytes: ByteArray): String = if (bytes.size < 1024) "${bytes.size} B" else "%.1f KB".format(java.util.Locale.ROOT, bytes.size / 1024.0)

    private fun hue(seed: Int) = ((seed * 47) % 360) / 360f

    private fun png(w: Int, h: Int, bg: Color, fg: Color, shape: (java.awt.Graphics2D) -> Unit): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        try {
            g.color = bg
            g.fillRect(0, 0, w, h)
            g.color = fg
            shape(g)
        } finally {
            g.dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/*
 * Checks how ImageLoader asks pic.rtbcdn.ru for a size tier matching the wanted width, and how its
 * cache answers by width. run makes every URL unique, so no picture cached by an earlier test
 * answers a load.
 */
package ru.ralbenix.rutube

import app.ui.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ImageLoaderTest : AppTest() {
    private val run = System.nanoTime()

    /** Loads a picture no earlier test asked for and returns the query the server saw. */
    private fun load(url: String, width: Int): String? {
        ImageLoader.INSTANCE.loadBitmap(context, url, width)
        // The path is cut from the URL after ".ru" and before any query; null means the last
        // request to it had no query.
        return server.requests.last { it.path == url.substringAfter(".ru").substringBefore('?') }.query
    }

    @Test
    fun rtbcdnPicturesAskTheSizeTierOfTheirWidth() {
        // 193 gives s, 194 and 480 give m, 481 and 640 give l, 800 gives xl and 801 gives xxl.
        val tiers = listOf(193 to "s", 194 to "m", 480 to "m", 481 to "l", 640 to "l", 800 to "xl", 801 to "xxl")
        for ((width, size) in tiers) {
            assertEquals("size=$size", load("https://pic.rtbcdn.ru/img/cover/t$run-$width.png", width))
        }
        // An existing query is kept with size appended, a given size is left as it is, and other
        // hosts get no size.
        assertEquals("v=2&size=m", load("https://pic.rtbcdn.ru/img/cover/q$run.png?v=2", 300))
        assertEquals("size=xl", load("https://pic.rtbcdn.ru/img/cover/k$run.png?size=xl", 100))
        assertNull(load("https://rutube.ru/img/cover/r$run.png", 100))

        server.fail("/img/cover/f$run.png", 404)
        assertNull(ImageLoader.INSTANCE.loadBitmap(context, "https://pic.rtbcdn.ru/img/cover/f$run.png", 300))
        // After the sized request fails with 404, one more request without a query is made before
        // null is returned.
        assertEquals(listOf("size=m", null), server.requests.filter { it.path == "/img/cover/f$run.png" }.map { it.query })
    }

    @Test
    fun aCachedPictureNarrowerThanAskedIsAMissUnlessNoWiderOneCame() {
        val wide = "https://pic.rtbcdn.ru/img/cover/w$run.png"
        val bitmap = ImageLoader.INSTANCE.loadBitmap(context, wide, 200)!!
        // Asked for 200, the picture comes back 240 wide. The cache answers for 240 but misses for
        // 300, being narrower than asked.
        assertEquals(240, bitmap.width)
        assertSame(bitmap, ImageLoader.getCached(wide, 240))
        assertNull(ImageLoader.getCached(wide, 300))

        val narrow = "https://pic.rtbcdn.ru/img/cover/n$run.png"
        val small = ImageLoader.INSTANCE.loadBitmap(context, narrow, 400)!!
        assertEquals(240, small.width)
        // Here 240 is the widest that came, so the cache still answers for 400.
        assertSame(small, ImageLoader.getCached(narrow, 400))
    }
}

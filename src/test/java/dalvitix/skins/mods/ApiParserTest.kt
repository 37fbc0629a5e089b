/*
 * Feeds ApiParser a catalogue built byte by byte and checks the parsed groups and the progress
 * callbacks; it also checks UiUtils size labels.
 */
package dalvitix.skins.mods

import dalvitix.skins.mods.api.ApiParser
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.core.UiUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class ApiParserTest {

    /**
     * Strings are written zero-terminated, and shorts as two bytes with the high byte first.
     */
    private fun ByteArrayOutputStream.string(value: String) = apply { write(value.toByteArray()); write(0) }

    private fun ByteArrayOutputStream.short(value: Int) = apply { write(value shr 8 and 0xFF); write(value and 0xFF) }

    @Test
    fun readsASeedOnlyForTheSeedsTypeLikesUnsignedAndReportsProgressBeforeEachGroup() {
        val seedsGroup = ByteArrayOutputStream().apply {
            write(1); write(1); string("Villages"); string("u/%d"); string("p/%d.png"); short(1)
            string("Village"); string("At spawn"); short(-32767); string("12345"); short(41); write(0); short(40000)
        }.toByteArray()
        val mapsGroup = ByteArrayOutputStream().apply {
            write(3); write(0); string("m/%d"); string("mp/%d.png"); short(1)
            string("Temple"); string("Gold"); short(2); short(11); write(1); short(720)
        }.toByteArray()
        val loads = mutableListOf<Long>()
        val groups = ApiParser.parse((byteArrayOf(2) + seedsGroup + mapsGroup).inputStream(), object : State {
            override fun setTotal(total: Long) {}
            override fun onLoad(current: Long) {
                loads += current
            }
        }).data

        // Progress is reported before each group with the bytes read so far: 1 after the leading
        // byte, then 1 plus the first group's length.
        assertEquals(listOf(1L, 1L + seedsGroup.size), loads)
        with(groups[0].content[0]) {
            // -32767 comes back signed, while 40000, beyond a signed short's range, comes back
            // intact as likes, so likes are read unsigned.
            assertEquals(listOf("12345", -32767, 41, 40000), listOf(seeds, tags, id, like))
        }
        assertEquals(listOf("Villages"), groups[0].tags.toList())
        with(groups[1].content[0]) {
            assertEquals(listOf("", 2, 11, 1, 720), listOf(seeds, tags, id, paid, like))
        }
    }

    @Test
    fun sizesChangeUnitPastEachWholeKilobyteAndMegabyte() {
        // 1025 bytes shows as 1 KB: the unit changes only above a whole 1024, and the value is
        // shown as a whole number.
        assertEquals(listOf("1024 B", "1 KB", "1024 KB", "1 MB"),
            listOf(1024L, 1025L, 1048576L, 1048577L).map { UiUtils.getSizeString(it) })
    }
}

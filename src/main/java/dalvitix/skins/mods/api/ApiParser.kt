/*
 * Decodes a binary stream into MainData: a count byte comes first, then that many groups, each
 * with its own Content list. Numbers are big-endian shorts, and strings end at a zero byte. The
 * stream, the State callback and the byte counter are shared across the object, so parse resets
 * all three before reading.
 */
package dalvitix.skins.mods.api

import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.ArrayList

import dalvitix.skins.mods.ui.MainData

object ApiParser {
    private lateinit var state: State
    private lateinit var stream: BufferedInputStream
    /**
     * Counts bytes consumed in the current parse, including an end-of-stream read; parse sets it
     * back to zero.
     */
    var byteRead: Long = 0L

    private fun getNextByte(): Int {
        byteRead++
        return stream.read()
    }

    private fun readShort(): Short {
        // Combines two bytes, high byte first; for example 0x01 then 0x2C gives 300.
        return (((getNextByte() and 0xFF) shl 8) or (getNextByte() and 0xFF)).toShort()
    }

    // Reads a zero-terminated UTF-8 string, stopping early at the end of the stream.
    private fun readString(): String {
        val bytes = ArrayList<Int>()
        var temp: Int = getNextByte()
        while (temp != 0x00 && temp != -1) {
            bytes.add(temp)
            temp = getNextByte()
        }
        return String(bytes.map { it.toByte() }.toByteArray(), 0, bytes.size, StandardCharsets.UTF_8)
    }

    // Treats the short as unsigned.
    private fun shortToInt(x: Short): Int {
        var fixedX = x.toInt()
        // For example, -1 becomes 65535, while 32767 stays 32767.
        if (x < 0) fixedX += 0x00010000
        return fixedX
    }

    fun parse(input: InputStream, loadState: State): MainData {
        byteRead = 0
        stream = BufferedInputStream(input)
        state = loadState
        // The first byte gives the group count; Array initializers run in index order, so groups
        // are read from the stream one after another.
        return MainData(Array(getNextByte()) {
            // Receives the number of bytes consumed so far, for example 1 before the first group.
            state.onLoad(byteRead)
            val type = getNextByte()
            // Arguments are evaluated left to right in stream order: a byte-counted string list,
            // two strings, then a short-counted Content list.
            Group(type,
                Array(getNextByte()) { readString() },
                readString(),
                readString(),
                Array(readShort().toInt()) {
                    // The seeds string is present in the stream only for type 1 groups; otherwise
                    // it is left empty and no bytes are read for it.
                    Content(
                        readString(),
                        readString(),
                        readShort().toInt(),
                        if (type == 1) readString() else "",
                        readShort().toInt(),
                        getNextByte(),
                        shortToInt(readShort())
                    )
                }
            )
        })
    }
}

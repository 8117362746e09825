package com.ixtavan.hub.tv.data

import java.io.BufferedReader

/**
 * Reads lines like BufferedReader.readLine (\n, \r or \r\n end a line) but never holds more than
 * maxLineChars of one line: a longer line throws M3uLineTooLargeException.
 */
internal class BoundedLineReader(
    private val reader: BufferedReader,
    private val maxLineChars: Int,
) {
    fun readLine(): String? {
        val line = StringBuilder()
        while (true) {
            val next = reader.read()
            when {
                next < 0 -> return if (line.isEmpty()) null else line.toString()
                next == '\n'.code -> return line.toString()
                next == '\r'.code -> {
                    reader.mark(1)
                    if (reader.read() != '\n'.code) reader.reset()
                    return line.toString()
                }
                line.length >= maxLineChars -> throw M3uLineTooLargeException()
                else -> line.append(next.toChar())
            }
        }
    }
}

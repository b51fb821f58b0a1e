package textutil

object TextDecoder {
    /**
     * Undoes JavaScript string escapes: "rock \u0026 roll" gives "rock & roll", \" a quote and
     * \\ a backslash.
     */
    fun decode(text: String): String {
        val decoded = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\\' && i + 1 < text.length) {
                val next = text[i + 1]
                if (next == 'u' && i + 6 <= text.length) {
                    decoded.append(text.substring(i + 2, i + 6).toInt(16).toChar())
                    i += 6
                    continue
                }
                // \" \\ \/ and \' stand for the character itself
                decoded.append(next)
                i += 2
                continue
            }
            decoded.append(c)
            i++
        }
        return decoded.toString()
    }
}

package app.util

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

object XmlParser {
    /**
     * Returns the text of the first element named tag, or null when the document has none.
     */
    fun parse(xmlString: String, tag: String): String? {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xmlString))
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == tag) {
                return parser.nextText()
            }
        }
        return null
    }
}

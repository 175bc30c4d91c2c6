/*
 * Pulls a tag's inner text out of an XML string by plain substring search, without parsing.
 */
package ut;

public class XMLParser {

    /**
     * Uses the first "<tag>" and the first "</tag>" and returns null if either is absent, so
     * "<a>1</a>" with "a" gives "1".
     */
    public final static String extractXmlValue(String xmlstr, String tagName) {
        int beginTag = xmlstr.indexOf("<" + tagName + ">");
        if (beginTag == -1) {
            return null;
        } else {
            int endTag = xmlstr.indexOf("</" + tagName + ">");
            if (endTag == -1) {
                return null;
            } else {
                xmlstr = xmlstr.substring(beginTag += ("<" + tagName + ">").length(), endTag);

                return xmlstr;
            }
        }
    }
}

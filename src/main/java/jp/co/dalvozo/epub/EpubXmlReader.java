package jp.co.dalvozo.epub;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

import android.text.Html;
import android.util.Xml;

/**
 * Pull-parses one XML document and hands each token to an XmlHandler as an XmlNode whose type is
 * the XmlPullParser event code. Namespaces are processed and the parser is relaxed, so undeclared
 * entities such as &amp;nbsp; do not fail the parse.
 */
final class EpubXmlReader
{
    private final XmlHandler handler;
    
    public EpubXmlReader(final XmlHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Start tags go to onStartTag (node name is the local name; attributes are keyed
     * "prefix:name" when prefixed, e.g. "epub:type"), end tags to onEndTag, and text, CDATA,
     * entity references, comments and ignorable whitespace to onText, the node value being the
     * token's text. An undeclared entity (&amp;nbsp;) has no text from the parser: its value is
     * the character HTML names (the reference as written when HTML names none). The
     * parse stops when a handler returns false; parser and handler exceptions propagate.
     */
    public final void parse(final String xmlText, final String encoding) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setFeature(PlatformUtils.RELAXED_FEATURE, true);
        // Read as bytes, so a leading byte order mark is skipped.
        parser.setInput(new ByteArrayInputStream(xmlText.getBytes(encoding)), encoding);
        int type = parser.nextToken();
        while (type != XmlPullParser.END_DOCUMENT) {
            boolean goOn = true;
            switch (type) {
                case XmlPullParser.START_TAG: {
                    final XmlNode node = new XmlNode(type, parser.getDepth(), parser.getName(), parser.getPrefix(), null);
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        final String prefix = parser.getAttributePrefix(i);
                        final String name = parser.getAttributeName(i);
                        node.putAttribute(prefix != null ? prefix + ":" + name : name, parser.getAttributeValue(i));
                    }
                    goOn = this.handler.onStartTag(node);
                    break;
                }
                case XmlPullParser.END_TAG:
                    goOn = this.handler.onEndTag(new XmlNode(type, parser.getDepth(), parser.getName(), parser.getPrefix(), null));
                    break;
                case XmlPullParser.ENTITY_REF:
                    goOn = this.handler.onText(new XmlNode(type, parser.getDepth(), parser.getName(), null, parser.getText() != null
                            ? parser.getText() : Html.fromHtml("&" + parser.getName() + ";", Html.FROM_HTML_MODE_LEGACY).toString()));
                    break;
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.COMMENT:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                    goOn = this.handler.onText(new XmlNode(type, parser.getDepth(), parser.getName(), null, parser.getText()));
                    break;
                default:
                    break;
            }
            // No token is read after a handler asks to stop.
            if (!goOn) {
                break;
            }
            type = parser.nextToken();
        }
    }
}

/*
 * Callbacks a parser calls for start tags, end tags and text; each returns a boolean.
 */
package jp.co.dalvozo.epub;

interface XmlHandler
{
    boolean onStartTag(final XmlNode p0) throws Exception;
    
    boolean onEndTag(final XmlNode p0) throws Exception;
    
    boolean onText(final XmlNode p0) throws Exception;
}

/*
 * Holds one parse event as a node: its type, depth, name, prefix, value and attributes, with
 * fields for a parent and children. Attributes keep insertion order in a synchronized
 * LinkedHashMap, and children sit in a synchronized list. toString labels the type through
 * XmlPullParser.TYPES, so the type is read as an XmlPullParser event code.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class XmlNode
{
    private int nodeType;
    private int nodeDepth;
    private String nodeName;
    private String notePrefix;
    private String nodeValue;
    private Map<String, String> attributes;
    private XmlNode parent;
    private List<XmlNode> children;
    
    /**
     * The default node has type 0 and no name or value.
     */
    public XmlNode() {
        this.nodeType = 0;
        this.nodeDepth = 0;
        this.nodeName = null;
        this.notePrefix = null;
        this.nodeValue = null;
        this.initCollections();
    }
    
    public XmlNode(final int nodeType, final int nodeDepth, final String nodeName, final String notePrefix, final String nodeValue) {
        this.nodeType = nodeType;
        this.nodeDepth = nodeDepth;
        this.nodeName = nodeName;
        this.notePrefix = notePrefix;
        this.nodeValue = nodeValue;
        this.initCollections();
    }
    
    private void initCollections() {
        this.attributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        this.parent = null;
        this.children = Collections.synchronizedList(new ArrayList<XmlNode>());
    }
    
    public final int getNodeType() {
        return this.nodeType;
    }
    
    public final String getNodeName() {
        return this.nodeName;
    }
    
    public final String getNodeValue() {
        return this.nodeValue;
    }
    
    /**
     * Returns the live map, so changes made through it alter the node.
     */
    public final Map<String, String> getAttributes() {
        return this.attributes;
    }
    
    /**
     * Null when the attribute is absent.
     */
    public final String getAttribute(final String name) {
        return this.attributes.get(name);
    }
    
    public final void putAttribute(final String name, final String value) {
        this.attributes.put(name, value);
    }
    
    @Override
    public final String toString() {
        final Object[] array = new Object[8];
        // A type outside the TYPES array throws ArrayIndexOutOfBoundsException here.
        array[0] = XmlPullParser.TYPES[this.nodeType];
        array[1] = this.nodeType;
        array[2] = this.nodeDepth;
        array[3] = this.nodeName;
        array[4] = this.notePrefix;
        array[5] = this.nodeValue;
        final StringBuilder sb = new StringBuilder();
        if (this.attributes.size() > 0) {
            // Attributes are numbered from 1 in insertion order.
            int index = 1;
            for (final Map.Entry<String, String> entry : this.attributes.entrySet()) {
                sb.append(String.format("(%d)[%s]=[%s] ", index, entry.getKey(), entry.getValue()));
                ++index;
            }
        }
        array[6] = sb.toString();
        array[7] = this.children.size();
        return String.format("XMLNode: nodeType=[%s(%d)] nodeDepth=[%d] nodeName=[%s] notePrefix=[%s] nodeValue=[%s] attrs=[%s] children=[%d]", array);
    }
}

/*
 * Finds the package document path of an unpacked EPUB. It reads META-INF/container.xml from the
 * converter's extraction directory and feeds the text to an EpubXmlReader, with this object as the
 * callback handler. The start and end callbacks keep a stack of open elements below the container
 * root. The first rootfile directly under rootfiles whose media-type is the OEBPS package type
 * supplies the path, which is stored in a Container created once in the constructor.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EPUBContainerAnalyzer implements XmlHandler {
    
    private Container container;
    /**
     * Open elements from the container root downward; it stays empty until a container tag
     * arrives, so elements outside it are never looked at.
     */
    private List<XmlNode> nodeStack;
    private final EPUBConverter converter;
    
    public EPUBContainerAnalyzer(EPUBConverter converter) {
        this.converter = converter;
        nodeStack = Collections.synchronizedList(new ArrayList<XmlNode>());
        container = new Container();
    }
    
    /**
     * Cancellation is checked after reading and after parsing, and returns null rather than a
     * partial Container. A finished parse with no matching rootfile throws instead of returning a
     * null path.
     */
    public final Container analyze() throws Exception {
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        String xmlPath = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), "META-INF/container.xml");
        String xmlText = EPUBFileUtil.readText(xmlPath, "UTF-8");
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        EpubXmlReader xr = new EpubXmlReader(this);
        xr.parse(xmlText, "UTF-8");
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        if (container.contentPath == null) {
            throw new Exception(String.format("Analysis error of container file. - [%s]",     "Content file path is null."));
        }
        
        return container;
    }
    
    @Override
    public final boolean onStartTag(XmlNode node) throws Exception {
        String nodeName = node.getNodeName();
        
        // A container start tag clears the stack, so a repeated container element starts from a
        // fresh root.
        if (nodeName.equalsIgnoreCase("container")) {
            nodeStack.clear();
            nodeStack.add(node);
        } else if (nodeStack.size() > 0) {
            XmlNode parentNode = nodeStack.get(nodeStack.size()-1);
            
            // Only a direct child of rootfiles is checked, because the parent is taken from the
            // top of the stack.
            if (parentNode.getNodeName().equalsIgnoreCase("rootfiles")) {
                if (nodeName.equalsIgnoreCase("rootfile")) {
                    String fullPath = node.getAttribute("full-path");
                    String mediaType = node.getAttribute("media-type");
                    if (mediaType.equalsIgnoreCase("application/oebps-package+xml")) {
                        // The matched rootfile returns false to the reader and is not pushed onto
                        // the stack.
                        container.contentPath = fullPath;
                        return false;
                    }
                }
            }
            
            nodeStack.add(node);
        }
        
        return true;
    }
    
    @Override
    public final boolean onEndTag(XmlNode node) throws Exception {
        // The guarded pop keeps end tags seen before any container tag from failing on an empty
        // stack.
        if (nodeStack.size() > 0) {
            nodeStack.remove(nodeStack.size()-1);
        }
        return true;
    }
    
    @Override
    public final boolean onText(XmlNode node) throws Exception {
        return true;
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("+ Container: \n");
        sb.append(String.format("++ contentPath=[%s]\n", container.contentPath));
        
        return sb.toString().trim();
    }
    
    
    // Containerクラス (META-INF/container.xml解析結果)
    public static class Container {
        public String contentPath = null; //OEBPSコンテンツファイルパス
    }
    
}

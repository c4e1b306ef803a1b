package jp.co.dalvozo.epub;

import jp.co.dalvozo.mccimportepub.MCCImportEPUBPreProcStatus;

/**
 * First pass over a document: feeds html, body and body-contained tags to preProcess and gathers
 * what it returns. Text nodes are ignored.
 */
final class TextCollector implements XmlHandler
{
    private MccBookImporter wrapper;
    private MCCImportEPUBPreProcStatus status;
    private boolean inHtml;
    private boolean inBody;
    private StringBuilder buffer;
    
    public TextCollector(final MccBookImporter wrapper) {
        this.wrapper = null;
        this.status = null;
        this.inHtml = false;
        this.inBody = false;
        this.buffer = null;
        this.wrapper = wrapper;
    }
    
    /**
     * Must be called before each parse. Resets state and buffer, and marks the status for the
     * first passed-on node.
     */
    public final void begin(final MCCImportEPUBPreProcStatus status) {
        this.status = status;
        this.status.setStartProc(true);
        this.inHtml = false;
        this.inBody = false;
        this.buffer = new StringBuilder();
    }
    
    /**
     * Returns an empty string before begin has run.
     */
    public final String getResult() {
        return (this.buffer != null) ? this.buffer.toString() : "";
    }
    
    @Override
    public final boolean onStartTag(final XmlNode xmlNode) throws Exception {
        boolean b = true;
        final String nodeName = xmlNode.getNodeName();
        boolean b2 = false;
        if (this.inBody) {
            b2 = true;
        }
        else if (this.inHtml) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = true;
                b2 = true;
            }
        }
        else if (nodeName.equalsIgnoreCase("html")) {
            this.inHtml = true;
            b2 = true;
        }
        if (b2) {
            // 1 marks a start tag.
            final String preProcess = this.wrapper.preProcess(xmlNode, this.status, 1);
            if (preProcess != null) {
                this.buffer.append(preProcess);
            }
            // A return value other than 1 makes this handler return false to the reader.
            if (this.status.getReturnValue() != 1) {
                b = false;
            }
            // Only the first passed-on node sees start-proc true.
            this.status.setStartProc(false);
        }
        return b;
    }
    
    /**
     * Same gating as EpubPageConverter.onEndTag. 0 marks an end tag.
     */
    @Override
    public final boolean onEndTag(final XmlNode xmlNode) throws Exception {
        boolean b = true;
        final String nodeName = xmlNode.getNodeName();
        boolean b2 = false;
        if (this.inBody) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = false;
                b2 = true;
            }
            else {
                b2 = true;
            }
        }
        else if (this.inHtml && nodeName.equalsIgnoreCase("html")) {
            this.inHtml = false;
            b2 = true;
        }
        if (b2) {
            final String preProcess = this.wrapper.preProcess(xmlNode, this.status, 0);
            if (preProcess != null) {
                this.buffer.append(preProcess);
            }
            if (this.status.getReturnValue() != 1) {
                b = false;
            }
            this.status.setStartProc(false);
        }
        return b;
    }
    
    @Override
    public final boolean onText(final XmlNode xmlNode) throws Exception {
        return true;
    }
}

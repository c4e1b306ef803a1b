/*
 * Pre-pass handler that passes html, body and every tag inside body to the importer's preProcess
 * and collects the strings it returns into one buffer, which convertPages puts in front of the
 * page. begin must be called before each parse: it binds the shared pre-process status, sets
 * startProc so only the first forwarded tag sees it true, and starts an empty buffer. Text nodes
 * are ignored.
 */
package jp.co.dalvozo.epub;

import jp.co.dalvozo.mccimportepub.MCCImportEPUBPreProcStatus;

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
    
    public final void begin(final MCCImportEPUBPreProcStatus status) {
        this.status = status;
        this.status.setStartProc(true);
        this.inHtml = false;
        this.inBody = false;
        this.buffer = new StringBuilder();
    }
    
    /**
     * Empty before the first begin.
     */
    public final String getResult() {
        return (this.buffer != null) ? this.buffer.toString() : "";
    }
    
    @Override
    public final boolean onStartTag(final XmlNode xmlNode) throws Exception {
        boolean proceed = true;
        final String nodeName = xmlNode.getNodeName();
        boolean passOn = false;
        if (this.inBody) {
            passOn = true;
        }
        else if (this.inHtml) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = true;
                passOn = true;
            }
        }
        else if (nodeName.equalsIgnoreCase("html")) {
            this.inHtml = true;
            passOn = true;
        }
        if (passOn) {
            // The last argument is 1 for a start tag and 0 for an end tag.
            final String preProcess = this.wrapper.preProcess(xmlNode, this.status, 1);
            if (preProcess != null) {
                this.buffer.append(preProcess);
            }
            // Any return value other than 1 makes this handler return false to the reader.
            if (this.status.getReturnValue() != 1) {
                proceed = false;
            }
            // startProc is true only for the first forwarded tag after begin.
            this.status.setStartProc(false);
        }
        return proceed;
    }
    
    @Override
    public final boolean onEndTag(final XmlNode xmlNode) throws Exception {
        boolean proceed = true;
        final String nodeName = xmlNode.getNodeName();
        boolean passOn = false;
        // Same html and body tracking as the start handler: every end tag inside body, including
        // body's own, and the html end are forwarded.
        if (this.inBody) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = false;
                passOn = true;
            }
            else {
                passOn = true;
            }
        }
        else if (this.inHtml && nodeName.equalsIgnoreCase("html")) {
            this.inHtml = false;
            passOn = true;
        }
        if (passOn) {
            final String preProcess = this.wrapper.preProcess(xmlNode, this.status, 0);
            if (preProcess != null) {
                this.buffer.append(preProcess);
            }
            if (this.status.getReturnValue() != 1) {
                proceed = false;
            }
            this.status.setStartProc(false);
        }
        return proceed;
    }
    
    @Override
    public final boolean onText(final XmlNode xmlNode) throws Exception {
        return true;
    }
}

/*
 * Builds one XML catalog of log messages by scanning files and archives for LogResources property
 * bundles. scan hands each file to RecursiveJarEntryEnumerator, which calls back enumerateEntry
 * per entry. Entries passing the pattern list and the bundle name check are parsed by
 * LogResourceBundleParser, and each message becomes a child of the single root element. dump
 * serializes the accumulated document, so it belongs after all scan calls.
 */
package com.raldaro.common.tools.log;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.PatternList;
import com.raldaro.common.util.RecursiveJarEntryEnumerator;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class LogMessageCatalogGenerator implements RecursiveJarEntryEnumerator.Listener,ErrorHandler {
    private static final LogCategory CAT=LogCategory.getInstance(LogMessageCatalogGenerator.class);
    private final PatternList mIncludedResources;
    private final DocumentBuilder mDocBuilder;
    private final Document mDoc;
    private final Element mRoot;
    
    /**
     * The document starts with a generation-time comment and a namespaced "log-messages" root that
     * all later message elements are appended to.
     */
    public LogMessageCatalogGenerator(PatternList includedPackages) {
        mIncludedResources=includedPackages;
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        try {
            mDocBuilder=factory.newDocumentBuilder();
            mDocBuilder.setErrorHandler(this);
            mDoc=mDocBuilder.newDocument();
            mDoc.appendChild(mDoc.createComment("Generated on "+new Date()));
            mRoot=mDoc.createElementNS("http://ns.example/xml/ns/common/log-message-list","log-messages");
            mDoc.appendChild(mRoot);
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Parser problems are logged rather than rethrown, so no SAX exception leaves these handlers.
     */
    public void warning(SAXParseException ex) throws SAXException {
        CAT.errorUnexpected(""+ex,ex);
    }

    public void error(SAXParseException ex) throws SAXException {
        CAT.errorUnexpected(""+ex,ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        CAT.errorUnexpected(""+ex,ex);
    }
    
    /**
     * Serialization needs the DOM Load and Save interface, so an implementation without it is
     * rejected with an exception instead of writing nothing.
     */
    public void dump(PrintWriter outputFile) {
        mDoc.normalizeDocument();
        Object domImpl=mDocBuilder.getDOMImplementation();
        if (!(domImpl instanceof DOMImplementationLS)) {
            throw new IllegalStateException("DOMImplementation does not support serialization: "+domImpl.getClass().getName());
        }
        DOMImplementationLS domLS=(DOMImplementationLS)domImpl;
        LSOutput output=domLS.createLSOutput();
        output.setCharacterStream(outputFile);
        LSSerializer s=domLS.createLSSerializer();
        s.write(mDoc,output);
    }
    
    public void scan(File file) throws Exception {
        RecursiveJarEntryEnumerator.enumerate(this,file,true);
    }
    
    public void scan(Collection<File> filesToScan) throws Exception {
        for (File file:filesToScan) {
            scan(file);
        }
    }
    
    public void enumerateEntry(String entryName, InputStream contents) throws Exception {
        // Web archive entries carry a "WEB-INF/classes/" prefix, so it is removed to make them
        // match like jar entries, e.g. "WEB-INF/classes/a/b/LogResources.properties" becomes
        // "a/b/LogResources.properties".
        if (entryName.startsWith("WEB-INF/classes/")) {
            entryName=entryName.substring("WEB-INF/classes/".length());
        }
        if (!mIncludedResources.isPatternInList(entryName)) {
            return;
        }
        if (!LogResourceBundleParser.isLogResourceBundle(entryName)) {
            return;
        }
        addMessages(LogResourceBundleParser.parse(entryName,contents),mRoot,mDoc);
    }
    
    private static void addMessages(Collection<LogResourceBundleParser.LogMessage> messages,Node parent,Document doc) throws Exception {
        for (LogResourceBundleParser.LogMessage message:messages) {
            addMessage(message,parent,doc);
        }
    }
    
    private static void addMessage(LogResourceBundleParser.LogMessage message,Node parent,Document doc) throws Exception {
        // Message elements are created without a namespace, unlike the root element.
        Element elemMsg=doc.createElement("message");
        parent.appendChild(elemMsg);
        elemMsg.setAttribute("locale",message.getLocaleSpec());
        elemMsg.setAttribute("id",message.getKey());
        // A message without a matching ".level" property gets an empty level attribute instead of
        // no attribute.
        elemMsg.setAttribute("level",message.getLevel()!=null ? message.getLevel() : "");
        elemMsg.setTextContent(message.getRawMessage());
    }
}

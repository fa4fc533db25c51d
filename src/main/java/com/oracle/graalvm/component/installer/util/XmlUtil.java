/*
 * Builds DOM parser factories and builders for reading repository XML. configureBuilderFactory
 * turns off XInclude, entity-reference expansion and the loading of external entities and DTDs,
 * and it drops comments and ignorable whitespace. newDocumentBuilder makes a builder from such a
 * factory and installs a resolver that returns empty content for any external entity. A feature
 * the parser does not support is only reported in verbose output, so setup does not fail on it.
 */
package com.oracle.graalvm.component.installer.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.graalvm.component.installer.Feedback;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
    /**
     * A ParserConfigurationException for an unsupported feature is caught after a verbose message,
     * and the parser keeps its default for that feature.
     */
    private static void setFeature(DocumentBuilderFactory dbf, String f, boolean enable, Feedback fb) {
        try {
            dbf.setFeature(f, enable);
        } catch (ParserConfigurationException ex) {
            fb.verboseOutput("ULN_ParserFeatureNotSupported", f);
        }
    }

    public static DocumentBuilder newDocumentBuilder(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        return configureDocumentBuilder(dbf.newDocumentBuilder());
    }

    public static DocumentBuilder configureDocumentBuilder(DocumentBuilder bldr) {
        // external entities resolve to empty content
        bldr.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // The public and system ids are kept so the parser can identify the entity, but
                // the empty reader means nothing is read from the system id.
                InputSource s = new InputSource(systemId);
                s.setPublicId(publicId);
                s.setCharacterStream(new StringReader(""));
                return s;
            }

        });
        return bldr;
    }

    public static DocumentBuilderFactory configureBuilderFactory(Feedback fb) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);

        // Doctype declarations stay permitted, and the next three features block only their
        // external parts.
        setFeature(dbf,
                        "http://apache.org/xml/features/disallow-doctype-decl", false, fb); // NOI18N

        // shut off external entity access.
        setFeature(dbf,
                        "http://xml.org/sax/features/external-general-entities", false, fb); // NOI18N
        setFeature(dbf,
                        "http://xml.org/sax/features/external-parameter-entities", false, fb); // NOI18N
        setFeature(dbf,
                        "http://apache.org/xml/features/nonvalidating/load-external-dtd", false, fb); // NOI18N
        return dbf;
    }
}

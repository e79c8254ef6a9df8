/*
 * Reads META-INF/ejb-jar.xml from an EJB jar on disk and turns each message-driven element into an
 * MdbListenerPortBinding carrying the module name, the bean's ejb-name and an empty string.
 * Parsing resolves every external entity to empty input, so a DTD named in the descriptor is not
 * fetched. A jar without the descriptor yields an empty list, while an unreadable jar or a parse
 * failure surfaces as a ResolutionException.
 */
package com.torrotro.deployit.util;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.mapping.MdbListenerPortBinding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EjbJarFileInfoExtractor {

    public static List<MdbListenerPortBinding> getMdbListenerPortBindings(EjbJar ejbJar) {
        Document doc = parseDescriptorFile(ejbJar);
        List<MdbListenerPortBinding> bindings = Lists.newArrayList();
        // A jar without the descriptor declares no message-driven beans.
        if (doc == null) {
            return bindings;
        }
        // getElementsByTagName searches the whole document in order, so bindings follow the order
        // of the beans in the descriptor.
        NodeList nodeList = doc.getElementsByTagName("message-driven");
        for (int i = 0; nodeList != null && i < (nodeList.getLength()); i++) {
            Element messageDrivenElement = (Element) nodeList.item(i);
            // Null when the bean has no ejb-name element below it or more than one.
            String mdbName = findName(messageDrivenElement, "ejb-name");
            // The module name is looked up again for every bean and comes out the same each time.
            bindings.add( new MdbListenerPortBinding(getEjbModuleName(doc), mdbName, ""));
        }
        return bindings;
    }

    private static String getEjbModuleName(Document doc) {
        NodeList nodeList = doc.getElementsByTagName("display-name");
        for (int i = 0; nodeList != null && i < (nodeList.getLength()); i++) {
            // Always the first display-name element in document order, wherever it sits; null is
            // returned when the descriptor has none.
            Node displayNameNode = nodeList.item(0);
            return displayNameNode.getFirstChild().getNodeValue();
        }

        return null;
    }

    private static Document parseDescriptorFile(EjbJar ejbJarFile) {
        InputStream is = null;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(new File(ejbJarFile.getLocation()));
            JarEntry jarEntry = jarFile.getJarEntry("META-INF/ejb-jar.xml");
            // Returning here still runs the finally block, which closes the jar.
            if (jarEntry == null) {
                return null;
            }
            is = jarFile.getInputStream(jarEntry);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            disableDtdValidation(db);
            return db.parse(is);
        } catch (Exception e) {
            // Any failure, from opening the jar to parsing the XML, is wrapped together with the
            // jar's name.
            throw new ResolutionException("Problems occurred while trying to parse ejb descriptor file for ejb named " + ejbJarFile.getName(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();  //TODO: Log this exception
            }
        }
    }

    private static void disableDtdValidation(DocumentBuilder db) {
        db.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                System.out.println("Ignoring " + publicId + ", " + systemId);
                // An empty source in place of each external entity keeps the parser from loading
                // the referenced DTD.
                return new InputSource(new StringReader(""));
            }
        });
    }


    private static String findName(Element element, String tagnameOfChild) {
        NodeList childElements = element.getElementsByTagName(tagnameOfChild);
        // getElementsByTagName counts matching descendants at any depth, not only direct children.
        if (childElements.getLength() == 1) {
            Node childElement =childElements.item(0);
            return childElement.getFirstChild().getNodeValue();
        }
        return null;
    }


}

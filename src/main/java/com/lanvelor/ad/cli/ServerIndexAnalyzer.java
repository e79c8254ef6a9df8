/*
 * Command-line tool that reads a fixed server index XML file and prints the special endpoints of
 * one application server. main parses the file and, only if that succeeds, scans the
 * "serverEntries" elements for one whose serverType is APPLICATION_SERVER and whose serverName is
 * "server1". For every "specialEndpoints" element inside a matching entry, it prints the endpoint
 * name together with the host and port of its first "endPoint" child. Parse failures are reported
 * on standard output and produce a null document, so nothing is analyzed.
 */
package com.lanvelor.ad.cli;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerIndexAnalyzer {
    public static void main(String args[]) {
        ServerIndexAnalyzer analyzer = new ServerIndexAnalyzer();
        Document doc = analyzer.parseServerIndex();

        if (doc != null) {
            analyzer.analyze(doc, "server1");
        }
    }

    private void analyze(Document doc, String server) {
        NodeList serverEntries = doc.getElementsByTagName("serverEntries");
        Node serverEntry;
        NamedNodeMap attributes;
        // getElementsByTagName matches elements at any depth, in document order.
        for (int i = 0; serverEntries != null && i < serverEntries.getLength(); i++) {
            serverEntry = serverEntries.item(i);
            attributes = serverEntry.getAttributes();
            Node serverType = attributes.getNamedItem("serverType");
            Node serverName = attributes.getNamedItem("serverName");

            // Entries missing either attribute cannot match and are skipped.
            if (serverType == null || serverName == null) continue;

            String serverTypeValue = serverType.getNodeValue();
            String serverNameValue = serverName.getNodeValue();
            // Both comparisons are exact and case-sensitive, and several matching entries are each
            // processed.
            if (serverTypeValue.equals("APPLICATION_SERVER") && serverNameValue.equals(server)) {
                Element serverEntryElement = (Element) serverEntry;
                NodeList specialEndpoints = serverEntryElement.getElementsByTagName("specialEndpoints");

                for (int j = 0; specialEndpoints != null && j < specialEndpoints.getLength(); j++) {
                    Element specialEndpoint = (Element) specialEndpoints.item(j);
                    String endPointName = specialEndpoint.getAttributes().getNamedItem("endPointName").getNodeValue();
                    NodeList endPoints = specialEndpoint.getElementsByTagName("endPoint");
                    // Any later endPoint elements are ignored.
                    Node endPoint = endPoints.item(0);    // should only be 1.

                    String host = endPoint.getAttributes().getNamedItem("host").getNodeValue();
                    String port = endPoint.getAttributes().getNamedItem("port").getNodeValue();

                    // For example, endPointName A with host h and port 1 prints "[name=A host=h
                    // port=1]".
                    System.out.println("[name=" + endPointName + " host=" + host + " port=" + port + "]");
                }


            }
        }
    }

    public Document parseServerIndex() {
        // The path is resolved against the JVM's working directory, so the tool must be run from
        // the project root.
        File serverIndex = new File("./src/test/resources/serverindexExample.xml");

        Document doc = null;

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder docBuilder;

        try {
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            System.out.println("Wrong parser configuration: " + e.getMessage());
            return null;
        }

        try {
            doc = docBuilder.parse(serverIndex);
        } catch (SAXException e) {
            System.out.println("Wrong XML file structure: " + e.getMessage());
            return null;
        } catch (IOException e) {
            // The document stays null here, so the caller receives null just as for a structure
            // error.
            System.out.println("Could not read source file: " + e.getMessage());
        }
        return doc;
    }
}

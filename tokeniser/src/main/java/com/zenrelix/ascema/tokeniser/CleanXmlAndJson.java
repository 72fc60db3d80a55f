/*
 * Turns XML or JSON text into a flat string of space-separated names and values, so that markup
 * punctuation does not reach the tokenizer. clean picks the path from the first non-blank
 * character: "<" means XML, "{" means JSON. Any other input is returned unchanged. Both paths fall
 * back to the original string if parsing throws. The XML factory and the JSON mapper are static,
 * so every call shares them.
 */
package com.zenrelix.ascema.tokeniser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class CleanXmlAndJson {
	
    private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    private final static ObjectMapper mapper = new ObjectMapper();
    
    static {
        // Locks the shared factory down against external DTDs, schemas, entities and XInclude. If
        // one setting throws, the error is logged and the settings after it are skipped.
        try {
            builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            builderFactory.setXIncludeAware(false);
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            System.getLogger(CleanXmlAndJson.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
    }
    
    static String clean(String str) {

        // XML is tested first, so input that starts with "<" is never treated as JSON. Leading
        // whitespace is ignored by both checks.
        if (mightBeXml(str)) {
            return cleanXML(str);
        }
        if (mightBeJson(str)) {
            return cleanJSON(str);
        }
        return str;
    }

    /**
     * Each callback does nothing. A parse that cannot complete still ends in the exception caught
     * in cleanXML, which then returns the input unchanged.
     */
    private static class NullErrorHandler implements ErrorHandler {

        @Override
        public void fatalError(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) {
        }

        @Override
        public void warning(SAXParseException exception) {
        }
    }

    private static boolean mightBeXml(String str) {
        return str.trim().startsWith("<");
    }

    private static String cleanXML(String str) {
        StringBuilder ret = new StringBuilder();
        String space = "";

        try (InputStream is = new ByteArrayInputStream(str.getBytes())) {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            builder.setErrorHandler(new NullErrorHandler());
            Document document = builder.parse(is);

            // "*" matches every element in document order, so nested elements each get their own
            // entry after their parent.
            NodeList nodeList = document.getElementsByTagName("*");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                short type = node.getNodeType();
                // The space is empty only before the first name, so the output has no leading
                // blank.
                ret.append(space).append(node.getNodeName());
                space = " ";

                if (type == Node.ELEMENT_NODE) {
                    NamedNodeMap attributes = node.getAttributes();

                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attr = attributes.item(j);
                        ret.append(space).append(attr.getNodeName()).append(" ").append(attr.getNodeValue());
                    }
                }
                // Text is added only when the element's first child is text. getTextContent then
                // includes the text of all descendants. For example, <a x="1">hi<b>yo</b></a>
                // becomes "a x 1 hiyo b yo": the text "yo" appears twice.
                if (node.hasChildNodes()) {
                    Node child = node.getFirstChild();

                    if (child.getNodeType() == Node.TEXT_NODE) {
                        ret.append(space).append(node.getTextContent());
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including malformed XML, leaves the input as it was, so clean never
            // throws on a bad parse.
            return str;
        }
        return ret.toString();
    }

    private static boolean mightBeJson(String str) {
        return str.trim().startsWith("{");
    }

    private static String cleanJSON(String str) {
        try {
            StringBuilder ret = new StringBuilder();

            JsonFactory factory = mapper.getFactory();

            JsonParser parser = factory.createParser(str);

            // readTree builds the whole tree in memory, and an exception from this or any later
            // step makes the method return the input string.
            JsonNode obj = mapper.readTree(parser);

            String space = "";
            // Starting with an empty separator keeps the output free of a leading space. For
            // example, {"a":1,"b":[true,"x"],"c":{"d":null}} yields "a 1 b true x c d null".
            processNode(obj, ret, space);
            return ret.toString();
        } catch (Exception ex) {
            return str;
        }
    }

    /**
     * Value nodes add their text. Objects add their fields through appendNode, and each array item is processed in turn.
     */
    private static void processNode(JsonNode jsonNode, StringBuilder ret, String space) {
        if (jsonNode.isValueNode()) {
            ret.append(space).append(jsonNode.asText());
        } else if (jsonNode.isArray()) {
            for (JsonNode arrayItem : jsonNode) {
                processNode(arrayItem, ret, space);
            }
        } else if (jsonNode.isObject()) {
            appendNode(jsonNode, ret, space);
        }
    }    
    
    /**
     * Each key is appended followed by its value. The local space becomes " " after the first key,
     * so only the first key of the top-level object can go without a preceding space. Nested
     * objects receive " " from their caller.
     */
    private static void appendNode(JsonNode node, StringBuilder ret, String space) {
        for (Map.Entry<String, JsonNode> jsonField : node.properties()) {
           ret.append(space).append(jsonField.getKey());
           space = " ";
           processNode(jsonField.getValue(), ret, space);
        }
    }
}

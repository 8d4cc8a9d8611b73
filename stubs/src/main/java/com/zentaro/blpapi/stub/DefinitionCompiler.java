// The platform's stand-in (a replacement for a server this project cannot have): compiler of its readable definitions.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.impl.DataWriter;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.MessageEncoder;
import com.zentaro.blpapi.impl.Request2;
import com.zentaro.blpapi.impl.ServiceDefinitionSchemas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;

/**
 * Compiles a readable service definition (XML whose tags are the element names of the
 * ServiceDefinition schema) into the BER form ServiceDefinitionParser reads, using the library's
 * own element classes and encoder.
 *
 * <p>Rebuild the bundled definitions from the repository root after compiling the library (mvn -q compile):
 * <pre>
 * java -cp target/classes stubs/src/main/java/com/zentaro/blpapi/stub/DefinitionCompiler.java \
 *     src/main/resources/com/zentaro/blpapi/impl stubs/definitions/blp.admin_1.0.5.7.xml \
 *     stubs/definitions/blp.schemadownload_1.0.0.0.xml
 * </pre>
 * Each output file is named after its input without ".xml".
 */
public final class DefinitionCompiler {

    private DefinitionCompiler() {
    }

    public static void main(String[] args) throws Exception {
        File outDir = new File(args[0]);
        for (int i = 1; i < args.length; ++i) {
            File in = new File(args[i]);
            byte[] bytes;
            try (InputStream stream = Files.newInputStream(in.toPath())) {
                bytes = compile(stream);
            }
            File out = new File(outDir, in.getName().replaceFirst("\\.xml$", ""));
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(bytes);
            }
            System.out.println(out + ": " + bytes.length + " bytes");
        }
    }

    /** Returns the BER encoding of the one ServiceDefinition document in the stream. */
    public static byte[] compile(InputStream xml) throws Exception {
        org.w3c.dom.Element document =
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        Element root = ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), false);
        fill(root, document);

        DataWriter writer = new DataWriter();
        MessageEncoder.encode(writer, (Request2) root);
        ByteBuffer buffer = writer.getBuffers()[0];
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Sets each child tag of xml on target: nested tags recurse, a text tag sets a value. */
    private static void fill(Element target, org.w3c.dom.Element xml) throws IOException {
        for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            org.w3c.dom.Element tag = (org.w3c.dom.Element) n;
            Name name = Name.getName(tag.getTagName());
            boolean nested = hasChildTags(tag);
            if (target.datatype() == Schema.Datatype.CHOICE) {
                if (nested) {
                    fill(target.setChoice(name), tag);
                } else {
                    put(target.setChoice(name), tag.getTextContent().trim(), false);
                }
                continue;
            }
            Element child = target.getElement(name);
            if (child.isArray()) {
                if (nested) {
                    fill(child.appendElement(), tag);
                } else {
                    put(child, tag.getTextContent().trim(), true);
                }
            } else if (nested) {
                fill(child, tag);
            } else {
                put(child, tag.getTextContent().trim(), false);
            }
        }
    }

    private static boolean hasChildTags(org.w3c.dom.Element tag) {
        for (Node n = tag.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /** Sets (or, on an array, appends) the text converted to the element's datatype. */
    private static void put(Element element, String text, boolean append) throws IOException {
        Schema.Datatype type = element.datatype();
        if (type == Schema.Datatype.BOOL) {
            boolean v = Boolean.parseBoolean(text);
            if (append) element.appendValue(v); else element.setValue(v);
        } else if (type == Schema.Datatype.INT32) {
            int v = Integer.parseInt(text);
            if (append) element.appendValue(v); else element.setValue(v);
        } else if (type == Schema.Datatype.INT64) {
            long v = Long.parseLong(text);
            if (append) element.appendValue(v); else element.setValue(v);
        } else if (type == Schema.Datatype.FLOAT32 || type == Schema.Datatype.FLOAT64) {
            double v = Double.parseDouble(text);
            if (append) element.appendValue(v); else element.setValue(v);
        } else if (type == Schema.Datatype.STRING) {
            if (append) element.appendValue(text); else element.setValue(text);
        } else {
            throw new IOException("Unsupported datatype " + type + " for " + element.name());
        }
    }
}

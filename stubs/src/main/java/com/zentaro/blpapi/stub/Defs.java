// The platform's stand-in (a replacement for a server this project cannot have): service definitions.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.ByteBufferReader;
import com.zentaro.blpapi.impl.CaseInsensitiveName;
import com.zentaro.blpapi.impl.ElementDefinition;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.Message2;
import com.zentaro.blpapi.impl.OperationImpl;
import com.zentaro.blpapi.impl.Request2;
import com.zentaro.blpapi.impl.ServiceDefinitionParser;
import com.zentaro.blpapi.impl.ServiceSettingsMap;
import com.zentaro.blpapi.impl.SessionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The catalog of definitions the stand-in serves (every stubs/definitions/*.xml, compiled with
 * DefinitionCompiler and checked with the library's parser) and the schema service (code 90):
 * a resolve names the document that defines the service, a download sends its bytes in one chunk.
 */
final class Defs {
    static final int SCHEMA_SERVICE = 90;

    record Doc(String name, String version, byte[] bytes, ServiceSettingsMap settings, List<String> services) {
    }

    private final Map<String, Doc> byService = new HashMap<String, Doc>();
    private final Map<String, Doc> byId = new HashMap<String, Doc>();
    private final ElementDefinition requestDef;
    private final ElementDefinition responseDef;

    Defs(File folder) throws IOException {
        File[] files = folder.listFiles((dir, n) -> n.endsWith(".xml"));
        if (files == null) {
            throw new IOException("no definitions folder: " + folder);
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
                List<String> services = new ArrayList<String>();
                for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && ((Element) n).getTagName().equals("service")) {
                        services.add(text((Element) n, "name"));
                    }
                }
                byte[] bytes;
                try (InputStream in = new FileInputStream(f)) {
                    bytes = DefinitionCompiler.compile(in);
                }
                ServiceSettingsMap settings = ServiceDefinitionParser.parseServiceDefinition(
                        new ByteBufferReader(ByteBuffer.wrap(bytes)));
                if (settings == null) {
                    throw new IOException("the library does not parse it");
                }
                Doc d = new Doc(text(xml, "name"), text(xml, "version"), bytes, settings, services);
                byId.put(d.name() + "_" + d.version(), d);
                for (String s : services) {
                    byService.put(s.toLowerCase(Locale.ROOT), d);
                }
            } catch (Exception e) {
                Conn.LOG.log(Level.WARNING, "definition " + f + " skipped", e);
            }
        }
        Doc download = byId.get("blp.schemadownload_1.0.0.0");
        if (download == null) {
            throw new IOException("blp.schemadownload_1.0.0.0.xml missing in " + folder);
        }
        SessionContext types = download.settings().getSession();
        requestDef = new ElementDefinition(types.getTypeDefinition(Name.getName("Request")));
        responseDef = new ElementDefinition(types.getTypeDefinition(Name.getName("Response")));
    }

    /** The operation of a served service, or null. */
    OperationImpl operation(String service, String operation) {
        Doc d = byService.get(service.toLowerCase(Locale.ROOT));
        OperationImpl[] ops = d == null ? null : d.settings().getOperations(d.settings().findKey(service));
        for (int i = 0; ops != null && i < ops.length; ++i) {
            if (ops[i].name().toString().equals(operation)) {
                return ops[i];
            }
        }
        return null;
    }

    /** Every service and operation id of the catalog that needs an entitlement (bit 0x8000000). */
    List<Integer> entitledIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Doc d : byId.values()) {
            for (String s : d.services()) {
                CaseInsensitiveName key = d.settings().findKey(s);
                Integer id = d.settings().getDefaultServiceId(key);
                if (id != null && (id & 0x8000000) != 0 && !ids.contains(id)) {
                    ids.add(id);
                }
                OperationImpl[] ops = d.settings().getOperations(key);
                for (int i = 0; ops != null && i < ops.length; ++i) {
                    Integer op = ops[i].getOperationId();
                    if ((op & 0x8000000) != 0 && !ids.contains(op)) {
                        ids.add(op);
                    }
                }
            }
        }
        return ids;
    }

    /** Answers a resolve or download request of the schema service with a 1215. */
    void answer(Conn c, Message2 m, byte[] payload) throws IOException {
        ElementImpl request = ElementFactory.create(requestDef, true);
        Conn.decode((Request2) request, payload);
        ElementImpl choice = (ElementImpl) request.getChoice();
        ElementImpl response = ElementFactory.create(responseDef, false);
        String which = choice.name().toString();
        Doc d = null;
        String asked;
        if (which.equals("resolveRequest")) {
            asked = choice.getElementAsString(Name.getName("name"));
            d = byService.get(asked.toLowerCase(Locale.ROOT));
            if (d != null) {
                ElementImpl info = (ElementImpl) response.setChoice("resolveResponse")
                        .getElement("resolveInformation").appendElement();
                info.setElement("objectName", d.name());
                info.setElement("version", d.version());
            }
        } else {
            asked = choice.getElementAsString(Name.getName("objectName")) + "_"
                    + choice.getElementAsString(Name.getName("targetVersion"));
            d = byId.get(asked);
            if (d != null) {
                ElementImpl file = (ElementImpl) response.setChoice("downloadResponse").getElement("fileData");
                file.setElement("chunkNumber", 0);
                file.setElement("chunkTotalNumber", 1);
                file.setElement("data", d.bytes());
            }
        }
        if (d == null) {
            ElementImpl error = (ElementImpl) response.setChoice("errorResponse");
            error.setElement("code", -1);
            error.setElement("message", "Unknown service or definition: " + asked);
        }
        c.send(1215, SCHEMA_SERVICE, m.getRequestId(), false, (Request2) response);
    }

    private static String text(Element xml, String tag) {
        for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}

// The platform's stand-in (a replacement for a server this project cannot have): tokens and authorization.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.AppInfo;
import com.zentaro.blpapi.impl.AttributeDefinition;
import com.zentaro.blpapi.impl.AttributeReader2;
import com.zentaro.blpapi.impl.AttributeWriter;
import com.zentaro.blpapi.impl.AuthorizationStatus;
import com.zentaro.blpapi.impl.ChoiceElement;
import com.zentaro.blpapi.impl.DataWriter;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ErrorInfo3;
import com.zentaro.blpapi.impl.IpAddressInfo;
import com.zentaro.blpapi.impl.LogonRequest;
import com.zentaro.blpapi.impl.Message2;
import com.zentaro.blpapi.impl.NumCopiesInfo;
import com.zentaro.blpapi.impl.OperationImpl;
import com.zentaro.blpapi.impl.PayloadEncoding;
import com.zentaro.blpapi.impl.RawPacket;
import com.zentaro.blpapi.impl.Request2;
import com.zentaro.blpapi.impl.ResolutionRequest;
import com.zentaro.blpapi.impl.TokenErrorResponse;
import com.zentaro.blpapi.impl.TokenRequest;
import com.zentaro.blpapi.impl.TokenResponse;
import com.zentaro.blpapi.impl.TokenResponseSelection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Token generation and cloning (code 113) and authorization (1227 → 1228), by one plain rule:
 * a token the stand-in issued is accepted, and so is a uuid listed in users.properties; anything
 * else fails. users.properties: {@code uuid.<n>=<eid>,<eid>...} lists a user and its
 * entitlements, {@code user.<logon name>=<n>} ties a token's logon name to a uuid.
 */
final class Auth {
    static final int TOKEN_SERVICE = 113;
    private static final String AUTH_SERVICE = "//blp/apiauth";

    private final Defs defs;
    private final Properties users;
    private final SecureRandom random = new SecureRandom();
    /** Issued token → logon name it is bound to. */
    private final Map<String, String> tokens = new HashMap<String, String>();

    Auth(Defs defs, Properties users) {
        this.defs = defs;
        this.users = users;
    }

    void token(Conn c, Message2 m, byte[] payload) throws IOException {
        TokenAsk request = Conn.decode(new TokenAsk(), payload);
        TokenResponseSelection response = new TokenResponseSelection();
        if (request.generate != null) {
            response.selectGenerateTokenResponse();
            TokenErrorResponse answer = response.getGenerateTokenResponse();
            answer.selectToken();
            Conn.set(answer, "token", issue(logonName(request.generate)));
        } else {
            response.selectCloneTokenResponse();
            TokenResponse answer = response.getCloneTokenResponse();
            String user = request.copy == null ? null : tokens.get((String) Conn.get(request.copy, "original"));
            if (user == null) {
                answer.selectErrorInfo();
                error(answer.getErrorInfo(), "Unknown token");
            } else {
                answer.selectTokens();
                for (int i = (Integer) Conn.get(request.copy, "numCopies"); i > 0; --i) {
                    answer.getTokens().add(issue(user));
                }
            }
        }
        c.send(1215, TOKEN_SERVICE, m.getRequestId(), false, response);
    }

    /**
     * Decodes a TokenRequest. The library's own class cannot be decoded into: IpAddressInfo reads
     * its user and application parts in place, and they are null after construction. Here they
     * are made first.
     */
    private static final class TokenAsk implements ChoiceElement {
        IpAddressInfo generate;
        NumCopiesInfo copy;
        int selection = -1;

        public AttributeDefinition getSelectionDefinition(int id) {
            return id == 0 || id == 2 ? TokenRequest.selectionDefinitions[id] : null;
        }

        public int selectById(int id) {
            if (id == 0) {
                generate = new IpAddressInfo();
                generate.setUserInfo(new LogonRequest());
                generate.setAppInfo(new AppInfo());
            } else if (id == 2) {
                copy = new NumCopiesInfo();
            } else {
                return -1;
            }
            selection = id;
            return 0;
        }

        public int getSelectionId() {
            return selection;
        }

        public int decodeSelection(AttributeReader2 reader) {
            if (selection == 0) {
                reader.read(generate, TokenRequest.selectionDefinitions[0]);
            } else {
                reader.read(copy, TokenRequest.selectionDefinitions[2]);
            }
            return 0;
        }

        public int encodeSelection(AttributeWriter writer) {
            return -1;
        }

        public Object newInstance() {
            return new TokenAsk();
        }

        public void reset() {
            generate = null;
            copy = null;
            selection = -1;
        }
    }

    private static String logonName(IpAddressInfo info) {
        LogonRequest logon = (LogonRequest) Conn.get(info, "userInfo");
        if (logon != null && logon.getLogonInfo() != null) {
            return (String) Conn.get(logon.getLogonInfo(), "userName");
        }
        return "application";
    }

    /** A fresh token of 32 characters (a whole number of words) bound to that logon name. */
    private String issue(String user) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; ++i) {
            token.append((char) ('A' + random.nextInt(26)));
        }
        tokens.put(token.toString(), user == null ? "" : user);
        return token.toString();
    }

    private static void error(ErrorInfo3 info, String message) {
        Conn.set(info, "code", 1);
        Conn.set(info, "source", "StandIn");
        Conn.set(info, "category", "BAD_ARGS");
        Conn.set(info, "message", message);
    }

    void authorize(Conn c, Message2 m, byte[] payload) throws IOException {
        OperationImpl op = defs.operation(AUTH_SERVICE, "AuthorizationRequest");
        ElementImpl request = ElementFactory.create(op.getRequestElement(), true);
        Conn.decode((Request2) request, payload);
        String token = request.hasElement("token", true) ? request.getElementAsString("token") : null;
        String uuid = null;
        String why = null;
        if (token != null) {
            String user = tokens.get(token);
            if (user == null) {
                why = "Token not issued by this platform";
            } else {
                uuid = users.getProperty("user." + user);
            }
        } else if (request.hasElement("uuid", true)) {
            uuid = request.getElementAsString("uuid");
            if (users.getProperty("uuid." + uuid) == null) {
                why = "Unknown user " + uuid;
            }
        } else {
            why = "Neither token nor uuid given";
        }

        AuthorizationStatus status = new AuthorizationStatus();
        Conn.set(status, "errorCode", why == null ? 0 : 1);
        Conn.set(status, "authorizationToken", (token == null ? "" : token).getBytes(StandardCharsets.US_ASCII));
        ResolutionRequest entitlements = new ResolutionRequest();
        int id = uuid == null ? 0 : Integer.parseInt(uuid.trim());
        String eids = users.getProperty("uuid." + id, "");
        for (String eid : eids.split(",")) {
            if (!eid.isBlank()) {
                entitlements.getConsumerEids().add(Integer.valueOf(eid.trim()));
            }
        }
        List<Integer> services = defs.entitledIds();
        entitlements.getConsumerServices().addAll(services);
        Conn.set(entitlements, "bpuid", (long) id);

        ElementImpl response = ElementFactory.create(op.getResponseElement(), false);
        if (why == null) {
            response.setChoice("AuthorizationSuccess");
        } else {
            ElementImpl reason = (ElementImpl) response.setChoice("AuthorizationFailure").getElement("reason");
            reason.setElement("source", "StandIn");
            reason.setElement("category", "NOT_AUTHORIZED");
            reason.setElement("errorCode", 1);
            reason.setElement("description", why);
            reason.setElement("subcategory", "");
        }

        DataWriter parts = new DataWriter();
        part(parts, 1, Conn.ber(status));
        part(parts, 2, Conn.ber(entitlements));
        part(parts, 3, Conn.ber((Request2) response));
        Message2 answer = new Message2(1228, m.getServiceId());
        answer.setRequestId(m.getRequestId());
        answer.setEncoding(PayloadEncoding.MULTIPART);
        answer.addOption(new RawPacket(13, ByteBuffer.allocate(8).putLong(id & 0xffffffffL).array(), 2));
        c.send(answer, Conn.bytes(parts));
    }

    /** One part of a MULTIPART payload: label, length, bytes, zero padding to a word. */
    private static void part(DataWriter out, int label, byte[] bytes) throws IOException {
        out.writeInt(label);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
        out.writeBytes(new byte[3], 0, (4 - (bytes.length & 3)) & 3);
    }
}

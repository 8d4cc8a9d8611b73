// The platform's stand-in (a replacement for a server this project cannot have): registrations and request routing.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.Message2;
import com.zentaro.blpapi.impl.ResultCodeField;
import com.zentaro.blpapi.impl.ResultCodeList;
import com.zentaro.blpapi.impl.ResultCodeResponse;
import com.zentaro.blpapi.impl.ResultCodeWrapper;
import com.zentaro.blpapi.impl.ServiceCodeElement;
import com.zentaro.blpapi.impl.ServiceEntry;
import com.zentaro.blpapi.impl.ServiceInfo;
import com.zentaro.blpapi.impl.ServiceList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches every message a client sends (keep-alive aside). Providers register services by
 * name (1274) and request codes (1276, 1278); a request (1214, 1206) goes to the registrant of its
 * code with the highest priority, first come on a tie, under a request id of the stand-in, and
 * its answers (1215, 1207) come back under the requester's id. No route, or the provider gone:
 * 956. One lock (this object) guards all routing state, subscriptions included.
 */
final class Router {
    record Key(Conn conn, long id) {
    }

    record Reg(Conn conn, int code, int priority) {
    }

    record Fwd(Conn consumer, long requestId, int code) {
    }

    private final Defs defs;
    private final Auth auth;
    final Streams streams = new Streams(this);
    private final Set<Conn> conns = new HashSet<Conn>();
    private final Map<Integer, List<Reg>> byCode = new HashMap<Integer, List<Reg>>();
    private final Map<String, List<Reg>> byName = new HashMap<String, List<Reg>>();
    private final Map<Key, Fwd> forwarded = new HashMap<Key, Fwd>();
    private final Map<Key, Key> byRequester = new HashMap<Key, Key>();

    Router(Defs defs, Auth auth) {
        this.defs = defs;
        this.auth = auth;
    }

    synchronized void open(Conn c) {
        conns.add(c);
    }

    synchronized void handle(Conn c, Message2 m, byte[] payload) throws IOException {
        switch (m.getMessageType()) {
        case 1214:
            if (m.getServiceId() == Defs.SCHEMA_SERVICE) {
                defs.answer(c, m, payload);
            } else if (m.getServiceId() == Auth.TOKEN_SERVICE) {
                auth.token(c, m, payload);
            } else {
                forward(c, m, payload);
            }
            break;
        case 1206:
            forward(c, m, payload);
            break;
        case 1215:
        case 1207:
            answer(c, m, payload);
            break;
        case 1226:
            cancel(c, m);
            break;
        case 1227:
            auth.authorize(c, m, payload);
            break;
        case 1274: {
            ServiceInfo info = Conn.decode(new ServiceInfo(), payload);
            String name = (String) Conn.get(info, "serviceName");
            c.priority = (Integer) Conn.get(info, "priority");
            Reg r = new Reg(c, (Integer) Conn.get(info, "serviceCode"), c.priority);
            add(byName, name.toLowerCase(Locale.ROOT), r);
            add(byCode, r.code(), r);
            c.send(1275, 0, m.getRequestId(), false, new ResultCodeResponse());
            break;
        }
        case 1276: {
            ServiceCodeElement code = Conn.decode(new ServiceCodeElement(), payload);
            int value = (Integer) Conn.get(code, "serviceCode");
            add(byCode, value, new Reg(c, value, c.priority));
            c.send(1277, 0, m.getRequestId(), false, new ResultCodeField());
            break;
        }
        case 1278: {
            ResultCodeList result = new ResultCodeList();
            for (ServiceEntry e : Conn.decode(new ServiceList(), payload).getItems()) {
                int value = (Integer) Conn.get(e, "serviceCode");
                add(byCode, value, new Reg(c, value, c.priority));
                result.getResultCodes().add(new ResultCodeWrapper());
            }
            c.send(1279, 0, m.getRequestId(), false, result);
            break;
        }
        case 1264:
            for (ServiceEntry e : Conn.decode(new ServiceList(), payload).getItems()) {
                deregister(c, (Integer) Conn.get(e, "serviceCode"));
            }
            break;
        case 1208:
        case 1210:
        case 1216:
            streams.fromConsumer(c, m, payload);
            break;
        case 1209:
        case 1211:
        case 1217:
            streams.fromProvider(c, m, payload);
            break;
        case 1213:
            streams.publish(c, payload);
            break;
        default: // 1273 sub-service ranges, 1236 node status and the like need nothing
            Conn.LOG.fine("ignored message type " + m.getMessageType() + " from " + c);
        }
    }

    private static <K> void add(Map<K, List<Reg>> map, K key, Reg r) {
        List<Reg> list = map.computeIfAbsent(key, k -> new ArrayList<Reg>());
        list.removeIf(old -> old.conn() == r.conn());
        list.add(r);
    }

    private static Reg best(List<Reg> regs) {
        Reg best = null;
        for (Reg r : regs == null ? List.<Reg>of() : regs) {
            if (best == null || r.priority() > best.priority()) {
                best = r;
            }
        }
        return best;
    }

    /** The provider of a service name, or null. */
    Conn provider(String serviceName) {
        Reg r = best(byName.get(serviceName.toLowerCase(Locale.ROOT)));
        return r == null ? null : r.conn();
    }

    private void forward(Conn c, Message2 m, byte[] payload) {
        Reg r = best(byCode.get(m.getServiceId()));
        if (r == null) {
            fail(c, m.getRequestId(), m.getServiceId());
            return;
        }
        long id = r.conn().nextId();
        forwarded.put(new Key(r.conn(), id), new Fwd(c, m.getRequestId(), m.getServiceId()));
        byRequester.put(new Key(c, m.getRequestId()), new Key(r.conn(), id));
        m.setRequestId(id); // same type, code, encoding and options (the requester's identity)
        r.conn().send(m, payload);
    }

    private void answer(Conn provider, Message2 m, byte[] payload) {
        Key key = new Key(provider, m.getRequestId());
        Fwd f = m.isPartial() ? forwarded.get(key) : forwarded.remove(key);
        if (f == null) {
            return;
        }
        if (!m.isPartial()) {
            byRequester.remove(new Key(f.consumer(), f.requestId()));
        }
        Message2 out = new Message2(m.getMessageType(), m.getServiceId());
        out.setRequestId(f.requestId());
        out.setEncoding(m.getEncoding());
        out.setFlags((short) (m.isPartial() ? 1 : 0));
        f.consumer().send(out, payload);
    }

    private void cancel(Conn c, Message2 m) {
        Key target = byRequester.remove(new Key(c, m.getRequestId()));
        if (target != null && forwarded.remove(target) != null) {
            Message2 out = new Message2(1226, 0);
            out.setRequestId(target.id());
            target.conn().send(out, null);
        }
    }

    /** 956: the request has no route or lost it. */
    static void fail(Conn c, long requestId, int code) {
        Message2 m = new Message2(956, code);
        m.setRequestId(requestId);
        c.send(m, null);
    }

    /** Drops a provider's code; fails its pending requests and ends the streams of its service. */
    private void deregister(Conn c, int code) {
        List<Reg> regs = byCode.get(code);
        if (regs != null) {
            regs.removeIf(r -> r.conn() == c);
        }
        for (Map.Entry<String, List<Reg>> e : byName.entrySet()) {
            if (e.getValue().removeIf(r -> r.conn() == c && r.code() == code)) {
                streams.lost(c, e.getKey());
            }
        }
        failForwarded(c, code);
    }

    private void failForwarded(Conn provider, Integer code) {
        for (Iterator<Map.Entry<Key, Fwd>> it = forwarded.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Key, Fwd> e = it.next();
            Fwd f = e.getValue();
            if (e.getKey().conn() == provider && (code == null || f.code() == code)) {
                it.remove();
                byRequester.remove(new Key(f.consumer(), f.requestId()));
                fail(f.consumer(), f.requestId(), f.code());
            }
        }
    }

    /** The connection is gone: as provider and as consumer. */
    synchronized void drop(Conn c) {
        conns.remove(c);
        for (List<Reg> regs : byCode.values()) {
            regs.removeIf(r -> r.conn() == c);
        }
        for (List<Reg> regs : byName.values()) {
            regs.removeIf(r -> r.conn() == c);
        }
        failForwarded(c, null);
        forwarded.values().removeIf(f -> f.consumer() == c);
        byRequester.keySet().removeIf(k -> k.conn() == c);
        streams.drop(c);
    }

    synchronized void closeAll() {
        for (Conn c : new ArrayList<Conn>(conns)) {
            c.close();
        }
    }
}

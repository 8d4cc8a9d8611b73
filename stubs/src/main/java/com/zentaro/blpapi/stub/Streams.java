// The platform's stand-in (a replacement for a server this project cannot have): subscriptions relayed.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.Message2;
import com.zentaro.blpapi.impl.PayloadEncoding;
import com.zentaro.blpapi.impl.ResolveResponse2;
import com.zentaro.blpapi.impl.ResponseCode;
import com.zentaro.blpapi.impl.ResponseStatus;
import com.zentaro.blpapi.impl.ResubscriptionRequest;
import com.zentaro.blpapi.impl.SourceSequence;
import com.zentaro.blpapi.impl.SubscribeResponse;
import com.zentaro.blpapi.impl.SubscriptionHandles;
import com.zentaro.blpapi.impl.SubscriptionResult;
import com.zentaro.blpapi.impl.SubscriptionStreamIdsResult;
import com.zentaro.blpapi.impl.TopicString;
import com.zentaro.blpapi.impl.TopicSubscription;
import com.zentaro.blpapi.impl.UnsubscribeResponse;
import com.zentaro.blpapi.impl.UnsubscriptionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subscriptions between consumers and providers. A stream is one provider topic, under a stream
 * id of the stand-in; each consumer subscription to it has a handle of the stand-in. The first
 * subscriber's request goes on to the provider (1208), later ones are answered at once; the last
 * unsubscribe goes on (1210). Published data (1213) is fanned out to every consumer of the
 * stream with the provider's topic id replaced by the stream id. Called under the router's lock.
 */
final class Streams {
    private static final class Stream {
        final long id;
        final Conn provider;
        final long topicId;
        final String topic;
        final Map<Long, Sub> subs = new LinkedHashMap<Long, Sub>();

        Stream(long id, Conn provider, long topicId, String topic) {
            this.id = id;
            this.provider = provider;
            this.topicId = topicId;
            this.topic = topic;
        }
    }

    private static final class Sub {
        final Conn consumer;
        final long handle;
        final String topic;
        Stream stream;
        boolean cancelled;

        Sub(Conn consumer, long handle, String topic) {
            this.consumer = consumer;
            this.handle = handle;
            this.topic = topic;
        }
    }

    /** A consumer's subscribe or resubscribe request; answered finally with its last topic. */
    private static final class Req {
        final Conn consumer;
        final long requestId;
        final int answerType;
        int outstanding;

        Req(Conn consumer, long requestId, int answerType, int outstanding) {
            this.consumer = consumer;
            this.requestId = requestId;
            this.answerType = answerType;
            this.outstanding = outstanding;
        }
    }

    /** A subscribe request sent on to a provider, with its subscriptions in request order. */
    private record Pend(Req req, List<Sub> subs) {
    }

    private final Router router;
    private long nextStream = 1;
    private long nextHandle = 1;
    private final Map<Router.Key, Sub> subs = new HashMap<Router.Key, Sub>();
    private final Map<Router.Key, Stream> byTopicId = new HashMap<Router.Key, Stream>();
    private final Map<Router.Key, Pend> pending = new HashMap<Router.Key, Pend>();

    Streams(Router router) {
        this.router = router;
    }

    void fromConsumer(Conn c, Message2 m, byte[] payload) throws IOException {
        if (m.getMessageType() == 1210) {
            UnsubscribeResponse answer = new UnsubscribeResponse();
            for (Long handle : Conn.decode(new SubscriptionHandles(), payload).getSubscriptionHandles()) {
                Sub s = subs.remove(new Router.Key(c, handle));
                if (s != null) {
                    detach(s);
                }
                UnsubscriptionResult result = new UnsubscriptionResult();
                result.setSubscriptionHandle(handle);
                answer.getUnsubscriptionResults().add(result);
            }
            c.send(1211, 0, m.getRequestId(), false, answer);
            return;
        }
        List<String> topics = new ArrayList<String>();
        List<Long> handles = new ArrayList<Long>();
        if (m.getMessageType() == 1208) {
            for (String t : Conn.decode(new ResolveResponse2(), payload).getTopicStringList()) {
                topics.add(t);
                handles.add(nextHandle++);
            }
        } else {
            for (TopicSubscription t : Conn.decode(new ResubscriptionRequest(), payload).getTopicSubscriptions()) {
                topics.add(t.getTopicString());
                handles.add(t.getSubscriptionHandle());
            }
        }
        Req req = new Req(c, m.getRequestId(), m.getMessageType() + 1, topics.size());
        Map<Conn, List<Sub>> toProviders = new LinkedHashMap<Conn, List<Sub>>();
        for (int i = 0; i < topics.size(); ++i) {
            String topic = topics.get(i);
            Sub old = subs.get(new Router.Key(c, handles.get(i)));
            if (old != null && old.stream != null && old.topic.equalsIgnoreCase(topic)) {
                answer(req, success(old)); // resubscription to the same topic: same stream
                continue;
            }
            if (old != null) {
                subs.remove(new Router.Key(c, old.handle));
                detach(old);
            }
            Conn provider = null;
            try {
                provider = router.provider(service(topic));
            } catch (IllegalArgumentException e) {
                // malformed topic: no provider
            }
            if (provider == null) {
                answer(req, failure(topic, "No provider for the service of " + topic));
                continue;
            }
            Sub s = new Sub(c, handles.get(i), topic);
            subs.put(new Router.Key(c, s.handle), s);
            Stream known = find(provider, topic);
            if (known != null) {
                attach(s, known);
                answer(req, success(s));
            } else {
                toProviders.computeIfAbsent(provider, p -> new ArrayList<Sub>()).add(s);
            }
        }
        for (Map.Entry<Conn, List<Sub>> e : toProviders.entrySet()) {
            ResolveResponse2 request = new ResolveResponse2();
            for (Sub s : e.getValue()) {
                request.getTopicStringList().add(s.topic);
                request.getContextList().add(new SourceSequence());
            }
            long id = e.getKey().nextId();
            pending.put(new Router.Key(e.getKey(), id), new Pend(req, e.getValue()));
            e.getKey().send(1208, 0, id, false, request);
        }
    }

    void fromProvider(Conn p, Message2 m, byte[] payload) throws IOException {
        Router.Key key = new Router.Key(p, m.getRequestId());
        Pend pend = pending.get(key);
        if (pend == null) {
            return; // the answer to an unsubscribe, or to a request whose consumer left
        }
        for (SubscriptionResult result : Conn.decode(new SubscribeResponse(), payload).getSubscriptionResults()) {
            Sub s = null;
            for (Sub candidate : pend.subs()) {
                if (candidate.topic.equals(result.getTopicString())) {
                    s = candidate;
                    break;
                }
            }
            if (s == null && !pend.subs().isEmpty()) {
                s = pend.subs().get(0);
            }
            if (s == null) {
                continue;
            }
            pend.subs().remove(s);
            if (result.getResultCode().getCode() == ResponseCode.SUCCESS) {
                Router.Key topicKey = new Router.Key(p, result.getSubscriptionStreamId());
                Stream stream = byTopicId.get(topicKey);
                if (stream == null) {
                    stream = new Stream(nextStream++, p, result.getSubscriptionStreamId(), s.topic);
                    byTopicId.put(topicKey, stream);
                }
                if (s.cancelled) {
                    s.stream = stream;
                    unsubscribeIfEmpty(stream);
                } else {
                    attach(s, stream);
                }
                result.setSubscriptionStreamId(stream.id);
                result.setSubscriptionHandle(s.handle);
            } else {
                subs.remove(new Router.Key(s.consumer, s.handle));
            }
            result.setTopicString(s.topic);
            result.getAlternateSubscriptionStreamIds().clear();
            answer(pend.req(), result);
        }
        if (pend.subs().isEmpty()) {
            pending.remove(key);
        }
    }

    /** Splits a provider's 1213 into its elements and sends each consumer of a stream its share. */
    void publish(Conn p, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload);
        int count = in.getInt(4);
        Map<Conn, ByteArrayOutputStream> out = new LinkedHashMap<Conn, ByteArrayOutputStream>();
        Map<Conn, Integer> counts = new HashMap<Conn, Integer>();
        int offset = 8;
        for (int i = 0; i < count && offset + 16 <= payload.length; ++i) {
            int words = payload[offset + 13] & 0xff;
            if ((payload[offset + 12] & 0x1) != 0) {
                words |= (in.getShort(offset + 16) & 0xffff) << 8;
            }
            int length = words * 4;
            Stream stream = byTopicId.get(new Router.Key(p, in.getLong(offset)));
            Set<Conn> consumers = new LinkedHashSet<Conn>();
            if (stream != null) {
                for (Sub s : stream.subs.values()) {
                    consumers.add(s.consumer);
                }
            }
            for (Conn c : consumers) {
                ByteArrayOutputStream buf = out.computeIfAbsent(c, k -> new ByteArrayOutputStream());
                buf.writeBytes(ByteBuffer.allocate(8).putLong(stream.id).array());
                buf.write(payload, offset + 8, length - 8);
                counts.merge(c, 1, Integer::sum);
            }
            offset += Math.max(length, 16);
        }
        for (Map.Entry<Conn, ByteArrayOutputStream> e : out.entrySet()) {
            byte[] body = e.getValue().toByteArray();
            byte[] all = ByteBuffer.allocate(8 + body.length).putInt(0).putInt(counts.get(e.getKey())).put(body).array();
            Message2 m = new Message2(1213, 0);
            m.setEncoding(PayloadEncoding.STRUCT);
            e.getKey().send(m, all);
        }
    }

    /** The provider no longer serves that service (null: any): its streams end with a 1212. */
    void lost(Conn provider, String service) {
        Map<Conn, SubscriptionStreamIdsResult> notices = new LinkedHashMap<Conn, SubscriptionStreamIdsResult>();
        for (Iterator<Stream> it = byTopicId.values().iterator(); it.hasNext();) {
            Stream stream = it.next();
            if (stream.provider != provider || (service != null && !service(stream.topic).equals(service))) {
                continue;
            }
            it.remove();
            for (Sub s : stream.subs.values()) {
                subs.remove(new Router.Key(s.consumer, s.handle));
                SubscriptionStreamIdsResult n = notices.computeIfAbsent(s.consumer, k -> new SubscriptionStreamIdsResult());
                if (!n.getSubscriptionStreamIds().contains(stream.id)) {
                    ResponseStatus status = new ResponseStatus();
                    status.setCode(ResponseCode.UNCLASSIFIED);
                    status.setSource("StandIn");
                    status.setCategory("CANCELED");
                    status.setDescription("The provider of " + stream.topic + " is gone");
                    n.getSubscriptionStreamIds().add(stream.id);
                    n.getResults().add(status);
                }
            }
        }
        for (Map.Entry<Conn, SubscriptionStreamIdsResult> e : notices.entrySet()) {
            e.getKey().send(1212, 0, 0, false, e.getValue());
        }
    }

    /** A connection is gone: its streams as a provider, its subscriptions as a consumer. */
    void drop(Conn c) {
        lost(c, null);
        for (Iterator<Map.Entry<Router.Key, Pend>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Router.Key, Pend> e = it.next();
            if (e.getKey().conn() == c) {
                it.remove();
                for (Sub s : e.getValue().subs()) {
                    subs.remove(new Router.Key(s.consumer, s.handle));
                    answer(e.getValue().req(), failure(s.topic, "The provider is gone"));
                }
            } else {
                for (Sub s : e.getValue().subs()) {
                    s.cancelled |= s.consumer == c;
                }
            }
        }
        for (Iterator<Sub> it = subs.values().iterator(); it.hasNext();) {
            Sub s = it.next();
            if (s.consumer == c) {
                it.remove();
                detach(s);
            }
        }
    }

    private Stream find(Conn provider, String topic) {
        for (Stream s : byTopicId.values()) {
            if (s.provider == provider && s.topic.equalsIgnoreCase(topic)) {
                return s;
            }
        }
        return null;
    }

    private static String service(String topic) {
        return TopicString.TopicStrings.serviceName(new TopicString.FullTopic(topic)).toLowerCase(Locale.ROOT);
    }

    private void attach(Sub s, Stream stream) {
        s.stream = stream;
        stream.subs.put(s.handle, s);
    }

    private void detach(Sub s) {
        s.cancelled = true;
        if (s.stream != null) {
            s.stream.subs.remove(s.handle);
            unsubscribeIfEmpty(s.stream);
        }
    }

    private void unsubscribeIfEmpty(Stream stream) {
        if (!stream.subs.isEmpty() || byTopicId.remove(new Router.Key(stream.provider, stream.topicId)) == null) {
            return;
        }
        SubscriptionHandles request = new SubscriptionHandles();
        request.getSubscriptionHandles().add(stream.topicId);
        stream.provider.send(1210, 0, stream.provider.nextId(), false, request);
    }

    private static SubscriptionResult success(Sub s) {
        SubscriptionResult r = new SubscriptionResult();
        r.setTopicString(s.topic);
        r.setSubscriptionStreamId(s.stream.id);
        r.setSubscriptionHandle(s.handle);
        return r;
    }

    private static SubscriptionResult failure(String topic, String description) {
        SubscriptionResult r = new SubscriptionResult();
        r.setTopicString(topic);
        r.getResultCode().setCode(ResponseCode.BAD_TOPIC);
        r.getResultCode().setSource("StandIn");
        r.getResultCode().setDescription(description);
        return r;
    }

    /** One result to the consumer; partial until the last topic of its request. */
    private static void answer(Req req, SubscriptionResult result) {
        SubscribeResponse response = new SubscribeResponse();
        response.getSubscriptionResults().add(result);
        req.outstanding--;
        req.consumer.send(req.answerType, 0, req.requestId, req.outstanding > 0, response);
    }
}

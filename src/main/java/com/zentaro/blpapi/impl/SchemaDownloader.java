/*
 * Fetches a service definition in one or two rounds with the schema service. fetch records a
 * Pending entry under the caller's request id and sends a resolve request. onResponse turns the
 * resolve reply into a definition id, then takes the definition from ServiceDefinitionManager,
 * else the resource loader, else sends a download request and stores chunks until the schema can
 * be assembled. Every outcome ends in complete, or in cancel, and each one removes the entry under
 * the lock before calling the listener. Each fetch's listener is therefore called at most once,
 * and replies that arrive after that are dropped.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves a service name to its definition id through the schema download service, then takes
 * the definition from the cache, else from the bundled copy, else downloads it.
 */
public class SchemaDownloader implements ServiceDefinitionFetcher {
    /** Service code of the schema download service; the bundled blp.schemadownload names it too. */
    static final int SCHEMA_SERVICE_CODE = 90;
    /**
     * Used as the source of every Result built here except the cancel result.
     */
    private static final String SOURCE = "SchemaDownloader";
    /**
     * CODE and MESSAGE are element names read from an error response.
     */
    private static final Name CODE = Name.getName("code");
    private static final Name MESSAGE = Name.getName("message");

    /**
     * Per-fetch state. correlationId is replaced on every send, and definitionId is set only when
     * a download must follow the resolve.
     */
    private static final class Pending {
        final String serviceName;
        final ServiceDefinitionFetcher.Listener listener;
        CorrelationID correlationId;
        ServiceDefinitionId definitionId;

        Pending(String serviceName, ServiceDefinitionFetcher.Listener listener) {
            this.serviceName = serviceName;
            this.listener = listener;
        }
    }

    private final ServiceDefinitionDownloadHelper helper;
    private final AbstractRegistrar registrar;
    private final Logger logger;
    /** Guarded by itself; listeners are called only after their entry is removed. */
    private final HashMap<Integer, Pending> pending = new HashMap<Integer, Pending>();

    /**
     * instanceId only names the logger.
     */
    public SchemaDownloader(ServiceDefinitionDownloadHelper helper, AbstractRegistrar registrar, int instanceId) {
        this.helper = helper;
        this.registrar = registrar;
        this.logger = LogConfig.getLogger("blpapi.Session.SchemaDownloader." + instanceId);
    }

    public void fetch(String serviceName, int requestId, ServiceDefinitionFetcher.Listener listener) {
        Pending p = new Pending(serviceName, listener);
        synchronized (pending) {
            // The entry is stored before sending, so an immediate reply finds it. Reusing a
            // pending requestId replaces the old entry, and the old fetch's replies are then
            // ignored.
            pending.put(requestId, p);
        }
        send(requestId, p, helper.buildResolveRequest(serviceName));
    }

    public void cancel(int requestId) {
        Pending p;
        synchronized (pending) {
            // Removing under the lock makes any later reply or complete for this id a no-op.
            p = pending.remove(requestId);
        }
        if (p == null) {
            return;
        }
        helper.discardChunks(requestId);
        registrar.getFailoverState().onCancel(Collections.singletonList(p.correlationId), null);
        // Cancel reports code 1, category CANCELED, and passes no settings, id or service name.
        p.listener.onFetchComplete(new Result(1, "Definition request for " + p.serviceName + " cancelled",
                "ServiceManager", "CANCELED", null), null, null, null);
    }

    private void send(final int requestId, final Pending p, Request2 request) {
        if (request == null) {
            // A null request fails the fetch at once, without registering anything.
            fail(requestId, p, "Failed to build schema request", "BAD_SCHEMA");
            return;
        }
        // A fresh id per send keeps the download apart from the resolve, and cancel always names
        // the request sent last.
        p.correlationId = new CorrelationID();
        registrar.register(new AbstractRegistrar.MessageHandler() {
            public void handle(PlatformProxy.ResponseStatus status, Message2 message, ByteBuffer data) {
                onResponse(requestId, p, status, message, data);
            }
        }, null, request, p.correlationId, null, null, (short) 1214, SCHEMA_SERVICE_CODE,
                SessionUtil.sessionCacheA, SessionUtil.sessionCacheB, SessionUtil.featureUsageHeaders);
    }

    private void onResponse(int requestId, Pending p, PlatformProxy.ResponseStatus status,
                            Message2 message, ByteBuffer data) {
        synchronized (pending) {
            // This identity check drops replies for fetches that were cancelled, completed or
            // replaced. The lock is released before the work below, so complete checks again.
            if (pending.get(requestId) != p) {
                return;
            }
        }
        // Any status other than final or partial fails the fetch, with the status text as
        // category.
        if (status != PlatformProxy.ResponseStatus.FINAL_RESPONSE
                && status != PlatformProxy.ResponseStatus.PARTIAL_RESPONSE) {
            fail(requestId, p, "Schema request for " + p.serviceName + " failed", status.toString());
            return;
        }
        ElementImpl choice;
        try {
            // Any decoding exception, including a failed cast, is logged at FINE and fails the
            // fetch as BAD_RESPONSE.
            choice = (ElementImpl) helper.decodeResponse(message, data).getChoice();
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to decode schema response", e);
            fail(requestId, p, "Failed to decode schema response", "BAD_RESPONSE");
            return;
        }

        Name name = choice.name();
        if (ResponseHandler.RESOLVE_RESPONSE.equals(name)) {
            ServiceDefinitionId sid = helper.parseResolveResponse(choice);
            if (sid == null) {
                fail(requestId, p, "Bad schema resolve response", "BAD_RESPONSE");
                return;
            }
            // Lookup order: shared cache, then bundled definitions, which are added to the cache
            // when found, then a download.
            ServiceSettingsMap settings = ServiceDefinitionManager.getInstance().getDefinition(sid);
            if (settings == null) {
                settings = ServiceDefinitionResourceLoader.loadServiceDefinition(sid);
                if (settings != null) {
                    ServiceDefinitionManager.getInstance().register(sid, settings);
                }
            }
            if (settings != null) {
                finish(requestId, p, sid, settings);
                return;
            }
            // Remembered so the download branch can register and report under this id; fail also
            // passes it on.
            p.definitionId = sid;
            send(requestId, p, helper.buildDownloadRequest(sid));
        } else if (ResponseHandler.DOWNLOAD_RESPONSE.equals(name)) {
            // A negative result fails the fetch, zero means the schema is ready to assemble, and a
            // positive result waits for further replies.
            int rc = helper.storeChunk(requestId, choice);
            if (rc < 0) {
                fail(requestId, p, "Bad schema download response", "BAD_RESPONSE");
            } else if (rc == 0) {
                ServiceSettingsMap settings = helper.assembleSchema(requestId);
                if (settings == null) {
                    fail(requestId, p, "Failed to parse schema", "BAD_SCHEMA");
                    return;
                }
                ServiceDefinitionManager.getInstance().register(p.definitionId, settings);
                finish(requestId, p, p.definitionId, settings);
            }
        } else if (ResponseHandler.ERROR_RESPONSE.equals(name)) {
            // A missing code becomes -1 and a missing message gets generic text. This goes through
            // complete directly, so the category is SCHEMA_ERROR and no definition id is passed.
            int code = choice.hasElement(CODE) ? choice.getElementAsInt32(CODE) : -1;
            String text = choice.hasElement(MESSAGE) ? choice.getElementAsString(MESSAGE)
                    : "Schema request for " + p.serviceName + " refused";
            complete(requestId, p, new Result(code, text, SOURCE, "SCHEMA_ERROR", null), null, null);
        } else {
            fail(requestId, p, "Unexpected schema response " + name, "BAD_RESPONSE");
        }
    }

    private void finish(int requestId, Pending p, ServiceDefinitionId sid, ServiceSettingsMap settings) {
        // The definition was found but does not hold this service, so the listener gets NOT_FOUND
        // with null settings but with the id.
        if (!settings.hasKey(p.serviceName)) {
            complete(requestId, p, new Result(-1, "Service " + p.serviceName + " is not in definition "
                    + sid, SOURCE, "NOT_FOUND", null), null, sid);
            return;
        }
        complete(requestId, p, Result.SUCCESS, settings, sid);
    }

    private void fail(int requestId, Pending p, String description, String category) {
        // p.definitionId is null unless a download was started.
        complete(requestId, p, new Result(-1, description, SOURCE, category, null), null, p.definitionId);
    }

    private void complete(int requestId, Pending p, Result result, ServiceSettingsMap settings,
                          ServiceDefinitionId sid) {
        synchronized (pending) {
            // Checked again because cancel or another reply may have finished the fetch since
            // onResponse's check.
            if (pending.get(requestId) != p) {
                return;
            }
            pending.remove(requestId);
        }
        // Chunks are dropped on every outcome, success included.
        helper.discardChunks(requestId);
        if (result.isError()) {
            logger.log(Level.FINE, "Definition of %1$s not obtained: %2$s", new Object[] { p.serviceName, result });
        }
        // The service name is passed only with settings, so failures get null for both.
        p.listener.onFetchComplete(result, settings, sid, settings == null ? null : p.serviceName);
    }
}

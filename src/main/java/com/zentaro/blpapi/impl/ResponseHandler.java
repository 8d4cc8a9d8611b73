/*
 * Declares how a service schema is fetched: a resolve request built from an access token, decoded
 * replies, a resolve reply turned into a ServiceDefinitionId that feeds buildDownloadRequest, and
 * downloaded chunks stored per session then assembled into settings or discarded.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * sessionRef ties storeChunk, discardChunks and assembleSchema to one session; decodeResponse may throw IOException
 * while reading the message buffer.
 */
public interface ResponseHandler
{
    /**
     * Names of the response kinds a decoded reply can carry.
     */
    static final Name RESOLVE_RESPONSE = Name.getName("resolveResponse");
    static final Name DOWNLOAD_RESPONSE = Name.getName("downloadResponse");
    static final Name ERROR_RESPONSE = Name.getName("errorResponse");

	public Request2 buildResolveRequest(String accessToken);
    public Request2 buildDownloadRequest(ServiceDefinitionId serviceDefinitionId);
	public ElementImpl decodeResponse(Message2 message, ByteBuffer buffer) throws IOException;
	public ServiceDefinitionId parseResolveResponse(ElementImpl fileResult);
	public int storeChunk(long sessionRef, ElementImpl fileResult);
	public void discardChunks(long sessionRef);
    public ServiceSettingsMap assembleSchema(long sessionRef);
}

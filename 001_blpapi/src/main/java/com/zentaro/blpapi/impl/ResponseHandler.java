package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * sessionRef ties process, cancel and getSettings to one session; parse may throw IOException
 * while reading the message buffer.
 */
public interface ResponseHandler
{
    static final Name RESOLVE_RESPONSE = Name.getName("resolveResponse");
    static final Name DOWNLOAD_RESPONSE = Name.getName("downloadResponse");
    static final Name ERROR_RESPONSE = Name.getName("errorResponse");

	public Request2 createRequest(String accessToken);
    public Request2 createRequest(ServiceDefinitionId serviceDefinitionId);
	public ElementImpl parse(Message2 message, ByteBuffer buffer) throws IOException;
	public ServiceDefinitionId getServiceDefinitionId(ElementImpl fileResult);
	public int process(long sessionRef, ElementImpl fileResult);
	public void cancel(long sessionRef);
    public ServiceSettingsMap getSettings(long sessionRef);
}

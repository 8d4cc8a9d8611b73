/*
 * Builds requests for a schema download service and turns its replies into a parsed service
 * definition, using Request and Response types taken from a schema loaded from a bundled resource.
 * A resolve request asks for a service by name, and parseResolveResponse pulls the definition id
 * from its decoded reply. A download request built from that id returns file data that storeChunk
 * gathers under a caller-chosen request id until it reports the last chunk. assembleSchema then
 * joins and parses those chunks, while discardChunks drops them unparsed. The chunk map is the
 * shared state, and every access to it is guarded by synchronizing on this object.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDefinitionDownloadHelper implements ResponseHandler {
	private static final Logger logger = LogConfig.getLogger("blpapi.ServiceDefinitionDownloadSvcHelper");
	
	private static final Name requestName = Name.getName("Request");
	private static final Name responseName = Name.getName("Response");
	
	private static final Name resolveRequestName = Name.getName("resolveRequest");
	private static final Name downloadRequestName = Name.getName("downloadRequest");

	private static final Name nameField = Name.getName("name");
	private static final Name userAgentField = Name.getName("userAgent");
	private static final Name objectNameField = Name.getName("objectName");
	private static final Name targetVersionField = Name.getName("targetVersion");
	
	private static final Name resolveInformationField = Name.getName("resolveInformation");
	private static final Name versionField = Name.getName("version");
	
	private static final Name fileDataField = Name.getName("fileData");
	private static final Name chunkNumberField = Name.getName("chunkNumber");
	private static final Name chunkTotalNumberField = Name.getName("chunkTotalNumber");
	private static final Name dataField = Name.getName("data");
	
	/**
	 * Loaded when the object is created; a null result makes the constructor throw IOException
	 * before any other field is set.
	 */
	private ServiceSettingsMap schema = ServiceDefinitionResourceLoader.loadFromResource("blp.schemadownload_1.0.0.0");
	private ElementDefinition requestDef;
	private ElementDefinition responseDef;
	
	/**
	 * Starts at Integer.MIN_VALUE and is read only through incrementAndGet, so the first default
	 * service id handed to the parser is -2147483647, the next -2147483646, and so on.
	 */
	private AtomicInteger requestIdCounter;
	/**
	 * Maps a request id to its chunk payloads in arrival order; only touched inside synchronized
	 * (this).
	 */
	private HashMap<Long, ArrayList<byte[]>> pendingChunks;
	
	public ServiceDefinitionDownloadHelper() throws NotFoundException, IOException {
		if (schema == null) {
			logger.severe("Failed to load schema for schema download service");
			throw new IOException("Failed to load schema for Schema download service");
		}
		
		// The Request and Response types from this session context back every request built and
		// every response decoded by this helper.
		SessionContext sctx = schema.getSession();
		TypeDefinition requestType = sctx.getTypeDefinition(requestName);
		TypeDefinition responseType = sctx.getTypeDefinition(responseName);

		requestDef = new ElementDefinition(requestType);
		responseDef = new ElementDefinition(responseType);

		pendingChunks = new HashMap<Long, ArrayList<byte[]>>();
		requestIdCounter = new AtomicInteger(Integer.MIN_VALUE);
	}
	
	/**
	 * Selects the resolveRequest choice and fills in the service name and library user agent;
	 * returns null, logged at fine level, when the schema does not fit that shape.
	 */
	public Request2 buildResolveRequest(String svcName) {
		logger.fine("serviceName = " + svcName);
		Request2 request = null;
		try {
			ChoiceElement2 request_ = (ChoiceElement2) ElementFactory.create(requestDef, false);
			Element reqseq = request_.setChoice(resolveRequestName);
			reqseq.setElement(nameField, svcName);
			reqseq.setElement(userAgentField, UserAgent.libraryName);
			request = request_;
		} catch (ClassCastException e) {
			logger.fine("Bad Schema for svc definition dload svc - request is not a choice");
		} catch (NotFoundException e) {
			logger.fine("Bad Schema for svc definition dload svc - no resolve request");
		} catch (InvalidConversionException e) {
			logger.fine("Bad Schema for svc definition dload svc - could not set resolve request parameters");
		}
		return request;
	}

	/**
	 * Fetches the downloadRequest element by name and sets the object name and target version from
	 * the id; returns null, logged at fine level, on any schema mismatch.
	 */
	public Request2 buildDownloadRequest(ServiceDefinitionId sid) {
		logger.fine("serviceDefinitionId = " + sid);
		Request2 request = null;
		try {
			ChoiceElement2 request_ = (ChoiceElement2) ElementFactory.create(requestDef, false);
			Element redseq = request_.getElement(downloadRequestName);
			redseq.setElement(objectNameField, sid.getName());
			redseq.setElement(targetVersionField, sid.getVersion());
			request = request_;
		} catch (ClassCastException e) {
			logger.fine("Bad Schema for schema dload svc - request is not a choice");
		} catch (NotFoundException e) {
			logger.fine("Bad Schema for schema dload svc - no download request");
		} catch (InvalidConversionException e) {
			logger.fine("Bad Schema for schema dload svc - could not set download request parameters");
		}
		return request;
	}

	@Override
	public ElementImpl decodeResponse(Message2 msg, ByteBuffer buf) throws IOException {
		ByteBufferReader r = new ByteBufferReader(buf);
		
		// The response is built from the Response definition and filled in place from the buffer
		// by ResponseDecoder.
		ChoiceElement2 response = (ChoiceElement2) ElementFactory.create(responseDef, true);
		ResponseDecoder.decode(r, response);
		
		return response;
	}

	public ServiceDefinitionId parseResolveResponse(ElementImpl elem) {
		ServiceDefinitionId sid = null;
		try {
			// Only the first resolveInformation entry is used; an empty array raises
			// IndexOutOfBoundsException, which is logged, and the method returns null.
			Element resolveInfo = elem.getElement(resolveInformationField).getValueAsElement(0);
			String sname = resolveInfo.getElementAsString(objectNameField);
			String version = resolveInfo.getElementAsString(versionField);
			sid = new ServiceDefinitionId(sname, version);
		} catch (NotFoundException e) {
			logger.log(Level.WARNING, "Bad schema resolve response", e);
		} catch (InvalidConversionException e) {
			logger.log(Level.WARNING, "Bad schema resolve response conversion error", e);
		} catch (IndexOutOfBoundsException e) {
			logger.log(Level.WARNING, "Bad schema resolve response no schemas in resolve response", e);
		}
		return sid;
	}
	
	/**
	 * Returns 0 when the stored chunk is the last one, 1 when more are expected, -1 when a field
	 * is missing and -2 when the data cannot be read.
	 */
	public int storeChunk(long requestId, ElementImpl elem) {
		int rc = 0;

		try {
			Element fileData = elem.getElement(fileDataField);
			int chunkNumber = fileData.getElementAsInt32(chunkNumberField);
			int chunkTotalNumber = fileData.getElementAsInt32(chunkTotalNumberField);
			
			Long key = new Long(requestId);
			synchronized (this) {
				ArrayList<byte[]> fileChunks = pendingChunks.get(key);
				// Chunk number 0 starts a fresh list and drops anything stored earlier under the
				// same id; later chunks are appended in arrival order, not placed by their chunk
				// number.
				if (fileChunks == null || 0 == chunkNumber) {
					fileChunks = new ArrayList<byte[]>();
					pendingChunks.put(key, fileChunks);
				} 
				
				// With chunkTotalNumber 3, chunks 0 and 1 return 1 and chunk 2 returns 0.
				fileChunks.add(((ElementImpl) fileData).getElementAsBytes(dataField));
				
				// 0 once the last chunk has arrived, 1 while more chunks are expected
				rc = (chunkNumber >= chunkTotalNumber - 1? 0 : 1); 
			}
		} catch (NotFoundException e) {
			logger.log(Level.FINE, "Bad schema download response", e);
			rc = -1;
		} catch (InvalidConversionException e) {
			logger.log(Level.FINE, "Failed to get file data", e);
			rc = -2;
		}
		
		return rc;
	}
	
	/**
	 * Removing the entry under the lock means a second call for the same id, or a call for an
	 * unknown id, returns null.
	 */
	public ServiceSettingsMap assembleSchema(long requestId) {
		Long key = new Long(requestId);
		ArrayList<byte[]> chunks = null;
		synchronized (this) {
			chunks = pendingChunks.remove(key);
		}
		
		if (chunks == null) {
			return null;
		}
		
		// Chunks of 4 and 6 bytes give a 10-byte array, with the second chunk copied in at offset
		// 4.
		int totalLength = 0;
		for (int i = 0; i < chunks.size(); ++i) {
			totalLength += chunks.get(i).length;
		}
		
		byte[] content = new byte[totalLength];

		int offset = 0;
		for (int i = 0; i < chunks.size(); ++i) {
			byte[] fileChunk = chunks.get(i);
			System.arraycopy(fileChunk, 0, content, offset, fileChunk.length);
			offset += fileChunk.length;
		}
		
		ByteBuffer cbuf = ByteBuffer.wrap(content);
		ByteBufferReader cbr = new ByteBufferReader(cbuf);
		
		try {
			// Service ids the definition does not supply come from the shared counter; any parse
			// failure is logged and turns into null.
			return ServiceDefinitionParser.parseServiceDefinitionWithIds(cbr, new ServiceDefinitionParser.ServiceIdSupplier() {
				@Override
				public int getDefaultServiceId() {
					return requestIdCounter.incrementAndGet();
				}
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to parse schema", e);
			return null;
		}
	}
	
	/**
	 * Removes a request's chunks without parsing them; an unknown id is a no-op.
	 */
	public void discardChunks(long requestId) {
		Long key = new Long(requestId);
		synchronized (this) {
			pendingChunks.remove(key);
		}
	}

}

/*
 * Loads a service definition stored as a resource beside this class, reads all its bytes and
 * parses them with ServiceDefinitionParser. It returns null when the resource is absent or any
 * step fails, and logs failures at FINE.
 */
package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDefinitionResourceLoader {
	private static final Logger logger =
		com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.ServiceDefinitionResourceLoader");

	
	/**
	 * The resource name is id.getName() and id.getVersion() joined by an underscore, for example "a" and "b"
	 * give "a_b".
	 */
	public static ServiceSettingsMap loadServiceDefinition
		(ServiceDefinitionId id) {
		return 
			loadFromResource(resourceName(id));
	}
	/**
	 * The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
	 * class's package. A missing resource yields null without logging.
	 */
	public static ServiceSettingsMap loadFromResource(String resource) {
		ServiceSettingsMap def = null;
		InputStream stream =
			ServiceDefinitionResourceLoader.class.getResourceAsStream(resource);

		if (stream != null) {
			try {
				def = parseStream(stream);
			}
			catch(IllegalArgumentException iae) {
				logger.log(Level.FINE, "Failed to parse service definition", iae);
			}
		}
		return def;
	}
	private static ServiceSettingsMap parseStream(InputStream stream) {
		ServiceSettingsMap def = null;
		try {
			// The whole stream is buffered first because the reader wraps a ByteBuffer over the
			// complete byte array.
			byte[] bytes = readFully(stream);
			ByteBufferReader reader = new ByteBufferReader(ByteBuffer.wrap(bytes));

			def = ServiceDefinitionParser.parseServiceDefinition(reader);
		}
		catch (Exception e) {
			logger.log(Level.FINE, "Failed to parse service definition", e);
		}
		return def;
	}
	private static byte[]  readFully(InputStream stream) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		int len;
		byte buff[] = new byte[1024];
		// read returns -1 at end of stream, which ends the loop.
		while((len=stream.read(buff))>0) {
			os.write(buff,0,len);
		}
		stream.close();
		return os.toByteArray();
	}
	private static String resourceName(ServiceDefinitionId id) {
		return id.getName() + "_" + id.getVersion();
	}
}

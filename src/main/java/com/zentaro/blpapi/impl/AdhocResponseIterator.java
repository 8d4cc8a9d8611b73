/*
 * Decodes a single ad hoc response buffer into a message and exposes it through a one-shot cursor.
 * The constructor does all the work, reading a header, then a type dictionary, then the body, from
 * one ByteBufferReader, so each stage starts where the previous one stopped. The header's root
 * name picks the body's type from that dictionary, and the body is decoded into an element built
 * from that type. A failure at any stage logs a warning and leaves the iterator invalid, so
 * current() returns null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdhocResponseIterator implements Cursor
{
    
    private static final Logger LOGGER = LogConfig.getLogger("blpapi.AdhocResponseMessageIterator");
    
    private ByteBufferReader   reader;
    private CorrelationID      correlationId;
    private ServiceImpl         service;
    private SessionContext     schema;
    private TypeDefinition     rootField;
    private ElementImpl          topLevelElement;
    /**
     * Becomes true only once the body has decoded without error; next() clears it and nothing sets
     * it again.
     */
    private boolean            valid = false;
    private long               receivedTime;
    
    public AdhocResponseIterator(
        CorrelationID  correlationId,
        ServiceImpl     service,
        ByteBuffer     buffer,
        long           receivedTime)
    {
        this.reader = new ByteBufferReader(buffer);
        this.correlationId = correlationId;
        this.service = service;
        this.receivedTime = receivedTime;
        ResponseHeader responseHeader = new ResponseHeader();
        try {
            responseHeader.readHeader(reader);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to parse response header", e);
            return;
        }        
        try {
            // The dictionary sits right after the header in the same buffer, so this must follow
            // readHeader; a failure here leaves schema null and the iterator invalid.
            schema = ServiceDefinitionParser.parseTypeDictionary(reader); 
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to parse response schema", e);
            return;
        }

        try {
            rootField = schema.getTypeDefinition(Name.getName(responseHeader.getRootName()));            
        } catch (NotFoundException e) {
            if(LOGGER.isLoggable(Level.WARNING) ) {
                LOGGER.log(Level.WARNING,
                        "Failed to lookup root field: " + responseHeader.getRootName(),
                        e);
            }
            return;
        }

        topLevelElement = ElementFactory.create(
                new ElementDefinition(rootField), true);
        // Only a top-level element that is a Request2 can take the decoded body; any other kind is
        // logged and the iterator stays invalid.
        if(topLevelElement instanceof Request2) {
            try {
                ResponseDecoder.decode(reader, (Request2)topLevelElement);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to decode response", e);
                return;
            }
            valid = true;
        } else {
            LOGGER.log(Level.WARNING,
                       "Bad adhoc response for Correlator: %1$s "+
                       "toplevel field not a complex type",
                       this.correlationId
                       );
        }
    }
    
    /*!
     * \brief State the validity of the iterator.
     * \return A boolean value representing the current validity of
     * the iterator.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Invalidate the iterator; a response holds a single message.
     * 
     * @return always {@code false}.
     */
    public boolean next() {
        valid = false;
        return valid;
    }

    /**
     * Return the message for the decoded response.
     * 
     * @return the current message, or {@code null} if the iterator is invalid
     */
    public MessageImpl current() {
    	// Each call wraps the same decoded element in a new MessageImpl, so repeated calls give
    	// distinct message objects over shared data.
    	if(valid) {
    		return new MessageImpl(topLevelElement,
                    this.correlationId, null, this.service, receivedTime);
    	} else {
    		return null;
    	}
    }
}

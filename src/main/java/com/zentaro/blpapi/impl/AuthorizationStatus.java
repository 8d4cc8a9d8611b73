/*
 * Holds the five attributes of an authorization status record and moves them to and from an
 * attribute stream by numeric tag id. readAttribute sets one field per tag from an
 * AttributeReader2, and encode writes all five in tag order through an AttributeWriter. Both use
 * the entry of the shared attributeDefinitions table whose index equals the tag. init supplies the
 * defaults for both the constructor and reset, so an instance can be reused between decodes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class AuthorizationStatus implements Encodable{

    /**
     * Ids outside 0 to 4 return null, while readAttribute throws for the same ids.
     */
    public AttributeDefinition getAttributeDefinition(int id) {
       switch(id) {
           case 0: return attributeDefinitions[0];
           case 1: return attributeDefinitions[1];
           case 2: return attributeDefinitions[2];
           case 3: return attributeDefinitions[3];
           case 4: return attributeDefinitions[4];
           default:
               return null;
       }
    }
    
    public AuthorizationStatus()
    {
        init();
    }

    public Object newInstance()
    {
        return new AuthorizationStatus();
    }
    
    public final void reset() {
        init();
    }

    /**
     * Each case hands the reader the current value and the matching definition and stores what it
     * returns. It always returns 0, and an unknown tag throws IllegalArgumentException.
     */
    public final int readAttribute(AttributeReader2 reader, int tagId){

       switch(tagId) {
           case 0:
                this.errorCode = reader.readInt32(this.errorCode, attributeDefinitions[tagId]);
                break;
           case 1: 
                this.authorizationTokenType = reader.readInt32(this.authorizationTokenType, attributeDefinitions[tagId]);        
                break;
           case 2: 
                this.authorizationToken = reader.readBytes(this.authorizationToken, attributeDefinitions[tagId]);                        
                break;
            case 3: 
                this.authorizationExpiryInterval = reader.readInt32(this.authorizationExpiryInterval, attributeDefinitions[tagId]);
                break;
            case 4: 
                this.authorizationType = reader.readNullableInt32(this.authorizationType, attributeDefinitions[tagId]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + tagId);
       }
        return 0;
    }

    /**
     * Writes every attribute in tag order 0 to 4, the same order the definitions table uses, and
     * always returns 0.
     */
    public final int encode(AttributeWriter writer) {
        writer.writeInt32(this.errorCode, attributeDefinitions[0]);
        writer.writeInt32(this.authorizationTokenType, attributeDefinitions[1]);
        writer.writeBytes(this.authorizationToken, attributeDefinitions[2]);
        writer.writeInt32(this.authorizationExpiryInterval, attributeDefinitions[3]);
        writer.writeNullableInt32(this.authorizationType, attributeDefinitions[4]);

        return 0;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getAuthorizationTokenType() {
        return this.authorizationTokenType;
    }

    public byte[] getAuthorizationToken() {
        return this.authorizationToken;
    }
     
    /**
     * Restores defaults: all ints become 0 and the token and authorizationType become null.
     */
    private final void init() {
        this.errorCode = 0;
        this.authorizationTokenType = 0;
        this.authorizationToken = null;
        this.authorizationExpiryInterval = 0;
        this.authorizationType = null;
        
    }
    
    private int errorCode;
    private int authorizationTokenType;
    private byte[] authorizationToken;
    private int authorizationExpiryInterval;
    private Integer authorizationType;
    
    /**
     * The array index of each entry must equal its first constructor argument, because the code
     * indexes this table by tag id.
     */
    public static final AttributeDefinition[] attributeDefinitions = new AttributeDefinition[] {
        new AttributeDefinition(0, 1, "errorCode", false), 
        new AttributeDefinition(1, 1, "authorizationTokenType", false), 
        new AttributeDefinition(2, 2, "authorizationToken", false, new byte[0],     Schema.Datatype.CHAR), 
        new AttributeDefinition(3, 1, "authorizationExpiryInterval", false),
        new AttributeDefinition(4, 1, "authorizationType", false),
    };    
}

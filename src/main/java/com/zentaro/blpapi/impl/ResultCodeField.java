/*
 * Wraps one ResponseStatus as an Encodable with a single attribute: encode passes it to an
 * AttributeWriter under ATTRIBUTES[0], and readAttribute with id 0 hands the same instance to an
 * AttributeReader2. newInstance gives a fresh instance whose status is a new ResponseStatus.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeField implements Encodable {

	ResponseStatus resultCode;
    public static final AttributeDefinition [] ATTRIBUTES = new AttributeDefinition[]{
		new AttributeDefinition(
			0,
			0,
			"ResultCode"
		)
	};	
	
	public ResultCodeField()
	{
		init();
	}
	
	/**
	 * Replaces the status with a new object, so a ResponseStatus obtained earlier from
	 * getResultCode is no longer the one that gets encoded or read.
	 */
	public void reset()
	{
		init();
	}
	
	private void init()
	{
		resultCode =  new ResponseStatus();
	}

	public ResponseStatus getResultCode()
	{
		return resultCode;
	}

	///////////////////////////////////
	// Implementation of Encodable
	///////////////////////////////////  
	   
    public Object newInstance()
    {
    	return new ResultCodeField();
    }
    
    public AttributeDefinition getAttributeDefinition(int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            return ATTRIBUTES[0];
        default:
            return null;
        }
    }

    public int encode(AttributeWriter wrt)
    { 
    	wrt.write( resultCode, ATTRIBUTES[0]);

        return 0;
    }

    public int readAttribute(AttributeReader2 rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // Whatever the reader returns is dropped, so the field keeps pointing at the existing
            // instance.
            rdr.read( resultCode, ATTRIBUTES[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
}

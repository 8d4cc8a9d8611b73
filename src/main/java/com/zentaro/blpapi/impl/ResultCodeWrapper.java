/*
 * Holds one ResponseStatus under the attribute name resultCode and is the element type of the list
 * in ResultCodeList. Apart from that name it matches ResultCodeField: the status is written, and
 * read, as attribute id 0.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeWrapper implements Encodable {

	private ResponseStatus resultCode;
    public static final AttributeDefinition [] ATTRIBUTES = new AttributeDefinition[]{
		new AttributeDefinition(
			0,
			0,
			"resultCode"
		)
	};	
	
	public ResultCodeWrapper()
	{
		init();
	}
	
	/**
	 * Discards the current status for a fresh one; a caller holding the old object from
	 * getResultCode no longer sees what gets encoded.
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
    	return new ResultCodeWrapper();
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
            // Passes the held status to the reader; the call's result is ignored, so the field is
            // never reassigned here.
            rdr.read( resultCode, ATTRIBUTES[0]);
            break;
        default:
            // Only id 0 is accepted; getAttributeDefinition returns null instead of throwing.
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
}

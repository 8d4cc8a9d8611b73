/*
 * Holds a list of ResultCodeWrapper entries and moves it as one list attribute: encode calls
 * writeList on the held ArrayList, and readAttribute with id 0 calls readList on that same
 * ArrayList.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResultCodeList implements Encodable {

	private ArrayList<ResultCodeWrapper> resultCodes;
    /**
     * The single attribute is declared with a ResultCodeWrapper instance and
     * Schema.Datatype.SEQUENCE, matching the element type held in resultCodes.
     */
    public static final AttributeDefinition [] ATTRIBUTES = new AttributeDefinition[]{
		new AttributeDefinition(
			0,
			0,
			"list",
			false,
			new ResultCodeWrapper(),
			Schema.Datatype.SEQUENCE
		)
	};	
	
	public ResultCodeList()
	{
		init();
	}
	
	public void reset()
	{
		init();
	}
	
	private void init()
	{
		resultCodes = new ArrayList<ResultCodeWrapper>();	
	}

	/**
	 * Returns the live list, not a copy; reset swaps in a new list, so a reference taken before
	 * reset no longer tracks this object.
	 */
	public ArrayList<ResultCodeWrapper> getResultCodes()
	{
		return resultCodes;
	}

	///////////////////////////////////
	// Implementation of Encodable
	///////////////////////////////////  
	   
    public Object newInstance()
    {
    	return new ResultCodeList();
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
    	wrt.writeList( resultCodes, ATTRIBUTES[0]);

        return 0;
    }

    public int readAttribute(AttributeReader2 rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // Reads into the existing list object rather than assigning a new one to the field.
            rdr.readList(resultCodes, ATTRIBUTES[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0;
    }
}

package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResultCodeList implements bK {

	private ArrayList<ResultCodeWrapper> resultCodes;
    public static final bu [] ATTRIBUTES = new bu[]{
		new bu(
			0,
			0,
			"list",
			false,
			new ResultCodeWrapper(),
			Schema.Datatype.SEQUENCE
		)
	};	
	
	/**
	 * Each new instance starts with its own empty list.
	 */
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
		// Replaces the list rather than clearing it, so a list obtained earlier from
		// getResultCodes keeps its entries and is no longer the one written or read.
		resultCodes = new ArrayList<ResultCodeWrapper>();	
	}

	public ArrayList<ResultCodeWrapper> getResultCodes()
	{
		return resultCodes;
	}

	///////////////////////////////////
	// Implementation of bK
	///////////////////////////////////  
	   
    public Object aq()
    {
    	// Returns a new empty instance, not a copy of this one.
    	return new ResultCodeList();
    }
    
    public bu M(int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            return ATTRIBUTES[0];
        default:
            return null;
        }
    }

    public int b(bw wrt)
    { 
    	wrt.b( resultCodes, ATTRIBUTES[0]);

        return 0;
    }

    public int a(bv rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            rdr.a(resultCodes, ATTRIBUTES[0]);
            break;
        default:
            // Unknown ids throw here, while M returns null for them.
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0;
    }
}

package com.zentaro.blpapi.impl;

public class ResultCodeWrapper implements bK {

	private cK resultCode;
    public static final bu [] ATTRIBUTES = new bu[]{
		new bu(
			0,
			0,
			"resultCode"
		)
	};	
	
	public ResultCodeWrapper()
	{
		init();
	}
	
	public void reset()
	{
		init();
	}
	
	private void init()
	{
		// Reset swaps in a new object, so a reference taken earlier from getResultCode is no
		// longer the one written or read.
		resultCode =  new cK();
	}

	public cK getResultCode()
	{
		return resultCode;
	}

	///////////////////////////////////
	// Implementation of bK
	///////////////////////////////////  
	   
    public Object aq()
    {
    	return new ResultCodeWrapper();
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
    	wrt.c( resultCode, ATTRIBUTES[0]);

        return 0;
    }

    public int a(bv rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // The read's return value is ignored; the field keeps referring to the same object.
            rdr.b( resultCode, ATTRIBUTES[0]);
            break;
        default:
            // Only id 0 is accepted; M returns null instead of throwing.
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
}

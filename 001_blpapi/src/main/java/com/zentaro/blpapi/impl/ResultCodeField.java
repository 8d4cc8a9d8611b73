package com.zentaro.blpapi.impl;

public class ResultCodeField implements bK {

	/**
	 * Package-private, so code in this package can replace the object directly; reset also
	 * replaces it.
	 */
	cK resultCode;
    public static final bu [] ATTRIBUTES = new bu[]{
		new bu(
			0,
			0,
			"ResultCode"
		)
	};	
	
	public ResultCodeField()
	{
		init();
	}
	
	public void reset()
	{
		init();
	}
	
	private void init()
	{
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
    	return new ResultCodeField();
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
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
}

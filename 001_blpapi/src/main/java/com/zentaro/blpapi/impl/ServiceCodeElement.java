package com.zentaro.blpapi.impl;

public class ServiceCodeElement implements bK {

	private int serviceCode;
    public static final bu [] ATTRIBUTES = new bu[]{
		new bu(
			0,
			1,
			"serviceCode"
		)
	};	
	
	public ServiceCodeElement()
	{
		init();
	}
	
	public void reset()
	{
		init();
	}
	
	private void init()
	{
		// Reset returns the code to 0, the value written if no setter or read runs.
		serviceCode =  0;
	}

	public void setServiceCode(int serviceCode)
	{
		this.serviceCode = serviceCode;
	}
	
	///////////////////////////////////
	// Implementation of bK
	///////////////////////////////////  
	   
    public Object aq()
    {
    	return new ServiceCodeElement();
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
    	// Writes the single attribute, id 0, even when it is still 0.
    	wrt.c( serviceCode, ATTRIBUTES[0]);

        return 0;
    }

    public int a(bv rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // The current value is passed in and the int is reassigned from the reader's result,
            // unlike the object fields in the sibling classes.
            serviceCode  = rdr.b(serviceCode, ATTRIBUTES[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0;
    }
}

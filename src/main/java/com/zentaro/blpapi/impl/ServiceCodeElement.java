/*
 * Carries a single int service code that can be set but has no getter; it is written and read as
 * attribute id 0, and reset returns it to 0.
 */
package com.zentaro.blpapi.impl;

public class ServiceCodeElement implements Encodable {

	private int serviceCode;
    public static final AttributeDefinition [] ATTRIBUTES = new AttributeDefinition[]{
		new AttributeDefinition(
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
		serviceCode =  0;
	}

	public void setServiceCode(int serviceCode)
	{
		this.serviceCode = serviceCode;
	}
	
	///////////////////////////////////
	// Implementation of Encodable
	///////////////////////////////////  
	   
    public Object newInstance()
    {
    	return new ServiceCodeElement();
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
    	// Writes whatever value was last set or read, which is 0 after construction or reset.
    	wrt.write( serviceCode, ATTRIBUTES[0]);

        return 0;
    }

    public int readAttribute(AttributeReader2 rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // An int is passed by value, so the decoded code reaches the field only through the
            // assigned return value; the current value goes in as the argument.
            serviceCode  = rdr.read(serviceCode, ATTRIBUTES[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0;
    }
}

package com.zentaro.blpapi.impl;

public class ServiceInfo implements bK {

	private String serviceName;
    private String group;
    private int serviceCode;
    private int priority;
    private cU subServiceCodes;

    /**
     * Each attribute's first argument equals its array index and is the id accepted by M and a.
     */
    public static final bu [] ATTRIBUTES = new bu[]{
        new bu(
            0,
            4,
            "serviceName"
        ), 
        new bu(
            1,
            1,
            "ServiceCode"
        ), 
        new bu(
            2,
            4,
            "group"
        ), 
        new bu(
            3,
            1,
            "priority"
        ), 
        new bu(
            4,
            0,
            "subServiceCodes"
        )
    };	
	
	public ServiceInfo()
	{
		init();
	}
	
	public void reset()
	{
		init();
	}
	
	private void init()
	{
		// Strings start empty rather than null; equals calls equals on both without a null check.
		serviceName = new String();
        group = new String();
		serviceCode=0;
		priority=0;
        // Null means no sub-service codes; equals treats two nulls as equal.
        subServiceCodes = null;
	}

    //
    // Setters
    //
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
    public void setServiceCode(int serviceCode)
    {
        this.serviceCode = serviceCode;
    }
    public void setGroup(String group)
    {
        this.group = group;
    }
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    public void setSubServiceCodes(cU rangeList)
    {
        // Stored by reference, not copied.
        this.subServiceCodes = rangeList;
    }
    
	///////////////////////////////////
	// Implementation of bK
	///////////////////////////////////  
	   
    public Object aq()
    {
    	return new ServiceInfo();
    }
    
    public bu M(int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            return ATTRIBUTES[0];
        case 1:
            return ATTRIBUTES[1];
        case 2:
            return ATTRIBUTES[2];
        case 3:
            return ATTRIBUTES[3];
        case 4:
            return ATTRIBUTES[4];
        default:
            return null;
        }
    }

    public int b(bw wrt)
    { 
    	// Written in id order: name, code, group, priority, then sub-codes, which are written even
    	// when null.
    	wrt.c( serviceName, ATTRIBUTES[0]);
        wrt.c( serviceCode, ATTRIBUTES[1]);
        wrt.c( group, ATTRIBUTES[2]);
        wrt.c( priority, ATTRIBUTES[3]);
        wrt.c( subServiceCodes, ATTRIBUTES[4]);

        return 0;
    }

    public int a(bv rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            serviceName = rdr.b(serviceName, ATTRIBUTES[0]);
            break;
        case 1:
            serviceCode = rdr.b(serviceCode, ATTRIBUTES[1]);
            break;
        case 2:
            group = rdr.b(group, ATTRIBUTES[2]);
            break;
        case 3:
            priority = rdr.b(priority, ATTRIBUTES[3]);
            break;
        case 4:
            // A new object is made before each read of id 4, so one passed to setSubServiceCodes
            // is never filled by the reader; the read's return value is ignored.
            subServiceCodes = new cU();
            rdr.b(subServiceCodes, ATTRIBUTES[4]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
    
    /**
     * Two instances are equal only when all five fields match.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o instanceof ServiceInfo)
        {
            final ServiceInfo other = (ServiceInfo)o;
            // A null subServiceCodes equals only another null; otherwise its own equals decides.
            return serviceName.equals(other.serviceName) &&
            group.equals(other.group) &&
            serviceCode == other.serviceCode &&
            priority == other.priority &&
            (subServiceCodes == null ? null == other.subServiceCodes : subServiceCodes.equals(other.subServiceCodes));
        }
        else return false;
    }
}

/*
 * Describes a service by name, group, code, priority and an optional RangeLists of sub-service
 * codes, set only through setters and the Encodable methods. encode writes all five fields in one
 * call. readAttribute decodes one field per call, picked by its id, so a reader fills the fields
 * one at a time. equals compares all five fields and treats two null subServiceCodes as equal.
 */
package com.zentaro.blpapi.impl;

public class ServiceInfo implements Encodable {

	private String serviceName;
    private String group;
    private int serviceCode;
    private int priority;
    private RangeLists subServiceCodes;

    /**
     * Each attribute's first argument equals its array index and is the id accepted by getAttributeDefinition and readAttribute.
     */
    public static final AttributeDefinition [] ATTRIBUTES = new AttributeDefinition[]{
        new AttributeDefinition(
            0,
            4,
            "serviceName"
        ), 
        new AttributeDefinition(
            1,
            1,
            "ServiceCode"
        ), 
        new AttributeDefinition(
            2,
            4,
            "group"
        ), 
        new AttributeDefinition(
            3,
            1,
            "priority"
        ), 
        new AttributeDefinition(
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
	
	/**
	 * Both strings start non-null, which keeps the serviceName and group comparisons in equals
	 * from failing after construction or reset; subServiceCodes starts null and is only created by
	 * readAttribute or supplied through its setter.
	 */
	private void init()
	{
		serviceName = new String();
        group = new String();
		serviceCode=0;
		priority=0;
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
    /**
     * Stores the caller's object itself, so later changes to it show up in encode and equals.
     */
    public void setSubServiceCodes(RangeLists rangeList)
    {
        this.subServiceCodes = rangeList;
    }
    
	///////////////////////////////////
	// Implementation of Encodable
	///////////////////////////////////  
	   
    public Object newInstance()
    {
    	return new ServiceInfo();
    }
    
    public AttributeDefinition getAttributeDefinition(int attributeid)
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

    public int encode(AttributeWriter wrt)
    { 
    	// Fields are written in id order 0 to 4, the same numbering readAttribute uses for its
    	// cases.
    	wrt.write( serviceName, ATTRIBUTES[0]);
        wrt.write( serviceCode, ATTRIBUTES[1]);
        wrt.write( group, ATTRIBUTES[2]);
        wrt.write( priority, ATTRIBUTES[3]);
        wrt.write( subServiceCodes, ATTRIBUTES[4]);

        return 0;
    }

    public int readAttribute(AttributeReader2 rdr, int attributeid)
    {
        switch (attributeid)
        {
        case 0:
            // Strings and ints are reassigned from the reader's return value, with the current
            // value passed in.
            serviceName = rdr.read(serviceName, ATTRIBUTES[0]);
            break;
        case 1:
            serviceCode = rdr.read(serviceCode, ATTRIBUTES[1]);
            break;
        case 2:
            group = rdr.read(group, ATTRIBUTES[2]);
            break;
        case 3:
            priority = rdr.read(priority, ATTRIBUTES[3]);
            break;
        case 4:
            // A new RangeLists is made before reading because the field may still be null from
            // init; any object given earlier to setSubServiceCodes is left untouched.
            subServiceCodes = new RangeLists();
            rdr.read(subServiceCodes, ATTRIBUTES[4]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        
        return 0; 
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o instanceof ServiceInfo)
        {
            final ServiceInfo other = (ServiceInfo)o;
            // Example: two freshly constructed instances are equal, since both names and groups
            // are empty, both codes and priorities are 0, and both subServiceCodes are null.
            return serviceName.equals(other.serviceName) &&
            group.equals(other.group) &&
            serviceCode == other.serviceCode &&
            priority == other.priority &&
            (subServiceCodes == null ? null == other.subServiceCodes : subServiceCodes.equals(other.subServiceCodes));
        }
        else return false;
    }
}

/*
 * Holds one carrier's identifiers and credentials under its alias, with no setters after
 * construction. RetrieveCarrierSettings fills it from the server response and hands it to a
 * DbHelper for storage. Being Serializable, it can be persisted or passed along as a single
 * object.
 */
package com.elvavo.connect.carriersettings;

import java.io.Serializable;

public class M800CarrierSettings implements Serializable
{
    /**
     * A fixed version id keeps previously serialized instances readable as long as the field set
     * stays compatible.
     */
    private static final long serialVersionUID = -1104290453433524813L;
    
    private String carrierAlias;
	private String carrierId;
	private String developerKey;
	private String applicationIdentifier;
	private String applicationKey;
	private String applicationSecret;
    
    public M800CarrierSettings(String carrierAlias, String carrierId, String developerKey, String applicationIdentifier,
			String applicationKey, String applicationSecret)
	{
		this.carrierAlias = carrierAlias;
		this.carrierId = carrierId;
		this.developerKey = developerKey;
		this.applicationIdentifier = applicationIdentifier;
		this.applicationKey = applicationKey;
		this.applicationSecret = applicationSecret;
	}
    
	public String getCarrierId()
	{
		return carrierId;
	}

	public String getDeveloperKey()
	{
		return developerKey;
	}
	
	public String getApplicationIdentifier()
	{
		return applicationIdentifier;
	}
	
	public String getApplicationKey()
	{
		return applicationKey;
	}
	
	public String getApplicationSecret()
	{
		return applicationSecret;
	}

	public String getCarrierAlias()
	{
		return carrierAlias;
	}
}

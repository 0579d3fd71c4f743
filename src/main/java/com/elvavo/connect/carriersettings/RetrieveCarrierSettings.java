/*
 * Fetches a carrier's settings by alias, preferring a stored copy and otherwise querying the
 * server, then applies the new values to the live connection configuration and stores them.
 * Control runs from execute to performRequest, which consults the DbHelper, calls the request
 * task, checks its HttpResult in extractResponse and builds M800CarrierSettings. Failures on the
 * network path surface as RetrieveCarrierSettingsException.
 */
package com.elvavo.connect.carriersettings;

import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.httptask.GetCarrierSettingsRequestTask;
import com.elvavo.connect.httptask.M800HttpRequestTask;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.management.messages.MUMSGetCarrierSettingsResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoScheduler;

public class RetrieveCarrierSettings extends ElvavoConnectInteractor<RetrieveCarrierSettings.Params, M800CarrierSettings, RetrieveCarrierSettingsException>
{
	/**
	 * loadSettings returning null means nothing is stored for the alias, which is one of the two
	 * conditions that trigger a network fetch.
	 */
	public static interface DbHelper
	{
		M800CarrierSettings loadSettings(String carrierAlias);
		void saveSettings(M800CarrierSettings settings);
	}
	
	/**
	 * With useCache set to false, the server is queried even when a stored copy exists.
	 */
	public static class Params
	{
		private boolean useCache;
		private String carrierAlias;
		
		public Params(String carrierAlias, boolean useCache)
		{
			this.useCache = useCache;
			this.carrierAlias = carrierAlias;
		}
	}
	
	private GetCarrierSettingsRequestTask requestTask;
	private ElvavoConnectMassMarket massMarket;
	private DbHelper dbHelper;

	@Override
	protected RetrieveCarrierSettingsException createError(int errorCode, String errorMessage, Exception e) {
		return createCarrierSettingsException(errorCode, errorMessage, e);
	}

	/**
	 * The untyped parameter is cast to Params, so passing any other type fails with
	 * ClassCastException.
	 */
	protected Object execute(Object params) throws InteractorException {
		return performRequest((Params) params);
	}
	
	public RetrieveCarrierSettings(ElvavoScheduler scheduler, ElvavoConnectConfiguration configuration, GetCarrierSettingsRequestTask requestTask,
			ElvavoConnectMassMarket elvavoConnect, DbHelper dbHelper) {
		
		super(scheduler, configuration);
		
		this.requestTask = requestTask;
		this.massMarket = elvavoConnect;
		this.dbHelper = dbHelper;
	}
	
	protected M800CarrierSettings performRequest(Params params) throws RetrieveCarrierSettingsException
	{
		M800CarrierSettings result = dbHelper.loadSettings(params.carrierAlias);
		
		// The network path runs when nothing is stored or caching is off. For example, a stored
		// copy with useCache false is still fetched again and saved again.
		if(result == null || !params.useCache)
		{
			MUMSGetCarrierSettingsResponse responseData = extractResponse(requestTask.execute(params.carrierAlias));
	    	
	    	final String carrierId = responseData.getCarrier_id();
	    	final String developerKey = responseData.getDeveloper_key();
	    	final String applicationIdentifier = responseData.getApplicationIdentifier();
	    	final String applicationKey = responseData.getApplicationKey();
	    	final String applicationSecret = responseData.getApplicationSecret();
	    	
	    	result = new M800CarrierSettings(params.carrierAlias, carrierId, developerKey, applicationIdentifier, applicationKey, applicationSecret); 
	    	
	    	// The carrier id becomes the application group. The new configuration is built from
	    	// the current one with these four values set, and the application secret stays only in
	    	// the returned settings object.
	    	ElvavoConnectConfiguration.Builder configuration = new ElvavoConnectConfiguration.Builder(context, this.configuration)
	    															.withApplicationGroup(carrierId)
	    															.withDeveloperKey(developerKey)
																	.withApplicationIdentifier(applicationIdentifier)
																	.withApplicationKey(applicationKey);
	    	massMarket.setConfiguration(configuration.build());
	    	
	    	// Settings are stored only after the configuration has been switched; when the stored
	    	// copy is served, neither step happens.
	    	dbHelper.saveSettings(result);
		}
		
		return result;
	}

	private MUMSGetCarrierSettingsResponse extractResponse(M800HttpRequestTask.HttpResult<MUMSGetCarrierSettingsResponse> result) throws RetrieveCarrierSettingsException {
		// A local failure, such as no network or a failed connection, arrives as a code other than
		// NO_ERROR and is reported by its numeric code with no error body.
		ElvavoError executionResultCode = result.getError();
		if (executionResultCode != ElvavoError.NO_ERROR)
		{
			throw new RetrieveCarrierSettingsException("execution result code:" + executionResultCode.getCode(), null);
		}

		MUMSGetCarrierSettingsResponse responseData = result.getData();
		// A server-side error arrives with NO_ERROR but null data, so this branch carries the
		// server's error code and parsed error body into the exception.
		if (responseData == null) {
			throw new RetrieveCarrierSettingsException("error code:" + result.getErrorCode(),
					result.getErrorResponse());
		}

		return responseData;
	}

	protected RetrieveCarrierSettingsException createCarrierSettingsException(int errorCode, String errorMessage,
			Exception e) {
		return new RetrieveCarrierSettingsException(errorMessage, null);
	}
}

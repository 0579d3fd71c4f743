/*
 * Collects client settings by writing each one straight into a native configuration object created
 * when the instance is built. Most setters forward their argument unchanged. A few translate API
 * values first (log destination, resource, the boolean media-security flag), and the ring-back
 * setter filters its input. getConfiguration hands the populated native object to other code in
 * the package. The username and carrier getters read back from that same object.
 */
package com.m800.msme.audio;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMELogsDestination;

public class ClientConfigurationImpl extends M800ClientConfiguration {

	/**
	 * Built by the instance initializer before any setter can run, so every setter has a target;
	 * it is never reassigned.
	 */
	private final MSMEClientConfiguration configuration;

	{
		configuration = MSMEClientConfiguration.createConfiguration();
	}

	/**
	 * Returns the field itself, so setters called afterwards still change the object the caller
	 * holds.
	 */
	protected MSMEClientConfiguration getConfiguration() {
		return configuration;
	}


	@Override
	public void setDebugMode(boolean enabled) {
		// No-op
	}

	@Override
	public void setUsername(String username) {
		configuration.setUsername(username);
	}

	@Override
	public void setCarrier(String carrier) {
		configuration.setCarrier(carrier);
	}

	@Override
	public void setPassword(String password) {
		configuration.setPassword(password);
	}

	@Override
	public void setLogPath(String path) {
		configuration.setLogPath(path);
	}

	@Override
	public void setLogsDestination(M800LogsDestination destination) {
		MSMELogsDestination msmeDestination;
		// Only DISABLE and STDOUT have their own branch; every other value, null included, enables
		// logging to both stdout and file.
		if (destination == M800LogsDestination.LOGS_DISABLE) {
			msmeDestination = MSMELogsDestination.MSME_LOGS_DISABLED;
		} else if (destination == M800LogsDestination.LOGS_STDOUT) {
			msmeDestination = MSMELogsDestination.MSME_LOGS_STDOUT;
		} else {
			msmeDestination = MSMELogsDestination.MSME_LOGS_STDOUT_AND_FILE;
		}
		configuration.setLogsDestination(msmeDestination);
	}

	@Override
	public void setEnabledICE(boolean enabled) {
		configuration.setEnabledICE(enabled);
	}

	@Override
	public void setResource(M800ClientResource resource) {
		// The cast requires the resource to come from ClientResourceImpl: any other implementation
		// throws ClassCastException, and null throws NullPointerException at getResource().
		ClientResourceImpl clientResourceimpl = (ClientResourceImpl) resource;
		configuration.setResource(clientResourceimpl.getResource());
	}

	/**
	 * This setter and those that follow pass their values through unchanged, with no null, range
	 * or consistency checks on the Java side. Timeouts, retry counts, thresholds and session
	 * maximums therefore reach the native configuration exactly as given, negative values
	 * included.
	 */
	@Override
	public void setAudioProcessingFeatures(String features) {
        configuration.setAudioProcessingFeatures(features);
	}

	@Override
	public void setIceSettings(String settings) {
        configuration.setIceSettings(settings);
	}

	@Override
	public void setSupportSendDTMFWithSIPInfo(boolean value) {
        configuration.setSupportSendDTMFWithSIPInfo(value);
	}

	@Override
	public void setDeviceId(String deviceId) {
        configuration.setDeviceId(deviceId);
	}

	@Override
	public void setApplicationId(String applicationId) {
        configuration.setApplicationId(applicationId);
	}

	@Override
	public void setSSOToken(String SSOToken) {
        configuration.setSSOToken(SSOToken);
	}

	@Override
	public void setTargetServerToMSS(boolean value) {
        configuration.setTargetServerToMSS(value);
	}

	@Override
	public void setSupportSSOToken(boolean value) {
        configuration.setSupportSSOToken(value);
	}

	@Override
	public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean value) {
        configuration.setSupportAutoRejectIncomingPushCallSinceBusy(value);
	}

	@Override
	public void setSupportCallingWithoutRegistration(boolean value) {
        configuration.setSupportCallingWithoutRegistration(value);
	}

	@Override
	public void setSupportSessionTimer(boolean value) {
        configuration.setSupportSessionTimer(value);
	}

	@Override
	public void setCaCertPath(String caCertPath) {
        configuration.setCaCertPath(caCertPath);
	}

	@Override
	public void setPacketLossThreshold(int packetLossThreshold) {
        configuration.setPacketLossThreshold(packetLossThreshold);
	}

	@Override
	public void setHoldTone(String holdTone) {
        // Unlike setRingBack below, a null or empty hold tone is forwarded as is.
        configuration.setHoldTone(holdTone);
	}

	@Override
	public void setRingBack(String ringBack) {
        // A null or empty ringBack leaves the previous value in place.
        if(ringBack==null||ringBack.isEmpty()){
            return;
        }
        configuration.setRingBack(ringBack);
	}

	@Override
	public void setSupportPlayRingbackToneInEngine(boolean value) {
        configuration.setSupportPlayRingbackToneInEngine(value);

	}

	@Override
	public void setMediaSecurity(boolean secure, long securePortRangeBegin) {
        // The flag is passed as 1 or 0. The port is forwarded even when the flag is false.
        configuration.setMediaSecurity(
                secure ? 1 : 0,
                securePortRangeBegin);
	}

	@Override
	public void setSupportAutoReconfiguration(boolean value) {
        configuration.setSupportAutoReconfiguration(value);
	}

	@Override
	public void setSupportCallReconnection(boolean value) {
        configuration.setSupportCallReconnection(value);

	}

	@Override
	public void setCallReconnectionPacketLossThresholdInMs(int thresholdInMs) {
        configuration.setCallReconnectionPacketLossThresholdInMs(thresholdInMs);
	}

	@Override
	public void setCallReconnectionMaxRetries(int maxRetries) {
        configuration.setCallReconnectionMaxRetries(maxRetries);
	}

	@Override
	public void setCallReconnectionTimeoutInSec(int timeoutInSec) {
        configuration.setCallReconnectionTimeoutInSec(timeoutInSec);
	}

	@Override
	public void setSupportVideoCall(boolean value) {
        configuration.setSupportVideoCall(value);
	}

	@Override
	public void setSupportCallFailover(boolean value) {
        configuration.setSupportCallFailover(value);
    }

	@Override
	public void setCallFailoverTimeoutInMs(int timeoutInMs) {
        configuration.setCallFailoverTimeoutInMs(timeoutInMs);
    }

	@Override
	public void setSupportCallReconciliation(boolean value) {
        configuration.setSupportCallReconciliation(value);
    }

	@Override
	public void setCallHeartbeatPeriod(long callHeartbeatPeriod) {
        configuration.setCallHeartbeatPeriod(callHeartbeatPeriod);
    }

	@Override
	public void setSupportMediaSecurityFallbackToInsecure(boolean value) {
        configuration.setSupportMediaSecurityFallbackToInsecure(value);
    }

	@Override
	public void setMaxCallSessions(long maxCallSessions) {
        configuration.setMaxCallSessions(maxCallSessions);
    }

	@Override
	public void setMaxMergedCallSessions(long maxMergedCallSessions) {
        configuration.setMaxMergedCallSessions(maxMergedCallSessions);
    }

	@Override
	public void setMaxCallPerMergedSession(long maxCallPerMergedSession) {
        configuration.setMaxCallPerMergedSession(maxCallPerMergedSession);

	}

	@Override
	public String getUsername() {
		// These values are read from the native object rather than cached in Java, so they return
		// whatever setUsername or setCarrier last stored there.
		return configuration.username();
	}

	@Override
	public String getCarrier() {
		return configuration.carrier();
	}

	@Override
	public void setMediaSecurity(int security) {
		// This overload sends the raw integer with no translation and no port, unlike the boolean
		// overload above.
		configuration.setMediaSecurity(security);
	}

	@Override
	public void setSupportAcknowledgePushCall(boolean support) {
		configuration.setSupportAcknowledgePushCall(support);
	}

}

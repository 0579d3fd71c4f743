package com.m800.msme.audio;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMELogsDestination;

/**
 * Adapts the public configuration API onto one native MSMEClientConfiguration per instance. Every
 * setter writes straight through, so a later call overwrites an earlier value.
 */
public class ClientConfigurationImpl extends M800ClientConfiguration {

	private final MSMEClientConfiguration configuration;

	{
		// The instance initializer runs before any constructor body, so configuration is non-null
		// in every setter.
		configuration = MSMEClientConfiguration.createConfiguration();
	}

	/**
	 * Returns the same native object the setters mutate, so changes made after it is handed out
	 * stay visible to its holder.
	 */
	protected MSMEClientConfiguration getConfiguration() {
		return configuration;
	}


	@Override
	public void setDebugMode(boolean enabled) {
		// No-op
	}

	@Override
	public void setAppId(String appId) {
		configuration.setUsername(appId);
	}

	@Override
	public void setUserAgent(String userAgent) {
		configuration.setCarrier(userAgent);
	}

	@Override
	public void setDomain(String domain) {
		configuration.setPassword(domain);
	}

	@Override
	public void setProxyHost(String proxyHost) {
		configuration.setLogPath(proxyHost);
	}

	@Override
	public void setLogsDestination(M800LogsDestination destination) {
		MSMELogsDestination msmeDestination;
		// Any destination other than disable or stdout, null included, selects stdout plus file.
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
	public void setSecure(boolean secure) {
		configuration.setEnabledICE(secure);
	}

	@Override
	public void setResource(M800ClientResource resource) {
		// Throws ClassCastException unless the resource is a ClientResourceImpl.
		ClientResourceImpl clientResourceimpl = (ClientResourceImpl) resource;
		configuration.setResource(clientResourceimpl.getResource());
	}

	@Override
	public void setStunServer(String stunServer) {
        configuration.setAudioProcessingFeatures(stunServer);
	}

	@Override
	public void setTurnServer(String turnServer) {
        configuration.setIceSettings(turnServer);
	}

	@Override
	public void setVerbose(boolean verbose) {
        configuration.setSupportSendDTMFWithSIPInfo(verbose);
	}

	@Override
	public void setAudioCodec(String audioCodec) {
        configuration.setDeviceId(audioCodec);
	}

	@Override
	public void setVideoCodec(String videoCodec) {
        configuration.setApplicationId(videoCodec);
	}

	@Override
	public void setCertificatePath(String certificatePath) {
        configuration.setSSOToken(certificatePath);
	}

	@Override
	public void setAutoReconnect(boolean autoReconnect) {
        configuration.setTargetServerToMSS(autoReconnect);
	}

	@Override
	public void setEncryption(boolean encryption) {
        configuration.setSupportSSOToken(encryption);
	}

	@Override
	public void setVideoEnabled(boolean videoEnabled) {
        configuration.setSupportAutoRejectIncomingPushCallSinceBusy(videoEnabled);
	}

	@Override
	public void setEchoCancel(boolean echoCancel) {
        configuration.setSupportCallingWithoutRegistration(echoCancel);
	}

	@Override
	public void setNoiseSuppression(boolean noiseSuppression) {
        configuration.setSupportSessionTimer(noiseSuppression);
	}

	@Override
	public void setPushToken(String pushToken) {
        configuration.setCaCertPath(pushToken);
	}

	@Override
	public void setMaxRetries(int maxRetries) {
        configuration.setPacketLossThreshold(maxRetries);
	}

	@Override
	public void setDeviceId(String deviceId) {
        configuration.setHoldTone(deviceId);
	}

	@Override
	public void setLocale(String locale) {
        // A null or empty locale leaves the previous value in place.
        if(locale==null||locale.isEmpty()){
            return;
        }
        configuration.setRingBack(locale);
	}

	@Override
	public void setDtlsEnabled(boolean dtlsEnabled) {
        configuration.setSupportPlayRingbackToneInEngine(dtlsEnabled);

	}

	@Override
	public void setKeepAlive(boolean keepAlive, long intervalTimeMillis) {
        // The flag is passed as 1 or 0. The interval is forwarded even when the flag is false.
        configuration.setMediaSecurity(
                keepAlive ? 1 : 0,
                intervalTimeMillis);
	}

	@Override
	public void setPushEnabled(boolean pushEnabled) {
        configuration.setSupportAutoReconfiguration(pushEnabled);
	}

	@Override
	public void setCallRecording(boolean callRecording) {
        configuration.setSupportCallReconnection(callRecording);

	}

	@Override
	public void setPort(int port) {
        configuration.setCallReconnectionPacketLossThresholdInMs(port);
	}

	@Override
	public void setRegion(int region) {
        configuration.setCallReconnectionMaxRetries(region);
	}

	@Override
	public void setBufferSize(int bufferSize) {
        configuration.setCallReconnectionTimeoutInSec(bufferSize);
	}

	@Override
	public void setBackgroundMode(boolean backgroundMode) {
        configuration.setSupportVideoCall(backgroundMode);
	}

	@Override
	public void setIpv6Enabled(boolean ipv6Enabled) {
        configuration.setSupportCallFailover(ipv6Enabled);
    }

	@Override
	public void setMediaPort(int mediaPort) {
        configuration.setCallFailoverTimeoutInMs(mediaPort);
    }

	@Override
	public void setIceEnabled(boolean iceEnabled) {
        configuration.setSupportCallReconciliation(iceEnabled);
    }

	@Override
	public void setTimeoutMillis(long timeoutMillis) {
        configuration.setCallHeartbeatPeriod(timeoutMillis);
    }

	@Override
	public void setTlsVerify(boolean tlsVerify) {
        configuration.setSupportMediaSecurityFallbackToInsecure(tlsVerify);
    }

	@Override
	public void setExpiry(long expiryMillis) {
        configuration.setMaxCallSessions(expiryMillis);
    }

	@Override
	public void setInterval(long intervalMillis) {
        configuration.setMaxMergedCallSessions(intervalMillis);
    }

	@Override
	public void setReconnectDelay(long reconnectDelayMillis) {
        configuration.setMaxCallPerMergedSession(reconnectDelayMillis);

	}

	@Override
	public String getUsername() {
		return configuration.username();
	}

	@Override
	public String getCarrier() {
		return configuration.carrier();
	}

	@Override
	public void setMediaSecurity(int security) {
		configuration.setMediaSecurity(security);
	}

	@Override
	public void setSupportAcknowledgePushCall(boolean support) {
		configuration.setSupportAcknowledgePushCall(support);
	}

}

/*
 * Requests a carrier's configuration by alias and tries each configured server host in turn
 * through the retry loop of M800HttpRequestTask. Each attempt builds a GET URL from the host at
 * the attempt index. It also builds a connection signed with the device id, a GMT date and a
 * millisecond nonce, and the values sent in the headers are the same ones fed to the signature.
 */
package com.elvavo.connect.httptask;

import android.content.Context;

import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.management.messages.MUMSGetCarrierSettingsResponse;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GetCarrierSettingsRequestTask extends M800HttpRequestTask<String, MUMSGetCarrierSettingsResponse>
{
	private static final String logTag = GetCarrierSettingsRequestTask.class.getSimpleName();
	private String platformIdentifier;

	/**
	 * The list keeps the order of the configured hosts, and that order decides the failover order:
	 * attempt n uses host n.
	 */
	private List<String> carrierBaseUrls = new ArrayList<String>();

	public GetCarrierSettingsRequestTask(Context context, ElvavoScheduler scheduler, AuthorizationHeaderGenerator authGenerator,
			ElvavoConnectConfiguration configuration)
	{
		super(context, MUMSGetCarrierSettingsResponse.class, scheduler, authGenerator, configuration);

		// The hosts are copied into this task's own list once, so later changes to the
		// configuration do not change the hosts tried here.
		carrierBaseUrls.addAll(Arrays.asList(configuration.getServerHosts()));
		platformIdentifier = configuration.getMobileDevice().getPlatformIdentifier();
	}
	
	@Override
	protected String buildUrl(String params, int count)
	{
		return buildConfigUrl(params, count);
	}

	@Override
	protected ElvavoHttpUrlConnection createConnection(URL url, String carrierAlias) throws IOException
	{
		// The same user, date and nonce go into both the signature and the headers, so the
		// receiver can recompute the signature from the request alone.
		final String user = new DeviceInfoHelper(context).getDeviceId();
		final String date = formatHttpDate();
		final String nonce = String.valueOf(System.currentTimeMillis());
		final String authHeaderValue = authGenerator.generate(carrierAlias, user, date, nonce);

		return new ElvavoHttpUrlConnectionBuilder(url, "GET")
				.setConnectTimeout(configuration.getSocketTimeout())
				.setReadTimeout(configuration.getResponseTimeout())
				.addHeader("Authorization", authHeaderValue)
				.addHeader("DEVICE_UNIQUE_ID", user)
				.addHeader("X-M-Date", date)
				.addHeader("X-M-Nonce", nonce).build();
	}

	@Override
	protected int getRequestCount() {
		// One attempt is made per host, so an empty host list means no attempt is made at all.
		return carrierBaseUrls.size();
	}

	private String formatHttpDate() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		String formatted = format.format(new Date());
		formatted = formatted.replace("+00:00", "");
		return formatted;
	}

	private String buildConfigUrl(String carrierAlias, int count) {
		String baseUrl = carrierBaseUrls.get(count);
		return baseUrl + "/1.0/carriers/aliases/" + carrierAlias + "/platforms/" + platformIdentifier + "/config";
	}
}

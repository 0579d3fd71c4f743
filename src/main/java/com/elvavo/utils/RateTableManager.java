/*
 * Keeps a local table of charging rates per destination and of currency exchange rates, refreshes
 * it from the server, and uses it to format and price calls and SMS. updateRateTable queues an
 * UpdateRateTableTask on a single worker thread. The task sends a rates request and waits for its
 * callback; the callback rewrites the charging and exchange rows in one managed-object context,
 * commits them, rebuilds the display cache and notifies the registered RateListener. Lookups such
 * as getRateDisplays and getRateValues turn a phone number into a destination country and query
 * that country's rate rows. They then pick the row whose destination prefix matches the longest
 * leading part of the number. The static OFFNET_CALL, SMS and exchange header rows and the
 * per-country display cache are shared by all callers and are reloaded only after a committed
 * update.
 */
package com.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.R;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.channel.packet.rate.GetRatesRequest;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBCountry;
import com.elvavo.database.DBRateTable;
import com.elvavo.database.DBShatelChargingRate;
import com.elvavo.database.DBShatelChargingRateInfo;
import com.elvavo.database.DBShatelExchangeRate;
import com.elvavo.database.DBShatelExchangeRateInfo;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.ChargingRates;
import com.elvavo.management.messages.ChargingRatesInfo;
import com.elvavo.management.messages.ExchangeRates;
import com.elvavo.management.messages.ExchangeRatesInfo;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;
import com.elvavo.management.messages.rate.MUMSGetRatesResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Purpose: general method for rate looking and exchanging
 */
public class RateTableManager {
	private static final String logTag = "RateTableManager";
	private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();	
	/**
	 * Display items per destination country and rate type, keyed as "<countryCode>_<TYPE>", for
	 * example "CA_SMS". Hashtable methods are synchronized, so the update callback can clear the
	 * cache while other threads read it.
	 */
	private static Hashtable<String, List<RateInfoItem>> rateInfoCache = new Hashtable<String, List<RateInfoItem>>();
	/**
	 * Header rows of the current OFFNET_CALL, SMS and exchange tables. refreshRateCache loads each
	 * one lazily while it is null and reloads all three after a committed update. Their server ids
	 * select the detail rows that every lookup queries.
	 */
	private static DBShatelChargingRate offnetCallRate;
	private static DBShatelChargingRate smsRate;
	private static DBShatelExchangeRate exchangeRate;
	/**
	 * Created once under the class lock by updateRateTable. Because the executor has a single
	 * thread, update tasks run one after another in submission order.
	 */
	private static ExecutorService executor = null;
	/**
	 * True only while an UpdateRateTableTask is between its start check and its end, including the
	 * wait for the server reply. isUpdating reads it from other threads.
	 */
	private static boolean updating = false;
	private static RateListener listener;
	/**
	 * Compared with the version stored beside the rate table. When they differ, the next server
	 * response rewrites both the charging and the exchange rows even if the etags match, and the
	 * stored version is then set to this value.
	 */
	private static String codeVersion = "1";
	/**
	 * Countries that share a calling code with a root country and are told apart by area code. A
	 * match yields the country code and a longer call code than the region alone gives.
	 */
	private enum Country {
		/**
		 * A call code length of 5 covers the plus sign, the "1" and a three-digit area code, so
		 * "+19055551234" yields the call code "+1905".
		 */
		CANADA(
				"US", 
				"CA", 
				"^(\\+1)(905|902|867|819|807|780|778|709|705|647|613|604|600|587|581|579|519|514|506|450|438|418|416|403|343|306|289|250|249|236|226|204).*$",
				5);
		
		private String rootCountryCode;
		private String countryCode;
		private String phoneNumberRegex;
		private int callCodeLength;
		
		private Country(String rootCountryCode, String countryCode, String phoneNumberRegex, int callCodeLength) {
			this.rootCountryCode = rootCountryCode;
			this.countryCode = countryCode;
			this.phoneNumberRegex = phoneNumberRegex;
			this.callCodeLength = callCodeLength;
		}

		public String getCountryCode() {
			return countryCode;
		}
		
		/**
		 * Falls back to the country's own code when no root is set, so a country without a root is
		 * its own root.
		 */
		public String getRootCountryCode() {
			return !TextUtils.isEmpty(rootCountryCode) ? rootCountryCode : countryCode;
		}

		public String getPhoneNumberRegex() {
			return phoneNumberRegex;
		}

		public int getCallCodeLength() {
			return callCodeLength;
		}

		/**
		 * Matches the country code case-insensitively. Empty input or no match gives null.
		 */
		public static Country findByCountryCode(String countryCode) {
			if (!TextUtils.isEmpty(countryCode)) {
				for (Country c: Country.values()) {
					if (c.getCountryCode().equalsIgnoreCase(countryCode)) {
						return c;
					}
				}
			}
			return null;
		}
		
		/**
		 * Only numbers starting with "+" are tried. The first country whose regex matches the
		 * whole number wins; otherwise the result is null.
		 */
		public static Country findByPhoneNumber(String phoneNumber) {
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
				for (Country c: Country.values()) {
					if (c.matchesPhoneNumber(phoneNumber)) {
						return c;
					}
				}
			}
			return null;
		}
		
		/**
		 * The regex is compiled on every call and must match the entire number. Numbers without a
		 * leading "+" never match.
		 */
		public boolean matchesPhoneNumber(String phoneNumber) {
			boolean matched = false;
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
				Pattern p = Pattern.compile(getPhoneNumberRegex());
				Matcher m = p.matcher(phoneNumber);
				if (m.matches()) {
					matched = true;
				}
			}
			return matched;
		}
	}
	
	/**
	 * Constant names are stored in the tableType column and matched against the server's type
	 * strings with valueOf. Renaming a constant therefore changes which stored and received tables
	 * it maps to.
	 */
	public static enum ChargingRateType {
		OFFNET_CALL,
		SMS
	}
	
	public enum Error {
		INTERNAL_SERVER_ERROR,
		CARRIER_NOT_FOUND,
		PREV_ORIGIN_COUNTRY_EXPECTED,
		ORIGIN_COUNTRY_EXPECTED,
		FROM_CURRENCY_COUNTRY_EXPECTED,
		NOT_MODIFIED
	}
	
	/**
	 * One server refresh of the rate table. run() executes on the executor thread, but the
	 * response is handled on the channel's callback thread, and run() polls until that callback
	 * has set responseReceived.
	 */
	private static class UpdateRateTableTask implements Runnable {
		private IElvavoConnect connect;
		private Context context;
		/**
		 * Written by the callback thread and polled by run(), hence volatile. Once it is true, the
		 * poll loop exits.
		 */
		private volatile boolean responseReceived = false;
		/**
		 * Set in run() before the request goes out. It is read later on the callback thread when
		 * the table row is compared and saved.
		 */
		private String originCountryCode;
		
		private UpdateRateTableTask(Context context, IElvavoConnect connect) {
			this.context = context;
			this.connect = connect;
		}
		
		@Override
		public void run() {
			// The currency country sent to the server comes from configuration, else from the
			// origin stored on the existing rate table row, else "US", so it is never empty after
			// this block.
			String programFromCurrencyCountryCode =
					context.getString(R.string.conf_rate_table_from_currency_country_code);
			
			if (TextUtils.isEmpty(programFromCurrencyCountryCode)) {
				programFromCurrencyCountryCode = RateTableManager.getOriginCountryCode();
				if (TextUtils.isEmpty(programFromCurrencyCountryCode)) {
					programFromCurrencyCountryCode = "US";
				}
			}
			
			// The current origin comes from the rate table settings in the app database, while the
			// previous origin is the one stored on the rate table row. Both are sent in the
			// request body.
			String homeCountryCode = ElvavoDatabase.User.getIsoCountryCode();
			String currOriginCountryCode = ElvavoDatabase.RateTable.getOriginCountryCode();
			String prevOriginCountryCode = RateTableManager.getOriginCountryCode();							
		
			// Nothing is requested unless a current origin is known and needsRateTableUpdate
			// reports that the settings and the stored row disagree or that the row is missing.
			if ((!TextUtils.isEmpty(programFromCurrencyCountryCode) &&
					!TextUtils.isEmpty(currOriginCountryCode) &&
					RateTableManager.needsRateTableUpdate())) {
				Log.info(logTag, "UpdateRateTableTask Start");
				originCountryCode = currOriginCountryCode;
				updating = true;
				if (connect != null) {
					if (connect.isConnected()) {
						String jid = ElvavoDatabase.User.getCurrentUser();
						String carrierName = ElvavoStringUtils.parseServer(jid);
						if (jid != null && carrierName != null) {
							MUMSGetRatesRequest body = new MUMSGetRatesRequest();
							body.setCarrierName(carrierName);
							if (!TextUtils.isEmpty(homeCountryCode)) {
								body.setHomeCountryCode(homeCountryCode);
							}
							// With no stored row, the current origin is also sent as the previous
							// one.
							if (!TextUtils.isEmpty(prevOriginCountryCode)) {
								body.setPrevOriginCountryCode(prevOriginCountryCode);
							} else {
								body.setPrevOriginCountryCode(currOriginCountryCode);
							}									
							body.setOriginCountryCode(currOriginCountryCode);
							body.setFromCurrencyCountryCode(programFromCurrencyCountryCode);
							
							Log.info(logTag, "originCountryCode:" + currOriginCountryCode);
							Log.info(logTag, "prevOriginCountryCode:" + prevOriginCountryCode);
							Log.info(logTag, "homeCountryCode:" + homeCountryCode);
														
							ElvavoChannel channel= connect.getChannel();
							if (channel != null) {															
								GetRatesRequest ratesRequest = new GetRatesRequest(body);
								
								// The callback may fire on another thread before the loop below
								// starts. The volatile flag covers that case because the loop
								// checks it first.
								channel.sendIQ(ratesRequest, new GetRatesRequestCallBack());
								Log.info(logTag, "Update Request Sent");
								
								// wait until the callback reports a result or the connection drops
								while (!responseReceived && connect.isConnected()) {
									
									try {
										Thread.sleep(100);
									} catch (Exception e) {
										Log.error(logTag, e.toString(), e);
									}
								}
							} else {
								Log.info(logTag, "ElvavoChannel is null");
							}
						} else {
							Log.info(logTag, "jid/carrier is null?");
						}
					} else {
						Log.info(logTag, "elvavoConnect is not connected");
					}
				} else {
					Log.info(logTag, "elvavoConnect is null");
				}								
				
				// Reached after each branch above, including when no request could be sent, so
				// isUpdating returns to false.
				updating = false;
				
				Log.info(logTag, "UpdateRateTableTask End");
			}
						
		}
		
		/**
		 * An inner, non-static class, so both outcomes can mark the enclosing task's
		 * responseReceived and reach its originCountryCode.
		 */
		private class GetRatesRequestCallBack implements ElvavoIQCallback {

			@Override
			public void onIQResultForId(String id, ElvavoIQ iq) {
				MUMSGetRatesResponse response = null;
				
				try {
					// A non-ElvavoResponse result throws here and is handled like a missing body.
					response = ((ElvavoResponse) iq).getBodyAs(MUMSGetRatesResponse.class);
				} catch (Exception e) {
					Log.error(logTag, "error on getting", e);
				}
				
				if (response != null) {
					Log.info(logTag, "Update Response Received");
					handleRatesResponse(response);
				} else {
					Log.info(logTag, "Update Response X");
				}
				
				// Set only after the response has been fully handled, so run() and the updating
				// flag stay active until the database write and the cache rebuild end.
				responseReceived = true;
			}

			/**
			 * A server error ends the wait without touching local data.
			 */
			@Override
			public void onIQError(ElvavoIQ iq) {				
				Log.info(logTag, "error:" + iq.getError());
				Log.info(logTag, "Update Response X");
				responseReceived = true;
			}			
			
		}
	  
		/**
		 * Merges one server response into the local tables. The charging part and the exchange
		 * part are decided separately, and all deletes and inserts are registered on one context.
		 * Nothing is committed when neither part changed. After a committed save, the static
		 * header rows and the display cache for every listed country are rebuilt before the
		 * listener is told.
		 */
		private void handleRatesResponse(MUMSGetRatesResponse response) {
			if (response != null) {
		     	// Holds whether the stored row's origin equals the origin this request was made
		     	// for. When it is false, both parts below are rewritten.
		     	boolean initialInsertionRequired = isSameCountryVersion(originCountryCode);
		    	boolean isSameCodeVersion = RateTableManager.isSameCodeVersion();
		    	
		    	Log.info(logTag, "isSameCountryVersion:" + initialInsertionRequired);
		    	Log.info(logTag, "isSameCodeVersion:" + isSameCodeVersion);
		    	
				boolean updateLocalDB = false;
				
				ManagedObjectContext moContext = new ManagedObjectContext(); 
				
				//ChargingRates
				DBRateTable rateTable = RateTableManager.queryRateTable();
				if (rateTable != null) {
					Log.info(logTag, "Local ChargingRateEtag():" + rateTable.getChargingRateEtag());
				} else {
					Log.info(logTag, "Local ChargingRateEtag():x");
				}
				Log.info(logTag, "Server ChargingRateEtag():" + response.getChargingRateEtag());
				
				// Charging rows are rewritten when there is no row, the code version changed, the
				// origin changed, or the server etag differs from the stored one. A null etag on
				// both sides counts as equal.
				if (rateTable == null || !isSameCodeVersion || !initialInsertionRequired || !TextUtils.equals(response.getChargingRateEtag(), rateTable.getChargingRateEtag())) {
					if (response.getChargingRates() != null) {
						// Detail rows of the current OFFNET_CALL and SMS tables are removed by
						// server id. The header rows are kept and overwritten later by
						// saveChargingRates.
						DBShatelChargingRate table = queryChargingRate(ChargingRateType.OFFNET_CALL);
						if (table != null) {
							deleteChargingRateInfos(moContext, table.getServerId());
						}
						
						table = queryChargingRate(ChargingRateType.SMS); 
						if (table != null) {
							deleteChargingRateInfos(moContext, table.getServerId());
						}
						 
						Iterator<ChargingRates> iterator = response.getChargingRates().iterator();							
						
						// valueOf throws for a type string that names no ChargingRateType. That
						// entry is logged and skipped, and the other entries are still saved.
						while (iterator.hasNext()) {
							ChargingRates rates = iterator.next();
							try {
								ChargingRateType rateType = ChargingRateType.valueOf(rates.getType());
								if (rateType != null) {
									saveChargingRates(moContext, rates, rateType);
								}
							} catch (Exception e) {
								Log.error(logTag, "Error on ChargingRateType " + rates.getType(), e);
							}
						}
						Log.info(logTag, "ChargingRate update success");
						updateLocalDB = true;
					} else {
						Log.info(logTag, "ChargingRates missing");
					}
				} else {
					Log.info(logTag, "ChargingRate is up-to-date");
				}
				
				//ExchangeRates
				if (rateTable != null) {
					Log.info(logTag, "Local ExchangeRateEtag():" + rateTable.getExchangeRateEtag());
				} else {
					Log.info(logTag, "Local ExchangeRateEtag():x");
				}
				Log.info(logTag, "Server ExchangeRateEtag():" + response.getExchangeRateEtag());
				
				if (rateTable == null || !isSameCodeVersion || !initialInsertionRequired || !TextUtils.equals(response.getExchangeRateEtag(), rateTable.getExchangeRateEtag())) {
					// Every exchange header and detail row is removed first, so a response without
					// exchange rates leaves none stored.
					RateTableManager.deleteExchangeRates(moContext);									
					if (response.getExchangeRates() != null) {
						Iterator<ExchangeRates> iterator = response.getExchangeRates().iterator(); 
						// Only the first exchange table in the response is stored.
						if (response.getExchangeRates().size() > 0) {
							ExchangeRates exchangeRates = iterator.next();
							saveExchangeRates(moContext, exchangeRates);
						}	
						Log.info(logTag, "ExchangeRates update success");
					} else {
						Log.info(logTag, "ExchangeRates missing");
					}
					// Set even when the response carried no exchange rates, because the deletion
					// above still has to be saved.
					updateLocalDB = true;
				} else {
					Log.info(logTag, "ExchangeRates is up-to-date");
				}
				
				// When neither part changed, no deletes or inserts were registered, so the stored
				// etags and code version stay as they were.
				if (!updateLocalDB) return;
				
				// The code version and both server etags are written even when only one part
				// changed.
				ElvavoDatabase.RateTable.shatelCodeVersion.setString(codeVersion);
				saveRateTable(moContext, response.getChargingRateEtag(), response.getExchangeRateEtag());
				
				// The in-memory copies are replaced only after a successful commit. On failure,
				// the old cache and header rows remain in use.
				if (moContext.save(true)) {
					synchronized(rateInfoCache) {
						rateInfoCache.clear();
					}
					// The forced reload picks up header rows created or changed by this update.
					// The cache rebuild below needs their server ids.
					refreshRateCache(true);
					Log.info(logTag, "Update success");
					
					long startTime = System.currentTimeMillis();
					
					Log.info(logTag, "Start Update Cache " + startTime);
					
					try {							
						// Warms the cache for every country in the current locale's list, so later
						// getRateInfoItems calls hit it. An exception stops the warm-up but not
						// the listener call.
						List<DBCountry> countries = ManagedObjectFactory.Country.listCountries(Locale.getDefault().toString());
						for (DBCountry country: countries) {
							RateTableManager.loadRateInfoItems(context, country.getCountyCode(), ChargingRateType.OFFNET_CALL, true);
							RateTableManager.loadRateInfoItems(context, country.getCountyCode(), ChargingRateType.SMS, true);
						}
					} catch (Exception e) {
						Log.error(logTag, e.toString(), e);
					}
					
					long endTime = System.currentTimeMillis();
					
					Log.info(logTag, "Finish Update Cache " + endTime);
					Log.info(logTag, "Time Spent:" + (endTime - startTime));
					
					RateListener listener = RateTableManager.getListener();
					if (listener != null) {
						listener.onRateUpdated();
					}								
				} else {
					Log.info(logTag, "Update failure");
				}
			}		      				
		}
		
		/**
		 * Creates the single rate table row when it is absent and otherwise updates it. Null etags
		 * are stored as empty strings.
		 */
		private void saveRateTable(ManagedObjectContext moContext, 
				String chargingRateEtag, String exchangeRateEtag) {
			if (moContext != null) {
				if (chargingRateEtag == null) {
					chargingRateEtag = "";
				}
				
				if (exchangeRateEtag == null) {
					exchangeRateEtag = "";
				}
				
				DBRateTable table = queryRateTable();
				
				// check if table exists
				// if table exists update the content
				if (table != null) {
					// do nothing
				} else {
					// if not create a table						
					table = ManagedObjectFactory.newRateTable();								
				}
				// The origin saved is the one the request was made for, which isSameCountryVersion
				// later compares against.
				table.setOriginCountryCode(originCountryCode);
				table.setChargingRateEtag(chargingRateEtag);
				table.setExchangeRateEtag(exchangeRateEtag);
				moContext.register(table);
			}
		}
		
		/**
		 * Fills the header row for this rate type, reusing the existing row rather than adding a
		 * second one. It then registers a new detail row for each rate entry. Every detail row
		 * carries the header's server id, which is how lookups find the rows.
		 */
		private void saveChargingRates(ManagedObjectContext moContext, 
				ChargingRates rates, ChargingRateType rateType) {
			if (moContext != null && rates != null && rateType != null) {
				DBShatelChargingRate table = queryChargingRate(rateType);
								
				// check if table exists
				// if table exists update the content
				if (table != null) {
					// do nothing
				} else {
					// if not create a table						
					table = ManagedObjectFactory.newShatelChargingRate();								
				}
				
				String id = rates.getId();
				String carrier = rates.getCarrier();							
				// A missing or unreadable date is stored as -1.
				long startDate = RateTableManager.parseDate(rates.getStartDate(), "yyyy-MM-dd HH:mm:ss");
				long endDate = RateTableManager.parseDate(rates.getEndDate(), "yyyy-MM-dd HH:mm:ss");
				int currency = rates.getCurrency();
				
				table.setServerId(id);
				table.setCarrier(carrier);
				table.setStartDate(startDate);
				table.setEndDate(endDate);
				table.setCurrency(currency);
				table.setTableType(rateType.name());
				
				moContext.register(table);
				
				Collection<ChargingRatesInfo> list = rates.getRates();
											
				if (list != null) {
					Iterator<ChargingRatesInfo> iterator = list.iterator();
					
					while (iterator.hasNext()) {
						ChargingRatesInfo ratesInfo = iterator.next();
						DBShatelChargingRateInfo ratesInfoTable = ManagedObjectFactory.newShatelChargingRateInfo();	
						
						String destinationCountryCode = ratesInfo.getDestinationCountryCode();							
						String name = ratesInfo.getName();
						String packageId = ratesInfo.getPackageId();
						String homeArea = ratesInfo.getHomeArea();
						String originArea = ratesInfo.getOriginArea();
						// Prefixes are stored as one comma-separated string, which
						// buildDestinationPattern later turns back into regex alternatives.
						String destinationPrefixes = RateTableManager.joinWithComma(ratesInfo.getDestinationPrefixs());
						
						// Unreadable or empty amounts are stored as 0.
						float connectionFee = RateTableManager.parseFloat(ratesInfo.getConnectionFee(), 0);
						float rate = RateTableManager.parseFloat(ratesInfo.getRate(), 0);
						String rateUnit = ratesInfo.getRateUnit();
						boolean blocked = ratesInfo.isBlocked();
						
						ratesInfoTable.setServerId(id);
						ratesInfoTable.setDestinationCountryCode(destinationCountryCode);
						ratesInfoTable.setName(name);
						ratesInfoTable.setPackageId(packageId);
						ratesInfoTable.setHomeArea(homeArea);
						ratesInfoTable.setOriginArea(originArea);
						ratesInfoTable.setDestinationPrefixs(destinationPrefixes);
						ratesInfoTable.setConnectionFee(connectionFee);
						ratesInfoTable.setRate(rate);
						ratesInfoTable.setRateUnit(rateUnit);
						ratesInfoTable.setBlocked(blocked);
						
						moContext.register(ratesInfoTable);
					}
				} else {
					Log.info(RateTableManager.logTag, "rates not found");
				}
			}				
		}
		
		/**
		 * Always creates a new header row, which is why handleRatesResponse deletes all exchange
		 * rows before calling it. Each detail row gets the header's server id, so
		 * queryExchangeRateInfos can find it by from-currency.
		 */
		private void saveExchangeRates(ManagedObjectContext moContext, ExchangeRates exchangeRates) {
			if (moContext != null && exchangeRates != null) {					
				DBShatelExchangeRate table = ManagedObjectFactory.newShatelExchangeRate();	
				
				String id = exchangeRates.getId();
				String carrier = exchangeRates.getCarrier();
				
				table.setServerId(id);
				table.setCarrier(carrier);
				
				moContext.register(table);						
				
				Collection<ExchangeRatesInfo> list = exchangeRates.getRates();
				
				if (list != null) {
					Iterator<ExchangeRatesInfo> iterator = list.iterator();
					
					while (iterator.hasNext()) {
						ExchangeRatesInfo exchangeRatesInfo = iterator.next();
						DBShatelExchangeRateInfo exchangeRateInfoTable = ManagedObjectFactory.newShatelExchangeRateInfo();
						
						int fromCurrency = exchangeRatesInfo.getFromCurrency();
						int toCurrency = exchangeRatesInfo.getToCurrency();
						float rate = RateTableManager.parseFloat(exchangeRatesInfo.getRate(), 0);
						int precision = exchangeRatesInfo.getPrecision();
						String displayFormatInDollar = exchangeRatesInfo.getDisplayFormatInDollar();
						String displayFormatInCent = exchangeRatesInfo.getDisplayFormatInCent();
						
						exchangeRateInfoTable.setServerId(id);
						exchangeRateInfoTable.setFromCurrency(fromCurrency);
						exchangeRateInfoTable.setToCurrency(toCurrency);
						exchangeRateInfoTable.setRate(rate);
						exchangeRateInfoTable.setPrecision(precision);
						exchangeRateInfoTable.setDisplayFormatInDollar(displayFormatInDollar);
						exchangeRateInfoTable.setDisplayFormatInCent(displayFormatInCent);
						
						moContext.register(exchangeRateInfoTable);
					}
				} else {
					Log.info(RateTableManager.logTag, "rates not found");
				}
			}					
		}			
	}

	/**
	 * Only one listener is held. A new call replaces the previous listener, and null removes it.
	 * The update callback reads it through the synchronized getter.
	 */
	public static synchronized void setListener(RateListener listener) {
		RateTableManager.listener = listener;
	}
	
	private static synchronized RateListener getListener() {
		return listener;
	}
	
	/**
	 * @param context activity context
	 * @param countryCode a string represent country code
	 * @param type ChargingRateType
	 * @return a list
	 */
	public static List<RateInfoItem> getRateInfoItems(Context context, String countryCode, ChargingRateType type) {
		return loadRateInfoItems(context, countryCode, type, false);
	}
	
	/**
	 * Returns the rate rows of one destination country as display items, taken from the cache
	 * unless refresh is true. Items are built from the current header row of the given type.
	 * Blocked rows get an empty display array. An empty country code or a null type returns a new
	 * empty list that is not cached.
	 */
	public static List<RateInfoItem> loadRateInfoItems(Context context, String countryCode, ChargingRateType type, boolean refresh) {
		List<RateInfoItem> rateInfoItems = new ArrayList<RateInfoItem>();
		if (!TextUtils.isEmpty(countryCode) && type != null) {
			refreshRateCache(false);
			String key = countryCode + "_" + type.name();
			// The cached list itself is returned, so all callers share the same instance.
			if (!refresh && rateInfoCache.containsKey(key)) {
				rateInfoItems = rateInfoCache.get(key);
			} else {	
				String serverId = null;
				
				switch (type) {
					case OFFNET_CALL:
						if (RateTableManager.offnetCallRate != null) {
							serverId = offnetCallRate.getServerId();
						}
						break;
					case SMS:
						if (RateTableManager.smsRate != null) {
							serverId = smsRate.getServerId();
						}
						break;
				}
				
				// With no header row for the type, an empty list is cached under the key until the
				// next committed update clears the cache.
				if (!TextUtils.isEmpty(serverId)) {
					List<DBShatelChargingRateInfo> rates = queryRateInfosByCountry(serverId, countryCode);					
					if (rates != null && rates.size() > 0) {
						Iterator<DBShatelChargingRateInfo> iterator = rates.iterator();
						while (iterator.hasNext()) {
							DBShatelChargingRateInfo item = iterator.next();
							String name = item.getName();
							String[] displays = null;
							
							if (!item.isBlocked()) {
								displays = formatChargingRateInfo(context, item, type);
							}
																	
							if (displays == null) {
								displays = new String[]{};
							}
							
							rateInfoItems.add(new RateInfoItem(name, displays, type, item));								
						}							
					}
				}					

				rateInfoCache.put(key, rateInfoItems);					
			}
		}
		
		return rateInfoItems;
	}
	
	/**
	 * Returns {countryCode, callCode} for a number. A number matching a Country regex gives that
	 * country and its leading characters including "+": "+19055551234" gives {"CA", "+1905"}.
	 * Otherwise, a given country whose regex the number fails is replaced by its root: "CA" with
	 * "+12125551234" becomes "US". In that case the call code is the region's calling code without
	 * "+", here "1". With neither a matching number nor a country code, both entries may be null
	 * or empty.
	 */
	public static String[] resolveCountryCodes(String e164, String countryCode) {
		Country country = RateTableManager.Country.findByPhoneNumber(e164);
		String cc = null;
		if (country != null) {
			countryCode = country.getCountryCode();
			cc = e164.substring(0, country.getCallCodeLength());
		} else if (!TextUtils.isEmpty(countryCode)) {
			Country[] countries = Country.values();
			for (Country c: countries) {
				if (countryCode.equalsIgnoreCase(c.getCountryCode())) {
					if (!c.matchesPhoneNumber(e164)) {
						countryCode = c.getRootCountryCode();
					} 
					break;
				}
			}
			// For a region the phone number library does not know, getCountryCodeForRegion returns
			// 0, so cc becomes "0".
			cc = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode));
		}
		
		return new String[] { countryCode, cc };
	}

	/**
	 * Maps a country such as "CA" to its root "US". Codes not in Country come back unchanged, so
	 * "US" maps to itself.
	 */
	public static String getRootCountryCode(String countryCode) {
		Country country = RateTableManager.Country.findByCountryCode(countryCode);		
		if (country != null) {
			countryCode = country.getRootCountryCode();
		}
		return countryCode;
	}
	
	/**
	 * Returns {rate, connectionFee, referenceValue} for the best-matching destination. With no
	 * match it returns {-1, 0, 1}, which calculateCharge turns into a charge of 0.
	 */
	public static float[] getRateValues(String e164, ChargingRateType type) {
		List<DBShatelChargingRateInfo> rateInfos = findMatchingRateInfos(e164, null, type);
		float rate = -1;
		float connectionFee = 0;
		float referenceValue = 1;
		
		if (rateInfos != null && rateInfos.size() > 0) {
			DBShatelChargingRateInfo info = rateInfos.get(0);
			String defaultRateUnit = null;
			switch (type) {
		    	case OFFNET_CALL:
		    		defaultRateUnit = "min";
		    		break;
		    	case SMS:
		    		defaultRateUnit = "sms";
		    		break;		    		
		    }
		
			String rateUnit = info.getRateUnit();
			
			if (TextUtils.isEmpty(rateUnit)) {
				rateUnit = defaultRateUnit;
			}
		
			connectionFee = info.getConnectionFee();
			rate = info.getRate();
				
			// An empty unit defaults to "min" for calls, so a per-minute call rate is charged per
			// started 60 units of duration. SMS and any other unit use 1.
			if (type == ChargingRateType.OFFNET_CALL && "min".equalsIgnoreCase(rateUnit)) {
				referenceValue = 60;
			}								
		} 	
		
		return new float[] { rate, connectionFee, referenceValue };
	}
	
	/**
	 * Missing trailing entries take the defaults rate 0, fee 0 and reference 1. A null array gives
	 * a charge of 0.
	 */
	public static float calculateChargeFromArray(float[] values, long duration) {
		float rate = 0; 
		float connectionFee = 0;
		float referenceValue = 1;
		
		if (values != null) {
			rate = values.length >= 1 ? values[0] : 0;
			connectionFee = values.length >= 2 ? values[1] : 0;
			referenceValue = values.length >= 3 ? values[2] : 1;
		}
	
		return RateTableManager.calculateCharge(rate, connectionFee, referenceValue, duration);
	}
	
	/**
	 * Charges the connection fee plus the rate for each started referenceValue of duration. For
	 * example, rate 0.05, fee 0.1, reference 60 and duration 61 give ceil(61/60) = 2 units, so the
	 * charge is 0.1 + 0.05 * 2 = 0.2. A rate or duration of zero or less gives 0, with no fee.
	 */
	public static float calculateCharge(float rate, float connectionFee, float referenceValue, long duration) {
		float charge = 0;
		
		if (rate > 0 && duration > 0) {
			if (referenceValue > 0) {
				long usage = (int) Math.ceil(duration / referenceValue);
				charge += connectionFee;
				charge += rate * usage;
			} else {
				charge += connectionFee;
				charge += rate * duration;
			}		
		}
		return charge;
	}
	
	/**
	 * True when there is no rate table row, or when the etags or origin held in
	 * ElvavoDatabase.RateTable differ from that row.
	 */
	public static boolean needsRateTableUpdate() {
		boolean updateRequired = true;
		
		DBRateTable table = queryRateTable();
		if (table == null) return true;
		
		String storedChargingRateEtag = ElvavoDatabase.RateTable.getChargingRateEtag();
		String storedExchangeRateEtag = ElvavoDatabase.RateTable.getExchangeRateEtag();
		String storedOriginCountryCode = ElvavoDatabase.RateTable.getOriginCountryCode();
				
		updateRequired = !(TextUtils.equals(storedChargingRateEtag, table.getChargingRateEtag()) &&
				TextUtils.equals(storedExchangeRateEtag, table.getExchangeRateEtag()) &&
				TextUtils.equals(storedOriginCountryCode, table.getOriginCountryCode()));			
		
		return updateRequired;
	}
	
	/**
	 * False when no row exists. A null origin is compared as the empty string.
	 */
	private static boolean isSameCountryVersion(String originCountryCode) {
		originCountryCode = originCountryCode == null ? "" : originCountryCode;
		
		DBRateTable table = queryRateTable();
		
		return (table != null && originCountryCode.equals(table.getOriginCountryCode()));
	}
	
	/**
	 * A version that was never stored does not equal codeVersion and so counts as a change.
	 */
	private static boolean isSameCodeVersion() {
		String savedCodeVersion = ElvavoDatabase.RateTable.shatelCodeVersion.getString();
		return codeVersion.equals(savedCodeVersion);
	}	
	
	public static boolean isUpdating() {
		return updating;
	}

	/**
	 * Looks at the first detail row by name of the OFFNET_CALL table, or of the SMS table if the
	 * first table has no rows. It reports whether that row's home area and origin area differ.
	 * Missing rows or an empty area give false.
	 */
	public static boolean hasDifferentCurrencies() {
		boolean differentCurrencies = false;
		
		RateTableManager.refreshRateCache(false);
		
		DBShatelChargingRateInfo info = null;
		
		for (ChargingRateType type: ChargingRateType.values()) {
			String serverId = null;
			if (type == ChargingRateType.OFFNET_CALL) {				
				if (RateTableManager.offnetCallRate != null) {
					serverId = offnetCallRate.getServerId();
				}
			} else if (type == ChargingRateType.SMS ) {
				if (RateTableManager.smsRate != null) {
					serverId = smsRate.getServerId();
				}
			}
			
			if (serverId != null) {
				ManagedObjectContext moContext = new ManagedObjectContext();
				List<DBShatelChargingRateInfo> list = moContext.query(ElvavoTable.ShatelChargingRateInfo, "serverId=? ", new String[]{serverId}, "name ASC");
				if ( list.size() > 0) {
					info = list.get(0);
					break;
				}
			}
		}
		
		if (info != null && !TextUtils.isEmpty(info.getHomeArea()) && !TextUtils.isEmpty(info.getOriginArea())) {
			differentCurrencies = !info.getHomeArea().equals(info.getOriginArea());
		}
			
		return differentCurrencies;
	}
	
	/**
	 * Returns {homeArea, originArea} of the same row hasDifferentCurrencies inspects, or {"x",
	 * "x"} when there is none. Either entry can be null if the row lacks it.
	 */
	public static String[] getCurrencyPair() {
		String[] pair = { "x", "x" };
		
		RateTableManager.refreshRateCache(false);
		
		DBShatelChargingRateInfo info = null;
		
		for (ChargingRateType type: ChargingRateType.values()) {
			String serverId = null;
			if (type == ChargingRateType.OFFNET_CALL) {				
				if (RateTableManager.offnetCallRate != null) {
					serverId = offnetCallRate.getServerId();
				}
			} else if (type == ChargingRateType.SMS ) {
				if (RateTableManager.smsRate != null) {
					serverId = smsRate.getServerId();
				}
			}
			
			if (serverId != null) {
				ManagedObjectContext moContext = new ManagedObjectContext();
				List<DBShatelChargingRateInfo> list = moContext.query(ElvavoTable.ShatelChargingRateInfo, "serverId=? ", new String[]{serverId}, "name ASC");
				if ( list.size() > 0) {
					info = list.get(0);
					break;
				}
			}
		}
		
		if (info != null) {
			pair[0] = info.getHomeArea();
			pair[1] = info.getOriginArea();
		}
		
		return pair;
	}
	
	/**
	 * Null when no rate table row exists.
	 */
	public static String getChargingRateEtag() {
		String e = null;
		
		DBRateTable table = queryRateTable();
		
		if (table != null) {
			e = table.getChargingRateEtag();
		}
		
		return e;
	}
	
	public static String getExchangeRateEtag() {
		String e = null;
		
		DBRateTable table = queryRateTable();
		
		if (table != null) {
			e = table.getExchangeRateEtag();
		}
		
		return e;
	}
	
	/**
	 * Also used as the fallback currency country by the update task and by formatChargingRateInfo.
	 */
	public static String getOriginCountryCode() {
		String e = null;
		
		DBRateTable table = queryRateTable();
		
		if (table != null) {
			e = table.getOriginCountryCode();
		}
		
		return e;
	}
	
	/**
	 * Formats an amount with a currency marker chosen by ISO 4217 numeric code; codes not listed
	 * keep the US markers set first. When cents display is allowed and the currency has a cent
	 * format, amounts strictly between 0 and 1 are shown in the minor unit. For example, 0.05 with
	 * code 840 and two fixed digits gives "US 5.00 ¢", while 1.5 gives "US$ 1.50".
	 */
	public static String formatRate(float rate, int currencyNumericCode, boolean displayDynamicDigits, int precision) {
		precision = precision < 0 ? 0 : precision;
		
		String currencySymbol = "US";
		String dollarFormat = "%s$ %s";
		String centFormat = "%s %s \u00A2";
		
		String format = "0";
		
		// Precision 2 builds "0.00" for fixed digits or "0.##" for dynamic ones, which drops
		// trailing zeros, so 5 prints as "5" rather than "5.00". A negative precision is treated
		// as 0 and gives whole numbers.
		if (precision > 0) {
			format += ".";
			for (int i = 0; i < precision; i++) {
				format += displayDynamicDigits ? "#" : "0";
			}
		}
		
		DecimalFormat myFormatter = new DecimalFormat(format);
		myFormatter.setRoundingMode(RoundingMode.HALF_EVEN);						
		
		switch (currencyNumericCode) {
			case 840 : //US
				currencySymbol = "US";
				dollarFormat = "%s$ %s";
				centFormat = "%s %s \u00A2";
				break;
			case 124 : //CAD
				currencySymbol = "CA";
				dollarFormat = "%s$ %s";
				centFormat = "%s %s \u00A2";
				break;
			case 978 : //EUR
				currencySymbol = "EUR";
				dollarFormat = "%s \u20ac %s";
				centFormat = "%s %s \u00A2";
				break;
			case 784 : //AED
				currencySymbol = "AED";
				dollarFormat = "%s \u062f.\u0625 %s";
				centFormat = "%s %s \u0641\u0644\u0633";
				break;
			case 156 : //CNY
				currencySymbol = "CNY";
				dollarFormat = "%s \u00A5 %s";
				centFormat = "%s %s \u89D2";
				break;
			case 826 : //GBP (Great Britain)
				currencySymbol = "GBP";
				dollarFormat = "%s \u00A3 %s";
				centFormat = "%s %s \u00A2 p";
				break;
			case 364 : //IRR 
				currencySymbol = "IRR";
				dollarFormat = "%s \ufdfc %s";
				// A null cent format makes every amount in this currency use the major-unit
				// format.
				centFormat = null;
				break;
			case 682 : //SAR
				currencySymbol = "SAR";
				dollarFormat = "%s \ufdfc %s";
				centFormat = null;
				break;
			case 458 : //MYR
				currencySymbol = "MYR";
				dollarFormat = "%s RM %s";
				centFormat = "%s %s sen";
				break;
			case 949 : //TRY
				currencySymbol = "TRY";
				dollarFormat = "%s \u20ba %s";
				centFormat = "%s %s Kr";
				break;			
			case 344 : //HKD
				currencySymbol = "HK";
				dollarFormat = "%s$ %s";
				centFormat = "%s %s \u00A2";
				break;
		}
		
		String rateString = null;
		
		// Going through the float's decimal text keeps 0.1f as 0.1 instead of its wider binary
		// value, so rounding works on the digits the float prints.
		double value = Double.parseDouble(Float.toString(rate));
		
		if (ElvavoDatabase.AppConfig.allowCentsCurrencyFormat.getBooleanOrDefault(true) && 
				!TextUtils.isEmpty(centFormat) && 
				value > 0d && value < 1d) {
			value *= 100;
			rateString = String.format(centFormat, currencySymbol, myFormatter.format(value));
		} else {
			rateString = String.format(dollarFormat, currencySymbol, myFormatter.format(value));
		}
		
		return rateString;
	}
	
	/**
	 * A configured currency code string takes precedence and is converted to its numeric code.
	 * Otherwise, the numeric code stored with the user's credit is used.
	 */
	public static int getUserCreditCurrency(Context context) {
		int numericCode;
		String sIso4217 = context.getString(R.string.conf_rate_table_user_credit_currency);
		if (!TextUtils.isEmpty(sIso4217)) {
			numericCode = ISO4217Currency.getNumericCode(sIso4217);			
		} else {
			numericCode = ElvavoDatabase.UserCredit.currencyCode.getInt();
		}
		return numericCode;
	}
	
	/**
	 * Credit amounts use fixed digits and the configured precision, which is two when unset.
	 */
	public static String[] formatCreditAmounts(Context context, float amount) {
		int numericCode = RateTableManager.getUserCreditCurrency(context);
		int precision = ElvavoDatabase.AppConfig.currencyPrecision.getIntOrDefault(2);
		boolean displayDynamicDigits = false;								
		return RateTableManager.formatRateWithExchange(amount, numericCode, displayDynamicDigits, precision);
		
	}
	
	/**
	 * The first display is in the given currency, followed by one display per exchange entry whose
	 * from-currency equals it. With no exchange header row, only the first display is returned.
	 */
	public static String[] formatRateWithExchange(float rate, int currencyNumericCode, boolean displayDynamicDigits, int precision) {
		RateTableManager.refreshRateCache(false);
		
		List<DBShatelExchangeRateInfo> rateInfos = null;
		if (RateTableManager.exchangeRate != null) {
			rateInfos = RateTableManager.queryExchangeRateInfos(exchangeRate.getServerId(), currencyNumericCode);
		}
		
		return buildRateDisplays(rate, currencyNumericCode, rateInfos, displayDynamicDigits, precision);
	}
	
	/**
	 * Negative rates are shown as 0. Each exchange entry multiplies the rate by its factor and
	 * uses its own stored format, with the same below-one cents switch that formatRate applies.
	 */
	public static String[] buildRateDisplays(float rate, int currencyNumericCode, List<DBShatelExchangeRateInfo> exchangeRatesInfo, boolean displayDynamicDigits, int precision) { 	
		List<String> items = new ArrayList<String>();
		
		if (rate < 0) {
			rate = 0;
		}
		
		items.add(formatRate(rate, currencyNumericCode, displayDynamicDigits, precision));
		
		if (exchangeRatesInfo != null) {
			boolean displayInCents = ElvavoDatabase.AppConfig.allowCentsCurrencyFormat.getBooleanOrDefault(true); 
			for (DBShatelExchangeRateInfo exchangeRateInfo: exchangeRatesInfo) {
				float exchangeRate = exchangeRateInfo.getRate();
				float convertedRate = rate * exchangeRate;
				String displayFormat = null;
				
				if (displayInCents && 
						!TextUtils.isEmpty(exchangeRateInfo.getDisplayFormatInCent()) &&
						convertedRate > 0 && convertedRate < 1) {
					convertedRate *= 100;
					displayFormat = exchangeRateInfo.getDisplayFormatInCent();
				} else if(!TextUtils.isEmpty(exchangeRateInfo.getDisplayFormatInDollar())) {
					displayFormat = exchangeRateInfo.getDisplayFormatInDollar();
				}
				
				String formattedRate = null;
				
				try {
					if (!TextUtils.isEmpty(displayFormat)) {
						// The stored format receives one float argument. A format that does not
						// fit it throws, and the display falls back to formatRate below.
						formattedRate = String.format(displayFormat, convertedRate);
					}
				} catch (Exception e) {
					formattedRate = null;
				}
				
				// The fallback recomputes the product because convertedRate may already have been
				// scaled by 100 for cents. formatRate then applies its own cents switch for the
				// target currency.
				if (formattedRate == null) {
					formattedRate = formatRate(rate * exchangeRateInfo.getRate(), exchangeRateInfo.getToCurrency(), displayDynamicDigits, precision);
				}
				
				if (!TextUtils.isEmpty(formattedRate)) {
					items.add(formattedRate);
				}
			}
		}
		
		String [] strings = new String[items.size()];
		
		strings = items.toArray(strings);
		
		return strings;
	}
	
	public static String[] getRateDisplays(Context context, String e164, ChargingRateType rateType) {
		return getRateDisplaysFor(context, e164, null, rateType);
	}

	/**
	 * With no matching row, the result is an empty array, never null.
	 */
	public static String[] getRateDisplaysFor(Context context, String e164, String countryCode, ChargingRateType rateType) {
		List<DBShatelChargingRateInfo> rateInfos = findMatchingRateInfos(e164, countryCode, rateType);
		String [] strings = null;
		
		if (rateInfos != null && rateInfos.size() > 0) {
			DBShatelChargingRateInfo info = rateInfos.get(0);
			strings = formatChargingRateInfo(context, info, rateType);
		} else {
			strings = formatChargingRateInfo(context, null, rateType);
		}
						
		return strings;
	
	}
	
	/**
	 * Builds the rate displays for one row with the unit appended, for example "US 5 ¢/min" for a
	 * rate of 0.05 in US dollars with cents display allowed. The base currency is chosen the same
	 * way as the update task's from-currency. A null row gives an empty array.
	 */
	private static String[] formatChargingRateInfo(Context context, DBShatelChargingRateInfo info, ChargingRateType ratesType) {
		String defaultRateUnit = null;
		String [] strings = null;
		
		switch (ratesType) {
	    	case OFFNET_CALL:
	    		defaultRateUnit = "min";
	    		break;
	    	case SMS:
	    		defaultRateUnit = "sms";
	    		break;		    		
	    }
			
		if (info != null) {
			String rateUnit = defaultRateUnit;
			
			if (!TextUtils.isEmpty(info.getRateUnit())) {
				rateUnit = info.getRateUnit();
			}															
			
			String baseCurrencyCountryCode = 
					context.getString(R.string.conf_rate_table_from_currency_country_code);
			
			if (TextUtils.isEmpty(baseCurrencyCountryCode)) {
				baseCurrencyCountryCode = RateTableManager.getOriginCountryCode();
				if (TextUtils.isEmpty(baseCurrencyCountryCode)) {
					baseCurrencyCountryCode = "US";
				}
			}
			
			int numericCode = ISO4217Currency.getNumericCodeForCountry(baseCurrencyCountryCode);
			
			// Dynamic digits with precision 4 keep up to four decimals without padding, so 0.0125
			// shown in cents prints as 1.25 and 0.05 prints as 5.
			boolean displayDynamicDigits = true;
			int precision = 4;
			strings = formatRateWithExchange(info.getRate(),
					numericCode, 
					displayDynamicDigits, 
					precision);
											
			if (strings != null) {
				for (int i = 0; i < strings.length; i++) {
					if (!TextUtils.isEmpty(strings[i])) {
						// Only non-empty entries get the unit appended.
						strings[i] = String.format("%s/%s", strings[i], rateUnit);
					}
				}
			} 		
		}
		
		if (strings == null) {
			strings = new String[]{};
		}
		
		return strings;
	}
	
	/**
	 * Does nothing unless a user is signed in. Otherwise it queues a task that decides for itself
	 * whether an update is due.
	 */
	public static void updateRateTable(Context context, IElvavoConnect connect) {
		String jid = ElvavoDatabase.User.getCurrentUser();
		if (TextUtils.isEmpty(jid)) return;
		
		synchronized (RateTableManager.class) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
		}
		
		executor.submit(new UpdateRateTableTask(context, connect));						
	}
	
	/**
	 * Without force, only missing rows are loaded, so a header row stays as loaded until the
	 * forced reload after the next committed update.
	 */
	private synchronized static void refreshRateCache(boolean force) {	
		if (force || RateTableManager.offnetCallRate == null) {
			RateTableManager.offnetCallRate = queryChargingRate(ChargingRateType.OFFNET_CALL);
		}
		
		if (force || RateTableManager.smsRate == null) {
			RateTableManager.smsRate = queryChargingRate(ChargingRateType.SMS);		
		}		
					
		if (force || RateTableManager.exchangeRate == null) {
			RateTableManager.exchangeRate = queryExchangeRate();
		}
	}
	
	/**
	 * Returns the first row whose tableType equals the constant's name, or null.
	 */
	private static DBShatelChargingRate queryChargingRate(ChargingRateType ratesType) {
		DBShatelChargingRate rate = null;
		if (ratesType != null) {
			ManagedObjectContext moContext = new ManagedObjectContext();
			List<DBShatelChargingRate> list = moContext.query(ElvavoTable.ShatelChargingRate, "tableType=?", new String[] { ratesType.name()});
			if (list.size() > 0) {
				rate = list.get(0);				
			}
		}
		return rate;
	}
	
	/**
	 * Removes every exchange header row and its detail rows through the given context.
	 */
	private static void deleteExchangeRates(ManagedObjectContext moContext) {
		if (moContext != null) {			
			List<DBShatelExchangeRate> list = moContext.queryPage(ElvavoTable.ShatelExchangeRate, null, -1, -1);
			if (list.size() > 0) {				
				for (DBShatelExchangeRate e: list) {
					deleteExchangeRateInfos(moContext, e.getServerId());
					moContext.deleteById(ElvavoTable.ShatelExchangeRate, e.getId());
				}
			}
		}		
	}
	
	/**
	 * Returns the first exchange header row, or null. handleRatesResponse stores at most one such
	 * row.
	 */
	private static DBShatelExchangeRate queryExchangeRate() {
		DBShatelExchangeRate rate = null;
		ManagedObjectContext context = new ManagedObjectContext();
		
		List<DBShatelExchangeRate> list = context.queryPage(ElvavoTable.ShatelExchangeRate, null, -1, -1);
		if (list.size() > 0) {
			rate = list.get(0);				
		}
		
		return rate;
	}
	
	/**
	 * A null server id removes every charging detail row of all tables.
	 */
	private static void deleteChargingRateInfos(ManagedObjectContext moContext, String serverId) {
		if (moContext != null) {			
			List<DBShatelChargingRateInfo> list;
			
			if (serverId == null) {
				list = moContext.queryPage(ElvavoTable.ShatelChargingRateInfo, null, -1, -1);
			} else {
				list = moContext.query(ElvavoTable.ShatelChargingRateInfo, "serverId=?", new String[] { serverId});
			}
			
			if (list.size() > 0) {				
				for (DBShatelChargingRateInfo c: list) {
					moContext.deleteById(ElvavoTable.ShatelChargingRateInfo, c.getId());
				}
			}
		}		
	}
	
	/**
	 * Uses a LIKE match on the stored comma-separated prefixes, so "*" finds rows whose prefix
	 * list contains a star anywhere. An empty prefix returns all rows of the table.
	 */
	private static List<DBShatelChargingRateInfo> queryRateInfosByPrefix(String serverId, String destinationPrefix) {		
		List<DBShatelChargingRateInfo> rateInfos = null;
		
		if (!TextUtils.isEmpty(serverId)) {
			if (!TextUtils.isEmpty(destinationPrefix)) {
				ManagedObjectContext moContext = new ManagedObjectContext();
				String expression = "serverId=? AND destinationPrefixs like ?";
				String[] args = new String[]{serverId, "%" + destinationPrefix + "%"};
				String sortKey = "name ASC";
				rateInfos = moContext.query(ElvavoTable.ShatelChargingRateInfo, expression, args, sortKey);
			} else {
				rateInfos = queryRateInfosByServerId(serverId);
			}										
		}
		
		return rateInfos;
	}

	private static List<DBShatelChargingRateInfo> queryRateInfosByServerId(String serverId) {
		List<DBShatelChargingRateInfo> rateInfos = null;
		
		if (!TextUtils.isEmpty(serverId)) {			
			ManagedObjectContext moContext = new ManagedObjectContext();
			rateInfos = moContext.query(ElvavoTable.ShatelChargingRateInfo, 
					"serverId=?",
					new String[]{serverId}, 
					"destinationCountryCode ASC, name ASC");																
		}
		
		return rateInfos;
	}
	
	/**
	 * Country codes are compared in upper case. An empty code returns all rows of the table,
	 * sorted by country and then by name.
	 */
	private static List<DBShatelChargingRateInfo> queryRateInfosByCountry(String serverId, String destinationCountryCode) {
		List<DBShatelChargingRateInfo> rateInfos = null;
		
		if (!TextUtils.isEmpty(serverId)) {
			if (!TextUtils.isEmpty(destinationCountryCode)) {
				destinationCountryCode = destinationCountryCode.toUpperCase();
				ManagedObjectContext moContext = new ManagedObjectContext();
				String expression = "serverId=? AND destinationCountryCode=?";				
				rateInfos = moContext.query(ElvavoTable.ShatelChargingRateInfo, 
						expression, 
						new String[]{serverId, destinationCountryCode}, 
						"name ASC");						
			} else {
				rateInfos = queryRateInfosByServerId(serverId);
			}				
		}
		
		return rateInfos;
	}
	
	/**
	 * Resolves the destination country and a "+"-prefixed number, then loads that country's
	 * unblocked rows that have prefixes. It returns the rows whose prefix matches the start of the
	 * number, longest match first. Numbers containing "*" are matched only against rows whose
	 * prefixes contain "*". The result is never null; it is empty when nothing matches or the type
	 * has no header row.
	 */
	private static List<DBShatelChargingRateInfo> findMatchingRateInfos(String e164, String countryCode, ChargingRateType rateType) {
		List<DBShatelChargingRateInfo> rateInfos = new ArrayList<DBShatelChargingRateInfo>();
		List<Integer> matches = new ArrayList<Integer>();
		
		if (rateType != null) {			
			RateTableManager.refreshRateCache(false);
			
			String defaultCountryCode = countryCode;
			
			if (TextUtils.isEmpty(e164)) {
				if (TextUtils.isEmpty(defaultCountryCode)) {
					defaultCountryCode = ElvavoDatabase.User.getIsoCountryCode();
				}
				// With no number, the lookup uses the country's calling code alone, so "US" looks
				// up "+1".
				e164 = "+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultCountryCode));
			} else {				
				if (!TextUtils.isEmpty(countryCode)) {
					defaultCountryCode = countryCode;
				}
				
				Phonenumber.PhoneNumber number = ElvavoPhoneUtil.parsePhoneNumber(e164);
				
				// The parsed region fills in the country only when the caller gave none.
				if (number != null && !e164.contains("*")) {
					if (TextUtils.isEmpty(defaultCountryCode)) {
						defaultCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
					}
				}
				
				String countryPrefix = null;
				
				// resolveCountryFromNumber reads the calling code from the leading digits when
				// nothing else gave a country. resolveCountryCodes then applies the area-code
				// countries, so "+19055551234" with the country "US" becomes "CA".
				if (e164.startsWith("+") && !e164.contains("*")) {
					if (TextUtils.isEmpty(defaultCountryCode)) {
						String[] cs = RateTableManager.resolveCountryFromNumber(e164);
						if (cs != null && !TextUtils.isEmpty(cs[0])) {
							defaultCountryCode = cs[0];
							countryPrefix = cs[1];
						}
					} 							
					
					String[] tuple = RateTableManager.resolveCountryCodes(e164, defaultCountryCode);
					if (!TextUtils.isEmpty(tuple[0]) && !tuple[0].equals(defaultCountryCode)) {
						defaultCountryCode = tuple[0];
						countryPrefix = tuple[1];
					}
				}
				
				// The user's own country is the last resort, used only when the caller passed no
				// country and the number has no "*".
				if (TextUtils.isEmpty(defaultCountryCode)) {
					if (TextUtils.isEmpty(countryCode) && !e164.contains("*")) {
						defaultCountryCode = ElvavoDatabase.User.getIsoCountryCode();
					}					
				}
				
				if (TextUtils.isEmpty(countryPrefix)) {
					if (!TextUtils.isEmpty(defaultCountryCode))
						countryPrefix = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultCountryCode));
					else
						countryPrefix = "";
				}
				
				// A number without "+" is treated as national and prefixed with the country's
				// calling code; for example, the unparsed text "2125551234" with country "US"
				// becomes "+12125551234".
				if (!e164.startsWith("+")) {
					if (number != null) {
						e164 = "+" + countryPrefix + String.valueOf(number.getNationalNumber());
					} else {
						e164 = "+" + countryPrefix + e164;
					}
				}															
			}
			
			String serverId = null;
			
			if (rateType == ChargingRateType.OFFNET_CALL) {
				if (RateTableManager.offnetCallRate != null) {
					serverId = offnetCallRate.getServerId();
				}
			} else if (rateType == ChargingRateType.SMS) {
				if (RateTableManager.smsRate != null) {
					serverId = smsRate.getServerId();
				}
			}
			
			if (!TextUtils.isEmpty(serverId)) {
				List<DBShatelChargingRateInfo> list = null;
				
				if (e164.contains("*")) {
					list = queryRateInfosByPrefix(serverId, "*");
				} else {
					if (!TextUtils.isEmpty(defaultCountryCode)) {
						// fall back to the root country until some rates are found
						while (true) {
							list = queryRateInfosByCountry(serverId, defaultCountryCode);
							
							if (list != null && list.size() > 0) break;
							
							// Falls back one step at a time: "CA" with no rows retries as "US",
							// and "US" is its own root, which ends the loop.
							String t = getRootCountryCode(defaultCountryCode);
							if (!TextUtils.isEmpty(t) && !t.equals(defaultCountryCode)) {
								defaultCountryCode = t;
							} else break;
						}
					}
				}
				
				if (list != null && list.size() > 0) {
					Iterator<DBShatelChargingRateInfo> iterator = list.iterator();
					while (iterator.hasNext()) {
						DBShatelChargingRateInfo info = iterator.next();
						String destinationPrefixes = info.getDestinationPrefixs();
						// Blocked rows and rows without prefixes never match, so they are never
						// returned.
						if (info.isBlocked() || TextUtils.isEmpty(destinationPrefixes)) continue;
							
						Pattern pattern = buildDestinationPattern(info);						
						
						if (pattern != null) {
							Matcher matcher = pattern.matcher(e164);
								
							if (matcher.find()) {
								// The match length includes the "+". On "+19055551234", prefix
								// "1905" gives 5 and prefix "1" gives 2, so the area-code row
								// ranks first.
								int match = matcher.end() - matcher.start();
								
								if (rateInfos.size() == 0) {
									rateInfos.add(info); // add first
									matches.add(match);
								} else {
									// keep the longest matches first
									int index = -1;
									for (int i = 0; i < matches.size(); i++) {
										int current = matches.get(i);
										if (match > current) {
											index = i;
											break;
										}
									}
									
									// A new match goes before the first strictly shorter one, so
									// rows with equal lengths keep the name order of the query.
									if (index != -1) {
										rateInfos.add(index, info);
										matches.add(index, match);										
									} else {
										rateInfos.add(info);
										matches.add(match);						
									}
								}
							}
						}
					}									
				} 
			} 
		}
		
		return rateInfos;
	}
			
	/**
	 * A null server id removes every exchange detail row.
	 */
	private static void deleteExchangeRateInfos(ManagedObjectContext moContext, String serverId) {
		if (moContext != null) {			
			List<DBShatelExchangeRateInfo> list;
			
			if (serverId == null) {
				list = moContext.queryPage(ElvavoTable.ShatelExchangeRateInfo, null, -1, -1);
			} else {
				list = moContext.query(ElvavoTable.ShatelExchangeRateInfo, "serverId=?", new String[] { serverId});
			}
			
			if (list.size() > 0) {				
				for (DBShatelExchangeRateInfo e: list) {
					moContext.deleteById(ElvavoTable.ShatelExchangeRateInfo, e.getId());
				}
			}
		}			
	}		
	
	/**
	 * Returns only the entries converting from the given numeric currency code, or null when there
	 * is no server id.
	 */
	private static List<DBShatelExchangeRateInfo> queryExchangeRateInfos(String serverId, int currency) {
		List<DBShatelExchangeRateInfo> rateInfos = null;
		
		if (!TextUtils.isEmpty(serverId)) {			
			ManagedObjectContext moContext = new ManagedObjectContext();
			rateInfos = moContext.query(ElvavoTable.ShatelExchangeRateInfo, 
					"serverId=? AND fromCurrency=?",
					new String[]{serverId, String.valueOf(currency)});																
		}
		
		return rateInfos;
	}
	
	/**
	 * Each call uses a fresh context and reads the single stored rate table row, or null.
	 */
	private static DBRateTable queryRateTable() {
		ManagedObjectContext context = new ManagedObjectContext();
		return ManagedObjectFactory.RateTable.getRateTable(context);
	}
	
	/**
	 * Wraps a non-empty display as approximate, so "US$ 1.50" becomes "(~US$ 1.50)". Empty or null
	 * input is returned unchanged.
	 */
	public static String formatApproximate(String s) {
		if (!TextUtils.isEmpty(s)) {
			return String.format("(~%s)", s);
		}
		return s;
	}
	
	/**
	 * Returns {regionCode, callingCode} read from the leading digits of a number, or nulls when
	 * none fits. Numbers with "*" are resolved instead through the best OFFNET_CALL row, with an
	 * empty calling code. That path cannot loop back here, because findMatchingRateInfos calls
	 * this method only for numbers without "*".
	 */
	public static String[] resolveCountryFromNumber(String e164) {
		String countryCode = null;
		String arg = null;
		
		if (!TextUtils.isEmpty(e164)) {
			if (!e164.contains("*")) {
				String checkSequence = e164;
								
				if (e164.startsWith("+")) {
					checkSequence = e164.substring(1);
				}
				
				// At most four digits are tried, longest first. For "+442071234567", the sequences
				// "4420" and "442" give the unknown region "ZZ", and "44" gives "GB" with calling
				// code "44".
				int upperBound = checkSequence.length() < 4 ? checkSequence.length() : 4;								
				
				checkSequence = checkSequence.substring(0, upperBound);
				
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				
				// try the longest calling code first, then shorten it digit by digit
				while (!TextUtils.isEmpty(checkSequence)) {
					try {
						// Non-digit text throws here and is handled like an unknown code, by
						// dropping its last character.
						int cc = Integer.parseInt(checkSequence);
						String region = phoneNumberUtil.getRegionCodeForCountryCode(cc);						
					
						if (region != null && !region.equalsIgnoreCase("ZZ")) {
							countryCode = region;
							break;
						}			
					} catch (Exception e) {
						
					}					
					checkSequence = checkSequence.substring(0, checkSequence.length() - 1);
				}
				arg = countryCode != null ? checkSequence : null;				
			} else {
				List<DBShatelChargingRateInfo> list = findMatchingRateInfos(e164, null, ChargingRateType.OFFNET_CALL);
				if (list != null && list.size() > 0) {
					countryCode = list.get(0).getDestinationCountryCode();
					arg = "";
				}
			}
		}
		
		return new String[]{countryCode, arg};
	}
	
	/**
	 * Turns the stored prefixes into an anchored pattern: "+1,1905" becomes "\A(\+)(1|1905)", with
	 * "+" signs removed and "*" escaped. A pattern that fails to compile is logged and null is
	 * returned, so that row is skipped.
	 */
	private static Pattern buildDestinationPattern(DBShatelChargingRateInfo info) {
		Pattern pattern = null;
		if (info != null) {
			String destinationPrefix = info.getDestinationPrefixs();
			String regex = "\\A(\\+)(" + destinationPrefix.replaceAll(",", "|").replaceAll("\\+", "").replaceAll("\\*", "\\\\\\*") + ")";
			try {
				pattern = Pattern.compile(regex);
			} catch (Exception e) {
				Log.warn(logTag, e.toString(), e);
			}
		}
		return pattern;
	}
	
	/**
	 * A trailing "Z" is dropped and "T" becomes a space, so ISO text with a T separator fits the
	 * pattern. Text with a trailing "Z" is parsed as UTC, other text in the default time zone,
	 * and -1 is returned on any failure.
	 */
	private static long parseDate(String s, String fmt) {
		Date d = null;
		if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(fmt)) {
			try {				
				boolean utc = false;
				if (s.endsWith("Z")) {
					s = s.substring(0, s.length() - 1);					
					utc = true;
				}
				s = s.replace("T", " ");
				
				SimpleDateFormat format = new SimpleDateFormat(fmt, Locale.US);
				if (utc) {
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				d = format.parse(s);
			} catch (Exception e) {
				Log.error(logTag, "Fail read date from " + s, e);
			}
		}
		return d != null ? d.getTime() : -1;
	}
	
	/**
	 * Parses via BigDecimal so text like "0.025" is read exactly before it is narrowed to float.
	 * Empty or invalid text returns the given default.
	 */
	private static float parseFloat(String s, float f) {
		if (!TextUtils.isEmpty(s)) {
			try {				
				f = new BigDecimal(s).floatValue();				
			} catch (Exception e) {
				Log.error(logTag, "Fail read Float from " + s, e);
			}
		}
		return f;
	}
	
	/**
	 * Joins in iteration order, so ["1", "1905"] gives "1,1905". A null or empty collection gives
	 * "".
	 */
	private static String joinWithComma(Collection<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			boolean hasItem = false;
			for (String l: list) {
				if (hasItem) {
					sb.append(",");
				} else {
					hasItem = true;
				}
				sb.append(l);
			}
		}
		return sb.toString();
	}						
	
	/**
	 * One row of a country's rate list as shown to the user: its name and ready-made display
	 * strings, plus the row's amounts and blocked flag copied at construction.
	 */
	public static class RateInfoItem {
		private String name;
		private String[] displays;
		private ChargingRateType type;
		private String serverId;
		private float rate = 0;
		private float connectionFee = 0;
		private boolean disabled = false;
		
		public RateInfoItem(String name, String[] displays, ChargingRateType type, DBShatelChargingRateInfo info) {
			this.name = name;
			this.displays = displays;
			this.type = type;
			if (info != null) {
				this.rate = info.getRate();
				this.connectionFee = info.getConnectionFee();
				this.disabled = info.isBlocked();
				// serverId holds the row's destination country code, not the table's server id.
				this.serverId = info.getDestinationCountryCode();
			}
		}
		
		public String getName() {
			return name;
		}
		
		public String[] getDisplays() {
			return displays;
		}
		
	}
	
	/**
	 * Called on the thread that delivers the server response, after a committed update and the
	 * cache rebuild.
	 */
	public static interface RateListener {
		void onRateUpdated();
	}
}

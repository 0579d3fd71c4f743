/*
 * Groups the app's saved settings into static nested classes, one per area, such as system, user
 * profile, credit, user, chat, rate table and SMS. Each field is an ElvavoSettingStore bound to a
 * fixed key, and most methods are typed getters and setters over those stores. Some methods
 * combine stores: carrier settings are saved and rebuilt as a set of six, provisioning writes
 * attributes, the provision JSON and the allocation JSON and then copies a country attribute into
 * the rate table, and allocation lookups parse the stored JSON and sort it with MAIN first.
 * Password, token and device secret are read and written through the shared encrypt and decrypt
 * helpers.
 */
package com.elvavo.database;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.type.DeviceProfile;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ElvavoDatabase {

	private static final String TAG = ElvavoDatabase.class.getSimpleName();
	
	/**
	 * Private and empty, so the class is only a namespace for its static nested classes and
	 * helpers.
	 */
	private ElvavoDatabase() {
		
	}
	
	/**
	 * Package-private. It logs and then clears DBSetting.cache; no setting store in this class is
	 * touched directly.
	 */
	static void clearCache() {
		Log.info(TAG, "clear cache");
		DBSetting.cache.clear();
	}

    /**
     * Returns null in two cases: when nothing is stored under the key, which is logged with the
     * key, or when ElvavoSimpleCrypto.decrypt returns null. Otherwise it returns the decrypted
     * text. Callers get no way to tell the two null cases apart.
     */
    private static String getDecryptedValue(ElvavoSettingStore store) {
        String value = null;

        String entryValue = store.getString();
        if (entryValue != null) {
            String decriptedString = ElvavoSimpleCrypto.decrypt(entryValue);
            // A failed decrypt leaves value at null instead of passing on the raw stored string.
            if (decriptedString != null) {
                value = decriptedString;
            }
        } else {
            Log.error(TAG, "Entry value is null! key: " + store.getKey());
        }

        return value;
    }

    /**
     * A null value is written as null, so passing null clears the entry; only non-null text goes
     * through ElvavoSimpleCrypto.encrypt.
     */
    private static void setEncryptedValue(ElvavoSettingStore store, String value) {
        String encriptedString = null;

        if (value != null) {
            encriptedString = ElvavoSimpleCrypto.encrypt(value);
        }

        store.setString(encriptedString);
    }
	
	/**
	 * Device-wide and carrier-wide settings: push tokens, VoIP switches, SDK carrier credentials,
	 * provisioning and the server allocation lists.
	 */
	public static class System {
		
		public static final ElvavoSettingStore freshStartup = new ElvavoSettingStore("com.elvavo.system.fresh.startup");
        public static final ElvavoSettingStore newSignup = new ElvavoSettingStore("com.elvavo.system.new_signup");
        public static final ElvavoSettingStore gcmPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.gcm");
        public static final ElvavoSettingStore jpushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.jpush");
        public static final ElvavoSettingStore mqttPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.mqtt");
        public static final ElvavoSettingStore xiaomiPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.xiaomi");
        public static final ElvavoSettingStore huaweiPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.huawei");
        public static final ElvavoSettingStore fcmPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.fcm");
        // Seconds between the GTalk/MCS heartbeats ElvavoService asks for while a GCM token is set.
        public static final ElvavoSettingStore gcmHeartbeatInterval = new ElvavoSettingStore("com.elvavo.attributes.push.gcm.heartbeat.interval");
        public static final ElvavoSettingStore voipIceDisabled = new ElvavoSettingStore("com.elvavo.service.voip.ice.disabled");
        public static final ElvavoSettingStore voipPacketLossThreshold = new ElvavoSettingStore("com.elvavo.service.voip.packetlossthreshold");
        public static final ElvavoSettingStore voipDefaultSettings = new ElvavoSettingStore("com.elvavo.voip.settings.default");
        public static final ElvavoSettingStore voipIceSettings = new ElvavoSettingStore("com.elvavo.voip.settings.ice");
        public static final ElvavoSettingStore virtualNumberPrefix = new ElvavoSettingStore("com.elvavo.service.voip.virtual.prefix");
        public static final ElvavoSettingStore enabledCallSrtp = new ElvavoSettingStore("com.elvavo.service.voip.srtp.enabled");
        /**
         * Private, so other code reads it only through isVoipMssEnabled.
         */
        private static final ElvavoSettingStore voipMssEnabled = new ElvavoSettingStore("com.elvavo.service.voip.mss.enabled");
        public static final ElvavoSettingStore enabledMssBackdoor = new ElvavoSettingStore("com.elvavo.backdoor.enable.mss");
        public static final ElvavoSettingStore voipAudioProcessingFeatures = new ElvavoSettingStore("com.elvavo.service.voip.audio.processing.features");
        public static final ElvavoSettingStore externalPageUrl = new ElvavoSettingStore("com.elvavo.social.external.page.url");
        public static final ElvavoSettingStore elvavoMeTutorialVideoUrl = new ElvavoSettingStore("com.elvavo.elvavome.tutorial.video.url");
        public static final ElvavoSettingStore elvavoMeVideoUrl = new ElvavoSettingStore("com.elvavo.elvavome.video.url");
        public static final ElvavoSettingStore companyName = new ElvavoSettingStore("com.elvavo.company.name");

        public static boolean isVoipMssEnabled() {
            return voipMssEnabled.getBoolean();
        }

		public static final ElvavoSettingStore carrierAlias = new ElvavoSettingStore("com.elvavo.sdk.carrieralias");
		public static final ElvavoSettingStore carrier = new ElvavoSettingStore("com.elvavo.sdk.carrier");
		public static final ElvavoSettingStore developerKey = new ElvavoSettingStore("com.elvavo.sdk.developer.key");
		public static final ElvavoSettingStore applicationKey = new ElvavoSettingStore("com.elvavo.sdk.application.key");
		public static final ElvavoSettingStore applicationIdentifier = new ElvavoSettingStore("com.elvavo.sdk.application.identifier");
		public static final ElvavoSettingStore applicationSecret = new ElvavoSettingStore("com.elvavo.sdk.application.secret");
		public static final ElvavoSettingStore developerSecret = new ElvavoSettingStore("com.elvavo.sdk.developer.secret");
		
		/**
		 * Holds the allocation list as JSON, written by saveAllocations when debugEnabled is
		 * false; allocationDebugJson below holds the debug list.
		 */
		private static final ElvavoSettingStore allocationJson = new ElvavoSettingStore("com.elvavo.allocation");
		private static final ElvavoSettingStore allocationDebugJson = new ElvavoSettingStore("com.elvavo.allocation.debug");
		/**
		 * Holds the whole provision object as JSON, written in applyProvisionalInformation and
		 * read back by getProvision.
		 */
		private static final ElvavoSettingStore provisionJson = new ElvavoSettingStore("com.elvavo.provision");
		public static final ElvavoSettingStore debugAllocationEnabled = new ElvavoSettingStore("com.elvavo.backdoor.enable.debug-allocation");

		/**
		 * Writes six of the carrier fields, one store per getter; developerSecret is not written
		 * here.
		 */
		public static void saveCarrierSettings(M800CarrierSettings settings) {
			carrierAlias.setString(settings.getCarrierAlias());
			carrier.setString(settings.getCarrierId());
			developerKey.setString(settings.getDeveloperKey());
			applicationKey.setString(settings.getApplicationKey());
			applicationIdentifier.setString(settings.getApplicationIdentifier());
			applicationSecret.setString(settings.getApplicationSecret());
		}

		/**
		 * Returns a settings object only when all six stores hold a value; if any one is null the
		 * result is null, so a partly saved set is never rebuilt.
		 */
		public static M800CarrierSettings loadCarrierSettings() {
			final String carrierAlias = System.carrierAlias.getString();
			final String carrier = System.carrier.getString();
			final String developerKey = System.developerKey.getString();
			final String applicationKey = System.applicationKey.getString();
			final String appId = System.applicationIdentifier.getString();
			final String appSecret = System.applicationSecret.getString();
			
			if (carrierAlias != null && carrier != null && developerKey != null
					&& applicationKey != null && appId != null && appSecret != null) {
				// The constructor takes the app identifier before the application key, which is
				// not the order of the local variables above; keep this order if the arguments are
				// changed.
				return new M800CarrierSettings(carrierAlias, carrier,
						developerKey, appId, applicationKey, appSecret);
			}
			else {
				return null;
			}
		}
		
		/**
		 * Order matters here. Attribute settings are saved first, then the provision JSON, then
		 * the allocations into the non-debug store, whose change count is returned. The push
		 * lookup afterwards reads through findAllocationByPriority, which picks the debug or
		 * normal store from isDebugAllocationEnabled, so with debug allocation on it does not see
		 * the list just saved.
		 */
		public static int applyProvisionalInformation(MUMSApplicationProvisionalInformation pInfo) {
			saveSettings(pInfo.getAttributeMap());

			try {
				// A failure to serialise the provision is only logged; the allocations are still
				// saved and counted.
				provisionJson.setString(ElvavoJson.objectMapperWithNonNull().writeValueAsString(pInfo));
			} catch (JsonProcessingException ex) {
				Log.warn(TAG, "Failed to save provision", ex);
			}
			
			int changes = saveAllocations(pInfo.getAllocations(), false);
			
			MUMSInstanceAllocation pushAllocation = findAllocationByPriority(MUMSInstanceAllocation.Type.SBC_PUSH, MUMSInstanceAllocation.Priority.MAIN);
			
			if (pushAllocation != null) {
				for (MUMSAttribute attribute : pushAllocation.getAttributes()) {
					// Only the first attribute with this name is used; its value becomes the
					// origin country code read by RateTable.getOriginCountryCode.
					if (TextUtils.equals(attribute.getName(),"com.elvavo.resource.country")) {
						RateTable.originCountryCode.setString(attribute.getValue());
						break;
					}
				}
			}
			
			return changes;
		}
		
		/**
		 * Stores the allocations and returns how many of them are new or changed
		 * compared with the previously stored ones.
		 */
		public static int saveAllocations(Collection<MUMSInstanceAllocation> allocations, boolean debugEnabled) {
			
			// Null or empty input writes nothing and reports 0 changes, so an empty server reply
			// keeps the old list.
			if(allocations == null || allocations.isEmpty())
				return 0;
			
			// The old list must be loaded before the new JSON overwrites the same store, or the
			// comparison below would compare the list with itself.
			Collection<MUMSInstanceAllocation> oldAllocations = loadAllocations(debugEnabled);
			
			try {
				
				ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
				String json = mapper.writeValueAsString(allocations);
				
				if (debugEnabled)
					allocationDebugJson.setString(json);
				else
					allocationJson.setString(json);
				
			} catch (JsonProcessingException ex) {
				Log.warn(TAG, "Failed to save allocation", ex);
				// When serialising fails nothing is stored and 0 is returned, the same result as
				// "no changes".
				return 0;
			}
			
			// With no readable old list every new entry counts as a change, including any null
			// entries, for example 3 allocations give 3.
			if(oldAllocations == null)
				return allocations.size();
			
			int changes = 0;
			for (MUMSInstanceAllocation allocation : allocations) {

				// Null entries are skipped in the comparison and counted neither as new nor as
				// changed.
				if (allocation == null)
					continue;
				
				boolean match = false;
				for(MUMSInstanceAllocation oldAllocation : oldAllocations) {
					
					// An old entry is the counterpart of a new one only when both type and
					// priority are equal; host, port and protocol are checked only after that.
					if(!TextUtils.equals(oldAllocation.getType(), allocation.getType()) || 
					   oldAllocation.getPriority() != allocation.getPriority()) {
						continue;
					}
						
					match = true;
					
					// Example: old SBC_PUSH/MAIN at host a, new SBC_PUSH/MAIN at host b plus a new
					// type/priority pair not present before gives one change here and one
					// unmatched below, so 2.
					if(!TextUtils.equals(oldAllocation.getHost(), allocation.getHost()) || 
					   !TextUtils.equals(oldAllocation.getPort(), allocation.getPort()) ||
					   !TextUtils.equals(oldAllocation.getProtocol(), allocation.getProtocol())) {
						changes++;
					}
					
					// Stops at the first old entry with the same type and priority; any later old
					// entries with that pair are not checked.
					break;
				}
				
				// No old entry had this type and priority, so the allocation is new and counts
				// once.
				if(!match){
					changes++;
				}
			}
			
			return changes;
		}
		
		/**
		 * The provisional information last applied; without one, one with no attributes.
		 */
		public static MUMSApplicationProvisionalInformation getProvision() {
			// Never returns null: a missing or unreadable JSON gives an empty object, and a null
			// attribute list is replaced with an empty one.
			MUMSApplicationProvisionalInformation provision = null;
			String json = provisionJson.getString();
			if (json != null) {
				try {
					provision = ElvavoJson.objectMapperWithNonNull().readValue(json, MUMSApplicationProvisionalInformation.class);
				} catch (IOException ex) {
					// A parse failure is only logged; control falls through to the empty fallback
					// below.
					Log.warn(TAG, "Failed to load provision", ex);
				}
			}
			if (provision == null) {
				provision = new MUMSApplicationProvisionalInformation();
			}
			if (provision.getAttributes() == null) {
				provision.setAttributes(new ArrayList<MUMSAttribute>());
			}
			return provision;
		}

		public static void setDebugAllocationEnabled(boolean enabled) {
			debugAllocationEnabled.setBoolean(enabled);
		}
		
		public static boolean isDebugAllocationEnabled() {
			return debugAllocationEnabled.getBoolean();
		}
		
		/**
		 * Reads the debug or normal JSON depending on the argument and returns null when it cannot
		 * be read, so callers must handle null.
		 */
		public static Collection<MUMSInstanceAllocation> loadAllocations(boolean debugAllocation) {
			
			ObjectMapper objectMapper = ElvavoJson.objectMapperWithNonNull();
			
			try {
				// Builds a Collection of MUMSInstanceAllocation type so Jackson creates typed
				// elements instead of generic maps.
				CollectionType type = objectMapper.getTypeFactory().constructCollectionType(
		                Collection.class, MUMSInstanceAllocation.class);
				
				return objectMapper.readValue(
						debugAllocation ? allocationDebugJson.getString() : allocationJson.getString(), 
								type);
			} catch (IOException ex) {
				Log.warn(TAG, "Failed to get saved allocation", ex);
			} catch (NullPointerException e) {
				// A NullPointerException from this block is logged as "cannot find saved
				// allocation" and turned into a null result.
				Log.error(TAG, "Cannot find saved allocation");
			}
			
			return null;
		}
		
		/**
		 * All keys are set in one ManagedObjectContext and saved once at the end, so the whole map
		 * is applied in a single save. The map must not be null, since entrySet is called on it.
		 */
		public static void saveSettings(Map<String, String> map) {
		
			ManagedObjectContext moc = new ManagedObjectContext();
			
			for(Map.Entry<String, String> entry : map.entrySet()) {
				ManagedObjectFactory.Setting.findSetting(entry.getKey(), moc).setValue(entry.getValue());
			}
			
			moc.save(true);
		}

		/**
		 * Returns the first allocation of the type with an equal priority, or null. The list comes
		 * from getAllocations, so it is already sorted with MAIN first.
		 */
		public static MUMSInstanceAllocation findAllocationByPriority(MUMSInstanceAllocation.Type type, MUMSInstanceAllocation.Priority priority) {
		    for (MUMSInstanceAllocation allocation : getAllocations(type)) {
		        if (allocation.getPriority() == priority)
		            return allocation;
		    }
		    return null;
		}

        /**
         * Returns an empty list instead of null when nothing can be loaded. Otherwise it keeps
         * only entries whose type string equals type.getName() and sorts them, so a MAIN entry
         * comes first.
         */
        public static List<MUMSInstanceAllocation> getAllocations(MUMSInstanceAllocation.Type type) {
            Collection<MUMSInstanceAllocation> allocations = loadAllocations(isDebugAllocationEnabled());
            if (allocations == null)
                return Collections.emptyList();

            List<MUMSInstanceAllocation> allocationList = new ArrayList<>();
            for (MUMSInstanceAllocation allocation : allocations) {
                if (TextUtils.equals(type.getName(), allocation.getType()))
                    allocationList.add(allocation);
            }
            // Collections.sort is stable and the comparator returns 0 for two non-MAIN priorities,
            // so those entries keep their stored order; for example stored [B1, MAIN, B2] becomes
            // [MAIN, B1, B2].
            Collections.sort(allocationList, new AllocationComparator());
            return allocationList;
        }

        private static class AllocationComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByPriority((MUMSInstanceAllocation) o1, (MUMSInstanceAllocation) o2);
            }

            /**
             * Only MAIN ranks differently: equal priorities give 0, MAIN sorts before any other
             * priority, and any two different non-MAIN priorities compare as equal.
             */
            public int compareByPriority(MUMSInstanceAllocation allocation1, MUMSInstanceAllocation allocation2) {
                MUMSInstanceAllocation.Priority priority1 = allocation1.getPriority();
                MUMSInstanceAllocation.Priority priority2 = allocation2.getPriority();

                if (priority1 == priority2) return 0;
                if (priority1 == MUMSInstanceAllocation.Priority.MAIN) return -1;
                if (priority2 == MUMSInstanceAllocation.Priority.MAIN) return 1;

                return 0;
            }
        }

        public static DeviceProfile getDeviceProfile() {
            return null;
        }
	}
	
	/**
	 * The signed-in user's own profile fields, each in a separate store, plus a flag for whether
	 * the profile has been synced.
	 */
	public static class UserProfile {
        public static final ElvavoSettingStore profileImage = new ElvavoSettingStore("com.elvavo.user.profile.image");
        public static final ElvavoSettingStore profileImageThumbUrl = new ElvavoSettingStore("com.elvavo.user.profile.image.thumb.url");
        public static final ElvavoSettingStore profileCover = new ElvavoSettingStore("com.elvavo.user.profile.cover");
        public static final ElvavoSettingStore profileVideo = new ElvavoSettingStore("com.elvavo.user.profile.video");
        public static final ElvavoSettingStore userStatus = new ElvavoSettingStore("com.elvavo.user.status");
        public static final ElvavoSettingStore profileName = new ElvavoSettingStore("com.elvavo.user.profile.name");
        public static final ElvavoSettingStore profileSex = new ElvavoSettingStore("com.elvavo.user.profile.sex");

        /**
         * Platform, version and the synced flag are private; they are read and written only
         * through getProfile, saveProfile and the synced accessors.
         */
        private static final ElvavoSettingStore profilePlatform = new ElvavoSettingStore("com.elvavo.user.profile.platform");
        private static final ElvavoSettingStore profileVersion = new ElvavoSettingStore("com.elvavo.user.profile.version");
        private static final ElvavoSettingStore profileSynced = new ElvavoSettingStore("com.elvavo.user.profile.synced");

        public static final ElvavoSettingStore profileVideoThumbUrl = new ElvavoSettingStore("com.elvavo.user.profile.video.thumb.url");

        public static final ElvavoSettingStore profileBirthday = new ElvavoSettingStore("com.elvavo.user.profile.birthday");
        public static final ElvavoSettingStore profileEmail = new ElvavoSettingStore("com.elvavo.user.profile.email");

        /**
         * Builds a new profile object from the stores on each call. Text fields are copied as
         * stored, even when null.
         */
        public static com.elvavo.type.UserProfile getProfile() {
            com.elvavo.type.UserProfile profile = new com.elvavo.type.UserProfile();
            profile.setName(profileName.getString());
            profile.setSex(profileSex.getString());
            profile.setBirthday(profileBirthday.getString());
            profile.setPlatform(profilePlatform.getString());
            profile.setApplicationVersion(profileVersion.getString());
            profile.setEmail(profileEmail.getString());
            profile.setStatus(userStatus.getString());

            String profileImage = UserProfile.profileImage.getString();
            if (profileImage != null && profileImage.contains("/")) {
                profile.setImageUrl(profileImage);
                profile.setImageThumbnailUrl(profileImageThumbUrl.getString());
            }

            String videoUrl = profileVideo.getString();
            // Same slash rule for the video; its thumbnail is copied only together with a video
            // URL.
            if (videoUrl != null && videoUrl.contains("/")) {
                profile.setVideoUrl(videoUrl);
                profile.setVideoThumbUrl(profileVideoThumbUrl.getString());
            }

            String coverUrl = profileCover.getString();
            // The cover has no thumbnail store, so only the URL itself is copied.
            if (coverUrl != null && coverUrl.contains("/")) {
                profile.setCoverUrl(coverUrl);
            }

            return profile;
        }

        /**
         * A partial update: name, sex, birthday, platform, version and email are written only when
         * non-null, so null keeps the stored value. Image, cover, video and status are always
         * written, so a null there clears the stored value.
         */
        static void saveProfile(com.elvavo.type.UserProfile profile) {
            if (profile.getName() != null)
                profileName.setString(profile.getName());

            if (profile.getSex() != null)
                profileSex.setString(profile.getSex());

            if (profile.getBirthday() != null)
                profileBirthday.setString(profile.getBirthday());

            if (profile.getPlatform() != null)
                profilePlatform.setString(profile.getPlatform());

            if (profile.getApplicationVersion() != null)
                profileVersion.setString(profile.getApplicationVersion());

            if (profile.getEmail() != null)
                profileEmail.setString(profile.getEmail());

			String imagePath = profile.getImageUrl();
			// A null image clears both the image and its thumbnail, so a thumbnail is never left
			// behind without its image.
			if (imagePath == null) {
                profileImage.setString(null);
                profileImageThumbUrl.setString(null);
            } else {
                profileImage.setString(imagePath);
                profileImageThumbUrl.setString(profile.getImageThumbnailUrl());
            }

			String coverPath = profile.getCoverUrl();
			// The cover is written as given, so a null cover clears it.
			profileCover.setString(coverPath);
			String videoThumbURL = profile.getVideoUrl();
			// Despite its name, videoThumbURL holds the video URL; a null value clears both the
			// video and its thumbnail.
			if (videoThumbURL == null){
                profileVideo.setString(null);
                profileVideoThumbUrl.setString(null);
            } else {
                profileVideo.setString(videoThumbURL);
                profileVideoThumbUrl.setString(profile.getVideoThumbUrl());
            }
			userStatus.setString(profile.getStatus());
		}

		public static void setUserStatus(String status) {
            userStatus.setString(status);
        }

        public static void setProfileSynced(boolean synced) {
            profileSynced.setBoolean(synced);
        }

        public static boolean isProfileSynced() {
            return profileSynced.getBooleanOrDefault(false);
        }
	}

	/**
	 * Credit state saved as numbers. getCreditInformation and saveCreditInformation move the same
	 * five fields in each direction.
	 */
	public static class UserCredit {
		public static final ElvavoSettingStore balance = new ElvavoSettingStore("com.elvavo.user.credit.balance");
		public static final ElvavoSettingStore accountState = new ElvavoSettingStore("com.elvavo.user.credit.account.state");
		public static final ElvavoSettingStore currencyCode = new ElvavoSettingStore("com.elvavo.user.credit.currency.code");
		public static final ElvavoSettingStore expiration = new ElvavoSettingStore("com.elvavo.user.credit.expiration");
		/**
		 * Private; it is read through isBalanceStateActive and getCreditInformation and written
		 * only in saveCreditInformation.
		 */
		private static final ElvavoSettingStore balanceState = new ElvavoSettingStore("com.elvavo.user.credit.balance.state");

		public static boolean isBalanceStateActive() {
			// Active means the stored integer is exactly 1; any other number means inactive.
			return 1 == balanceState.getInt();
		}

		public static boolean isAccountActive() {
			return 1 == accountState.getInt();
		}

		/**
		 * Builds a new credit object on each call from the five stores; no server request is made
		 * here.
		 */
		public static MUMSCreditInformation getCreditInformation() {

			MUMSCreditInformation credit = new MUMSCreditInformation();

			credit.setAccountStatus(accountState.getInt());
			credit.setCreditStatus(balanceState.getInt());
			credit.setCurrentBalance(balance.getDouble());
			credit.setCurrencyCode(currencyCode.getInt());
			credit.setCreditExpirationTimestamp(expiration.getLong());

			return credit;
		}

		/**
		 * Writes all five fields on every call, so each of them is overwritten, not just the
		 * changed ones.
		 */
		public static void saveCreditInformation(MUMSCreditInformation creditInfo) {
			accountState.setInt(creditInfo.getAccountStatus());
			balanceState.setInt(creditInfo.getCreditStatus());
			balance.setDouble(creditInfo.getCurrentBalance());
			currencyCode.setInt(creditInfo.getCurrencyCode());
			expiration.setLong(creditInfo.getCreditExpirationTimestamp());
		}
	}

	/**
	 * The signed-in account: identity, credentials, phone details and sync flags. The credential
	 * stores are private and read only through the getters below.
	 */
	public static class User {
		private static final ElvavoSettingStore currentUser = new ElvavoSettingStore("com.elvavo.user.current.user");
		private static final ElvavoSettingStore password = new ElvavoSettingStore("com.elvavo.user.current.user.password");
		/**
		 * Holds the token only in encrypted form; read it through getToken and write it through
		 * setToken.
		 */
		private static final ElvavoSettingStore token = new ElvavoSettingStore("com.elvavo.user.current.user.token");
		private static final ElvavoSettingStore signedIn = new ElvavoSettingStore("com.elvavo.user.current.user.is.signed.in");
		private static final ElvavoSettingStore pin = new ElvavoSettingStore("com.elvavo.user.pin");
		private static final ElvavoSettingStore phoneNumber = new ElvavoSettingStore("com.elvavo.user.current.user.phoneNumber");
		private static final ElvavoSettingStore isoCountryCode = new ElvavoSettingStore("com.elvavo.user.iso.country.code");
		/**
		 * Filled by setPhoneNumber with the country calling code parsed from the number; it has no
		 * setter of its own.
		 */
		private static final ElvavoSettingStore callCode = new ElvavoSettingStore("com.elvavo.user.current.user.phoneNumber.callCode");
		private static final ElvavoSettingStore preferencesSynced = new ElvavoSettingStore("com.elvavo.user.preferences.synced");
		public static final ElvavoSettingStore blockedSynced = new ElvavoSettingStore("com.elvavo.user.blocked.synced");

		public static final ElvavoSettingStore resetPushSettings = new ElvavoSettingStore("com.elvavo.user.reset.push.settings");
		public static final ElvavoSettingStore resetShowElvavoMeSettings = new ElvavoSettingStore("com.elvavo.user.reset.show_elvavo_me.settings");

		public static String getCurrentUser() {
			return currentUser.getString();
		}

		/**
		 * The user name part of the current user (the phone number for a phone sign-up).
		 */
		public static String getCurrentUserName() {
			return ElvavoStringUtils.extractPhoneNumber(getCurrentUser());
		}

		/**
		 * The additional identities stored for the current user; empty when no user is signed in.
		 */
		public static List<DBAdditionalIdentity> getAdditionalIdentities() {
			// Without a current user no query runs and a new empty list is returned.
			String user = getCurrentUser();
			if (TextUtils.isEmpty(user)) {
				return new ArrayList<>();
			}
			// Queries the AdditionalIdentity table for rows whose jid equals the current user
			// string.
			return new ManagedObjectContext().query(ElvavoTable.AdditionalIdentity, "jid=?", new String[] {user});
		}

		public static void setCurrentUser(String account) {
			currentUser.setString(account);
		}

		public static String getFormattedUser() {
			return ElvavoStringUtils.formatUser(getCurrentUser());
		}

		/**
		 * Decrypts on every call; returns null when no password is stored or decryption fails.
		 */
		public static String getPassword() {
			String value = getDecryptedValue(password);
			return value;
		}

		/**
		 * Stores the password encrypted; null clears it.
		 */
		public static void setPassword(String value) {
			setEncryptedValue(password, value);
		}

		public static String getToken() {
			String value = getDecryptedValue(token);
			return value;
		}

		/**
		 * Empty or null tokens are refused and logged, so the previous token stays stored; a token
		 * can't be cleared through this method.
		 */
		public static void setToken(String value) {
			if (!TextUtils.isEmpty(value)) {
				setEncryptedValue(token, value);
			} else {
				Log.error(TAG, "SSO token is empty, don't save it to DB!");
			}
		}

		/**
		 * Returns the boxed Boolean that the store gives back.
		 */
		public static Boolean isSignedIn() {
			return signedIn.getBoolean();
		}

		public static void setSignedIn(boolean value) {
			signedIn.setBoolean(value);
		}

		public static String getPin() {
			return pin.getString();
		}

		public static String getPhoneNumber() {
			return phoneNumber.getString();
		}

		/**
		 * The number is always stored, but the call code is updated only when the number is
		 * non-empty and parses.
		 */
		public static void setPhoneNumber(String number) {
			phoneNumber.setString(number);

			if (!TextUtils.isEmpty(number)) {
				try {
					// With a null default region, libphonenumber parses only numbers in
					// international form with a leading plus, such as +85291234567, which gives
					// country code 852. A number without the plus fails to parse, which is logged,
					// and the old call code stays stored.
					final Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, null);
					callCode.setInt(phoneNumber.getCountryCode());
				} catch (NumberParseException e) {
					Log.error(TAG, "Failed to parse region code");
				}
			}
		}

		public static void setIsoCountryCode(String countryIso) {
			isoCountryCode.setString(countryIso);
		}

		public static String getIsoCountryCode() {
			return isoCountryCode.getString();
		}

		/**
		 * Reads the stored call code as text, though setPhoneNumber writes it as an int.
		 */
		public static String getCallCode() {
			return callCode.getString();
		}

		/**
		 * The verified flag of the primary identity; false without one.
		 */
		public static boolean isVerifiedAccount() {
			DBUserIdentity identity = ManagedObjectFactory.UserIdentity.findPrimaryUserIdentity();
			return identity != null && identity.isVerified();
		}

		public static void setPreferencesSynced(boolean synced) {
			preferencesSynced.setBoolean(synced);
		}

		/**
		 * Defaults to false when nothing is stored, so preferences count as unsynced until set.
		 */
		public static boolean isPreferencesSynced() {
			return preferencesSynced.getBooleanOrDefault(false);
		}
	}
	
	/**
	 * Holds only the store for the user's availability flag.
	 */
	public static class UserPresence {
		public static final ElvavoSettingStore userAvailable = new ElvavoSettingStore("com.elvavo.presence.userAvailable");
	}

	/**
	 * Stores for chat summary sync times, the group size limit and group membership sync progress.
	 */
	public static class Chat {
		public static final ElvavoSettingStore summarySyncLatestTime = new ElvavoSettingStore("com.elvavo.chat.summary.sync.time.latest");
		public static final ElvavoSettingStore summarySyncEarliestTime = new ElvavoSettingStore("com.elvavo.chat.summary.sync.time.earliest");
		public static final ElvavoSettingStore maxGroupParticipants = new ElvavoSettingStore("com.elvavo.im.group.participant.max");

		public static final ElvavoSettingStore membershipSyncLastGroupId = new ElvavoSettingStore("com.elvavo.user.membership.sync.lastGroupId");
		public static final ElvavoSettingStore membershipSynced = new ElvavoSettingStore("com.elvavo.user.membership.synced");
		public static final ElvavoSettingStore membershipSyncTime = new ElvavoSettingStore("com.elvavo.user.membership.sync_time");
	}

	/**
	 * Facebook link data for the user, four stores in all.
	 */
	public static class Social {
		public static final ElvavoSettingStore facebookId = new ElvavoSettingStore("com.elvavo.user.social.facebook.id");
		public static final ElvavoSettingStore facebookDisplayName =  new ElvavoSettingStore("com.elvavo.user.soical.facebook.displayname");
		public static final ElvavoSettingStore facebookToken = new ElvavoSettingStore("com.elvavo.user.social.facebook.token");
		public static final ElvavoSettingStore facebookSyncTime = new ElvavoSettingStore("com.elvavo.user.social.facebook.synctime");


		/**
		 * Clears all four stores by writing null to each.
		 */
		public static void clearFacebookData() {
			facebookId.setString(null);
			facebookDisplayName.setString(null);
			facebookToken.setString(null);
			facebookSyncTime.setString(null);
		}
	}
	
	/**
	 * The survey on/off flag, read only through isEnabled, and survey URLs for IM, calls, SMS and
	 * logs.
	 */
	public static class Survey {
		private static final ElvavoSettingStore enabled = new ElvavoSettingStore("com.elvavo.survey.enabled");
		public static final ElvavoSettingStore userSurveyUrlForIM = new ElvavoSettingStore("com.elvavo.survey.url.im");
		public static final ElvavoSettingStore userSurveyUrlForCallOnnet = new ElvavoSettingStore("com.elvavo.survey.url.call.onnet");
		public static final ElvavoSettingStore userSurveyUrlForCallOffnet = new ElvavoSettingStore("com.elvavo.survey.url.call.offnet");
		public static final ElvavoSettingStore userSurveyUrlForSMS = new ElvavoSettingStore("com.elvavo.survey.url.sms");
		public static final ElvavoSettingStore userSurveyUrlForLog = new ElvavoSettingStore("com.elvavo.survey.url.log");

		public static boolean isEnabled() {
			return enabled.getBoolean();
		}
	}

	/**
	 * Its keys use a "Service:" prefix, not the dotted form used by the other classes.
	 */
	public static class Contact {
		
		public static final ElvavoSettingStore rosterVersion = new ElvavoSettingStore("Service:RosterVersion");
		public static final ElvavoSettingStore lastUpdateTime = new ElvavoSettingStore("Service:ContactLastUpdateTime");
		
	}
	
	public static class Store {
		
		/**
		 * Values kept in debugPurchaseFlag to pick where a test purchase flow fails; Normal means
		 * no failure is forced.
		 */
		public enum PurchaseFlowDebugFlag {
			Normal,
			FailOnCheckOut,
			FailOnClaim,
			FailOnConsumeOnGooglePlay
		}

		public static final ElvavoSettingStore getMyApplyingSynced = new ElvavoSettingStore("com.elvavo.store.getmyapplying.synced");
		public static final ElvavoSettingStore debugPurchaseFlag = new ElvavoSettingStore("com.elvavo.store.debug.purchase.flag");
	}
	
	/**
	 * App-level settings for the carrier and currency formatting. The country list version store
	 * is package-private.
	 */
	public static class AppConfig {
		public static final ElvavoSettingStore userCarrier = new ElvavoSettingStore("com.elvavo.user.carrier");
		public static final ElvavoSettingStore allowCentsCurrencyFormat = new ElvavoSettingStore("com.elvavo.app.config.allowCentsCurrencyFormat");
		public static final ElvavoSettingStore currencyPrecision = new ElvavoSettingStore("com.elvavo.app.config.currencyPrecision");
		
		static final ElvavoSettingStore countryListVersion = new ElvavoSettingStore("com.elvavo.system.country_list.version");
	}
	
	/**
	 * Capability data with its signature and expiry, plus a device secret stored encrypted.
	 */
	public static class Connection {
		public static final ElvavoSettingStore verityCapabilities = new ElvavoSettingStore("com.elvavo.connect.verity.capabilities");
		public static final ElvavoSettingStore verifyCapabilitySignature = new ElvavoSettingStore("com.elvavo.connect.verify.capsig");
		public static final ElvavoSettingStore verityExpires = new ElvavoSettingStore("com.elvavo.connect.verity.expires");
		
		private static final ElvavoSettingStore deviceSecret = new ElvavoSettingStore("com.elvavo.connect.verify.device.secret");

		/**
		 * Returns null when no secret is stored or decryption fails.
		 */
		public static String getDeviceSecret() {
            return getDecryptedValue(deviceSecret);
		}

		public static void setDeviceSecret(String secret) {
            setEncryptedValue(deviceSecret, secret);
        }
	}
	
	/**
	 * ETags for the charging and exchange rate tables and the origin country code. The outer class
	 * writes that code in applyProvisionalInformation.
	 */
	public static class RateTable {
		private static final ElvavoSettingStore chargingRateEtag = new ElvavoSettingStore("com.elvavo.rate-table.chargingRateEtag");
		private static final ElvavoSettingStore exchangeRateEtag = new ElvavoSettingStore("com.elvavo.rate-table.exchangeRateEtag");

        public static final ElvavoSettingStore shatelCodeVersion = new ElvavoSettingStore("com.elvavo.shatel.codeVersion");

		/**
		 * Private, but Java lets the outer class set it; it is written from the push allocation's
		 * country attribute and here only read.
		 */
		private static final ElvavoSettingStore originCountryCode = new ElvavoSettingStore("com.elvavo.rate-table.originCountryCode");
		
		public static String getChargingRateEtag() {
			return chargingRateEtag.getString();
		}
		
		public static void setChargingRateEtag(String value) {
			chargingRateEtag.setString(value);
		}
		
		public static String getExchangeRateEtag() {
			return exchangeRateEtag.getString();
		}
		
		public static void setExchangeRateEtag(String value) {
			exchangeRateEtag.setString(value);
		}
		
		public static String getOriginCountryCode() {
			return originCountryCode.getString();
		}
		
	}

    /**
     * Characters per SMS segment, split by text encoding, by China or rest of world, and by single
     * or multipart messages. Each has a built-in default used when no value is stored.
     */
    public static class SMSConfig {
        private static final ElvavoSettingStore shortAsciiCnCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.cn.short.ascii.charpermsg");
        private static final ElvavoSettingStore shortUnicodeCnCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.cn.short.unicode.charpermsg");
        private static final ElvavoSettingStore longAsciiCnCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.cn.long.ascii.charpermsg");
        private static final ElvavoSettingStore longUnicodeCnCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.cn.long.unicode.charpermsg");

        private static final ElvavoSettingStore shortAsciiRowCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.row.short.ascii.charpermsg");
        private static final ElvavoSettingStore shortUnicodeRowCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.row.short.unicode.charpermsg");
        private static final ElvavoSettingStore longAsciiRowCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.row.long.ascii.charpermsg");
        private static final ElvavoSettingStore longUnicodeRowCharsPerMsg = new ElvavoSettingStore("com.elvavo.service.sms.row.long.unicode.charpermsg");

        /**
         * A message that fits one single-segment limit counts as 1. A longer one is divided by the
         * smaller multipart limit and rounded up. For example, 200 ASCII characters outside China:
         * 200 is more than 160, so ceil(200 / 152) = 2. A message of exactly 160 gives 1. The
         * message must not be null, since its length is read.
         */
        public static int countSmsSegments(String country, String message) {
            int segments;
            ElvavoStringUtils.StringEncoding encoding = ElvavoStringUtils.detectEncoding(message);
            // Only the country code "CN", in any letter case, selects the China limits; any other
            // value, null included, uses the rest-of-world limits.
            boolean isCn = "CN".equalsIgnoreCase(country);
            int oneSegmentChar = getCharsPerSegment(encoding, isCn, false);
            int multiSegmentChar = getCharsPerSegment(encoding, isCn, true);
            segments = message.length() <= oneSegmentChar ? 1 : (int)Math.ceil((message.length() * 1.0) / multiSegmentChar);
            // Keeps the result at least 1; an empty message already gives 1 through the
            // single-segment branch.
            segments = Math.max(segments, 1);
            return segments;
        }

        /**
         * Returns the stored limit for the encoding, region and message kind, or its default.
         * Defaults are ASCII 160 or 152 and other encodings 70 or 66 outside China, and ASCII 130
         * or 122 and other encodings 65 or 61 in China, each pair being single then multipart.
         */
        public static int getCharsPerSegment(ElvavoStringUtils.StringEncoding encoding, boolean isCNCountry, boolean isMultipart) {
            int charsPerSegment;
            switch (encoding) {
                case ASCII:
                    if (isCNCountry) {
                        charsPerSegment = isMultipart ? longAsciiCnCharsPerMsg.getIntOrDefault(122) : shortAsciiCnCharsPerMsg.getIntOrDefault(130);
                    } else {
                        charsPerSegment = isMultipart ? longAsciiRowCharsPerMsg.getIntOrDefault(152) : shortAsciiRowCharsPerMsg.getIntOrDefault(160);
                    }
                    break;
                // Every encoding other than ASCII uses the Unicode limits.
                default:
                    if (isCNCountry) {
                        charsPerSegment = isMultipart ? longUnicodeCnCharsPerMsg.getIntOrDefault(61) : shortUnicodeCnCharsPerMsg.getIntOrDefault(65);
                    } else {
                        charsPerSegment = isMultipart ? longUnicodeRowCharsPerMsg.getIntOrDefault(66) : shortUnicodeRowCharsPerMsg.getIntOrDefault(70);
                    }
            }
            return charsPerSegment;
        }
    }
}

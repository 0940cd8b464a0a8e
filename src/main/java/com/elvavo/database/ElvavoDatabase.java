/*
 * Persistent application settings grouped into nested static holders, each holding
 * ElvavoSettingStore entries under fixed key strings, with helper logic for the values that need
 * it. Carrier settings are saved and read as a group of six, and the group is returned only when
 * all six are present. Server allocations are stored as JSON in a normal or a debug store,
 * compared with the previous list to count changes, and read back filtered by type with MAIN
 * entries first. The password, token and device secret pass through the encrypt and decrypt
 * helpers, and SMS segment counts come from stored per-region limits with built-in defaults.
 * setProvision writes attributes, then the origin country code, then allocations, and clearCache
 * empties the shared DBSetting cache.
 */
package com.elvavo.database;

import android.support.annotation.NonNull;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is Helper class to store persistent data in application level.
 */
public class ElvavoDatabase {
	/**
	 * Shared tag for every log call in this class and its nested holders.
	 */
	private static final String LOG_TAG = ElvavoDatabase.class.getSimpleName();
	
	/**
	 * Only static members are used, so instances are never created.
	 */
	private ElvavoDatabase() {
	}

	/**
	 * Empties DBSetting.settingCache; package-private, so only code in this package can clear it.
	 */
	static void clearCache() {
		Log.d(LOG_TAG, "clear cache");
		DBSetting.settingCache.clear();
	}

	/**
	 * Reads the raw stored text and decrypts it. A missing entry logs its key and returns null
	 * without calling decrypt. Used by the password, token and device secret getters, whose values
	 * are written through setEncryptedValue, so reading those stores with value() would give the
	 * encrypted form.
	 */
	private static String getDecryptedValue(ElvavoSettingStore store) {
	    String val = store.value();
        String decryptedVal = null;
        if (val != null) {
            decryptedVal = ElvavoSimpleCrypto.decryptNotThrows(val);
        } else {
            Log.e(LOG_TAG, "Entry value is null! key: " + store.key());
        }
        return decryptedVal;
    }
	
	/**
	 * A null value is passed to set unencrypted, so clearing an entry stores null rather than an
	 * encrypted null; any other value is encrypted first.
	 */
	private static void setEncryptedValue(ElvavoSettingStore store, String val) {
        String encryptedVal = val != null ? ElvavoSimpleCrypto.encryptNotThrows(val) : null;
        store.set(encryptedVal);
    }

	public static class System {
		/**
		 * Each key string is where the value lives, so renaming a key here means values saved
		 * under the old key are no longer read.
		 */
		public static final ElvavoSettingStore FreshStartup = new ElvavoSettingStore("com.elvavo.system.fresh.startup");
		public static final ElvavoSettingStore InitialLogin = new ElvavoSettingStore("com.elvavo.system.new_signup");

        // GCM Push Token
		public static final ElvavoSettingStore GCMPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.gcm");

        // JPUSH Push Token
        public static final ElvavoSettingStore JPUSHPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.jpush");

        // MQTT Push Token
        public static final ElvavoSettingStore MQTTPushToken = new ElvavoSettingStore("com.elvavo.attributes.push.token.mqtt");
		
		// Voip Key/Values
		public static final ElvavoSettingStore VoipIceDisabled = new ElvavoSettingStore("com.elvavo.service.voip.ice.disabled");
		public static final ElvavoSettingStore VoipPacketLossThreshold = new ElvavoSettingStore("com.elvavo.service.voip.packetlossthreshold");
		public static final ElvavoSettingStore VoipAudioProcessingFeatures = new ElvavoSettingStore("com.elvavo.voip.settings.default");
        public static final ElvavoSettingStore iceSettings                 = new ElvavoSettingStore("com.elvavo.voip.settings.ice");
        public static final ElvavoSettingStore VIOPPrefix                  = new ElvavoSettingStore("com.elvavo.service.voip.virtual.prefix");

		// Resources allocation Key/Values
		private static final ElvavoSettingStore AllocationStore = new ElvavoSettingStore("com.elvavo.allocation");
		/**
		 * The two private stores hold JSON arrays of allocations and are reached only through
		 * setAllocations and getAllocations; the debug store is written only when forceDebug is
		 * true.
		 */
		private static final ElvavoSettingStore DebugAllocationStore = new ElvavoSettingStore("com.elvavo.allocation.debug");
		/**
		 * This flag chooses which of the two allocation stores getSortedAllocatedResource reads.
		 */
		public static final ElvavoSettingStore EnabledDebugAllocation = new ElvavoSettingStore("com.elvavo.backdoor.enable.debug-allocation");

        public static final ElvavoSettingStore CarrierAlias                = new ElvavoSettingStore("com.elvavo.sdk.carrieralias");
        public static final ElvavoSettingStore Carrier                     = new ElvavoSettingStore("com.elvavo.sdk.carrier");
        public static final ElvavoSettingStore DeverloperKey               = new ElvavoSettingStore("com.elvavo.sdk.developer.key");
        public static final ElvavoSettingStore ApplicationKey              = new ElvavoSettingStore("com.elvavo.sdk.application.key");
        public static final ElvavoSettingStore ApplicationIdentifier       = new ElvavoSettingStore("com.elvavo.sdk.application.identifier");
        public static final ElvavoSettingStore ApplicationSecret           = new ElvavoSettingStore("com.elvavo.sdk.application.secret");

        /**
         * Writes the six fields one by one; getCarrierSettings treats the group as present only
         * when all six are non-null.
         */
        public static void setCarrierSettings(M800CarrierSettings carrierSettings) {
            CarrierAlias.set(carrierSettings.getCarrierAlias());
            Carrier.set(carrierSettings.getCarrierId());
            DeverloperKey.set(carrierSettings.getDeveloperKey());
            ApplicationKey.set(carrierSettings.getApplicationKey());
            ApplicationIdentifier.set(carrierSettings.getApplicationIdentifier());
            ApplicationSecret.set(carrierSettings.getApplicationSecret());
        }

        public static M800CarrierSettings getCarrierSettings() {
            String carrierAlias = CarrierAlias.value();
            String carrier = Carrier.value();
            String developerKey = DeverloperKey.value();
            String applicationKey = ApplicationKey.value();
            String applicationIdentifier = ApplicationIdentifier.value();
            String applicationSecret = ApplicationSecret.value();

            // If any one of the six values is missing, the whole group reads as absent, so partly
            // written settings return null.
            if (carrierAlias == null || carrier == null
                    || developerKey == null || applicationKey == null
                    || applicationIdentifier == null || applicationSecret == null) {
                return null;
            }

            // The constructor takes applicationIdentifier before applicationKey, which differs
            // from the order of the reads above; keep this argument order matching the
            // constructor.
            return new M800CarrierSettings(carrierAlias, carrier, developerKey,
                    applicationIdentifier, applicationKey, applicationSecret);
        }

        /**
         * CarrierAlias is not cleared, but getCarrierSettings still returns null afterwards
         * because Carrier is now null.
         */
        public static void clearCarrierSettings() {
            Carrier.set(null);
            DeverloperKey.set(null);
            ApplicationKey.set(null);
            ApplicationIdentifier.set(null);
            ApplicationSecret.set(null);
        }

		/**
		 * Attributes and the origin country code are written first, then the allocations go to the
		 * normal store; the result is setAllocations' count of new or changed entries.
		 */
		public static int setProvision(@NonNull MUMSApplicationProvisionalInformation response) {
			setProvisionAttributes(response.getAttributeMap());
			RateTable.OriginCountryCodeStore.set(response.getCountryCode());
			return setAllocations(response.getAllocations(), false);
		}

		/**
		 * Returns how many incoming allocations are new or changed. A null or empty input saves
		 * nothing, keeps the stored list and returns 0. Entries are matched by type and priority,
		 * and a match counts only if host, port or protocol differs; stored entries missing from
		 * the new list are not counted. Example: stored [type "sip", MAIN, host "a"], new [type
		 * "sip", MAIN, host "b"] plus one entry of another type gives 1 changed + 1 unmatched = 2.
		 */
		public static int setAllocations(Collection<MUMSInstanceAllocation> allocations, boolean forceDebug) {
			int updatedCount = 0;

			if (allocations != null && !allocations.isEmpty()) {
				// The old list must be read before the store is overwritten below, since the count
				// compares against it.
				Collection<MUMSInstanceAllocation> existingAllocations = getAllocations(forceDebug);

				// Save allocation
				ObjectMapper objMapper = ElvavoJson.objectMapperWithNonNull();

				try {
					// The whole collection replaces the previous stored list; entries are not
					// merged.
					String json = objMapper.writeValueAsString(allocations);

					if (forceDebug) {
						DebugAllocationStore.set(json);
					} else {
						AllocationStore.set(json);
					}
				} catch (JsonProcessingException e) {
					Log.e(LOG_TAG, "Failed to save allocation", e);
					// A serialization failure leaves the store unchanged and returns 0, as
					// updatedCount has not been touched yet.
					return updatedCount;
				}

				// With no readable previous list every incoming item counts, null entries
				// included, so the result equals the collection size.
				if (existingAllocations == null) {
					updatedCount = allocations.size();
				} else {
					// Identify the update (add/edit)
					for (MUMSInstanceAllocation newItem: allocations) {
						// Null entries are skipped in the comparison branch and never counted
						// there.
						if (newItem != null) {
							boolean found = false;

							for (MUMSInstanceAllocation existingItem: existingAllocations) {
								// Consider to be an update if same type and same priority
								if (TextUtils.equals(existingItem.getType(), newItem.getType()) &&
										existingItem.getPriority() == newItem.getPriority()) {
									// Only the first stored entry with the same type and priority
									// is compared; later duplicates are ignored because of the
									// break below.
									found = true;

									// Perform additional checking
									if (!TextUtils.equals(existingItem.getHost(), newItem.getHost()) ||
											!TextUtils.equals(existingItem.getPort(), newItem.getPort()) ||
											!TextUtils.equals(existingItem.getProtocol(), newItem.getProtocol())) {
										updatedCount++;
									}

									break;
								}
							}

							if (!found) {
								updatedCount++;
							}
						}
					}
				}
			}

			return updatedCount;
		}

		/**
		 * Only flips the flag; no allocation data is copied between the two stores.
		 */
		public static void enabledDebugAllocation(boolean enable) {
			EnabledDebugAllocation.set(enable);
		}

		/**
		 * Deserializes the JSON from the chosen store. A read failure and the NullPointerException
		 * branch, logged as no saved allocation, both return null, which setAllocations treats as
		 * a first save and getSortedAllocatedResource as an empty list.
		 */
		public static Collection<MUMSInstanceAllocation> getAllocations(boolean forceDebug) {
			ObjectMapper objMapper = ElvavoJson.objectMapperWithNonNull();

			try {
				// A typed collection makes Jackson build MUMSInstanceAllocation elements instead
				// of generic maps.
				CollectionType javaType = objMapper.getTypeFactory().constructCollectionType(Collection.class, MUMSInstanceAllocation.class);
				String allocations;
				if (forceDebug) {
					allocations = DebugAllocationStore.value();
				} else {
					allocations = AllocationStore.value();
				}
				return objMapper.readValue(allocations, javaType);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to get saved allocation", e);
				return null;
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Cannot find saved allocation");
				return null;
			}
		}

		/**
		 * Every attribute is written into one ManagedObjectContext and saved with a single call
		 * after the loop; an empty map still reaches saveContext, and a null map fails at
		 * entrySet.
		 */
		public static void setProvisionAttributes(@Nonnull Map<String, String> attributes) {
			ManagedObjectContext context = new ManagedObjectContext();

			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				ManagedObjectFactory.Setting.getSetting(entry.getKey(), context).setValue(entry.getValue());
			}

			context.saveContext(true);
		}

		@Nullable
		public static MUMSInstanceAllocation getAllocatedResource(@NonNull MUMSInstanceAllocation.Type type, @NonNull MUMSInstanceAllocation.Priority priority) {
			// Scans the list sorted MAIN-first and returns the first entry whose priority matches,
			// or null when none of this type has that priority.
			List<MUMSInstanceAllocation> allocations = getSortedAllocatedResource(type);
			for (MUMSInstanceAllocation allocatedResource : allocations) {
				if (allocatedResource.getPriority() == priority) {
					return allocatedResource;
				}
			}

			return null;
		}

		@Nonnull
		public static List<MUMSInstanceAllocation> getSortedAllocatedResource(@NonNull MUMSInstanceAllocation.Type type) {
			// Reads the debug store when the debug flag is enabled, otherwise the normal store.
			final Collection<MUMSInstanceAllocation> allocations = getAllocations(isDebugAllocationEnabled());
			final List<MUMSInstanceAllocation> filteredList;

			if (allocations == null) {
				// Collections.emptyList is immutable, so callers cannot add to the result in this
				// case.
				filteredList = Collections.emptyList();
			} else {
				filteredList = new ArrayList<>();

				for (MUMSInstanceAllocation entry : allocations) {
					// The enum's name is compared as text with the type string stored in each
					// entry.
					if (TextUtils.equals(type.getName(), entry.getType())) {
						filteredList.add(entry);
					}
				}

				// Collections.sort is stable, so entries that compare equal keep their stored
				// order.
				Collections.sort(filteredList, new AllocationComparator());
			}

			return filteredList;
		}

		public static boolean isDebugAllocationEnabled() {
			return EnabledDebugAllocation.booleanValue();
		}

		@Nullable
		public static DeviceProfile getDeviceProfile() {
			// Always returns null.
			return null;
		}

		/**
		 * Orders MAIN before any other priority. Two entries with the same priority, or two
		 * different non-MAIN priorities, compare as 0 and keep their order under the stable sort.
		 */
		private static class AllocationComparator implements Comparator<MUMSInstanceAllocation> {
			@Override
			public int compare(MUMSInstanceAllocation lhs, MUMSInstanceAllocation rhs) {
				// For the same type, the major one will be the first tried.
				int out = 0;
				MUMSInstanceAllocation.Priority lPriority = lhs.getPriority();
				MUMSInstanceAllocation.Priority rPriority = rhs.getPriority();

				// Example: MAIN vs another priority gives -1, the reverse gives 1, and two
				// non-MAIN priorities fall through with 0.
				if (lPriority != rPriority) {
					if (lPriority == MUMSInstanceAllocation.Priority.MAIN) {
						out = -1;
					} else if (rPriority == MUMSInstanceAllocation.Priority.MAIN) {
						out = 1;
					}
				}
				return out;
			}
		}
	}

	/**
	 * Plain setting entries with no helper logic; callers read and write them directly.
	 */
	public static class Chat {
		public static final ElvavoSettingStore SummarySyncLatestTime = new ElvavoSettingStore("com.elvavo.chat.summary.sync.time.latest");
		public static final ElvavoSettingStore SummarySyncEarliestTime = new ElvavoSettingStore("com.elvavo.chat.summary.sync.time.earliest");
		public static final ElvavoSettingStore GroupMaxParticipantsCount = new ElvavoSettingStore("com.elvavo.im.group.participant.max");
		public static final ElvavoSettingStore UserMembershipLastSyncedGroupId = new ElvavoSettingStore("com.elvavo.user.membership.sync.lastGroupId");
		public static final ElvavoSettingStore UserMembershipSynced = new ElvavoSettingStore("com.elvavo.user.membership.synced");
		public static final ElvavoSettingStore UserMembershipLastSyncTime = new ElvavoSettingStore("com.elvavo.user.membership.sync_time");
	}

	public static class AppConfig {
		public static final ElvavoSettingStore ApplicationCarrier = new ElvavoSettingStore("com.elvavo.user.carrier");
		public static final ElvavoSettingStore AllowCentsCurrencyFormat = new ElvavoSettingStore("com.elvavo.app.config.allowCentsCurrencyFormat");
		public static final ElvavoSettingStore CurrencyPrecision = new ElvavoSettingStore("com.elvavo.app.config.currencyPrecision");
		/**
		 * Package-private, unlike the other entries in this holder, so only this package reaches
		 * it.
		 */
		static final ElvavoSettingStore CountryListVersionStore = new ElvavoSettingStore("com.elvavo.system.country_list.version");
	}

	/**
	 * The ETag and origin country code entries are private behind getters and setters; the origin
	 * country code has no setter here and is written by System.setProvision, which can reach it as
	 * both are nested in the same class.
	 */
	public static class RateTable {
		private static final ElvavoSettingStore ChargingRateETagStore = new ElvavoSettingStore("com.elvavo.rate-table.chargingRateEtag");
		private static final ElvavoSettingStore ExchangeRateETagStore = new ElvavoSettingStore("com.elvavo.rate-table.exchangeRateEtag");
		private static final ElvavoSettingStore OriginCountryCodeStore = new ElvavoSettingStore("com.elvavo.rate-table.originCountryCode");
		public static final ElvavoSettingStore CodeVersion = new ElvavoSettingStore("com.elvavo.shatel.codeVersion");

		@Nullable
		public static String getChargingRateETag() {
			return ChargingRateETagStore.value();
		}

		public static void setChargingRateETag(@Nullable String value) {
			ChargingRateETagStore.set(value);
		}

		@Nullable
		public static String getExchangeRateETag() {
			return ExchangeRateETagStore.value();
		}

		public static void setExchangeRateETag(@Nullable String value) {
			ExchangeRateETagStore.set(value);
		}

		@Nullable
		public static String getOriginCountryCode() {
			return OriginCountryCodeStore.value();
		}
	}

	public static class Contact {
		public static final ElvavoSettingStore RosterVersion = new ElvavoSettingStore("Service:RosterVersion");
	}

	public static class Social {
		public static final ElvavoSettingStore FacebookId = new ElvavoSettingStore("com.elvavo.user.social.facebook.id");
		public static final ElvavoSettingStore FacebookName = new ElvavoSettingStore("com.elvavo.user.soical.facebook.displayname");
		public static final ElvavoSettingStore FacebookToken = new ElvavoSettingStore("com.elvavo.user.social.facebook.token");
		public static final ElvavoSettingStore FacebookLastSyncTime = new ElvavoSettingStore("com.elvavo.user.social.facebook.synctime");

		/**
		 * Sets all four Facebook entries to null.
		 */
		public static void clearAll() {
			FacebookId.set(null);
			FacebookName.set(null);
			FacebookToken.set(null);
			FacebookLastSyncTime.set(null);
		}
	}

	public static class UserProfile {
		public static final ElvavoSettingStore ProfileImage = new ElvavoSettingStore("com.elvavo.user.profile.image");
		public static final ElvavoSettingStore ProfileImageThumb = new ElvavoSettingStore("com.elvavo.user.profile.image.thumb.url");
		public static final ElvavoSettingStore ProfileCover = new ElvavoSettingStore("com.elvavo.user.profile.cover");
		public static final ElvavoSettingStore ProfileVideo = new ElvavoSettingStore("com.elvavo.user.profile.video");
		public static final ElvavoSettingStore ProfileStatus = new ElvavoSettingStore("com.elvavo.user.status");
		public static final ElvavoSettingStore ProfileName = new ElvavoSettingStore("com.elvavo.user.profile.name");
		public static final ElvavoSettingStore ProfileSex = new ElvavoSettingStore("com.elvavo.user.profile.sex");
		public static final ElvavoSettingStore ProfileVideoThumb = new ElvavoSettingStore("com.elvavo.user.profile.video.thumb.url");
		public static final ElvavoSettingStore ProfileBirthday = new ElvavoSettingStore("com.elvavo.user.profile.birthday");
		public static final ElvavoSettingStore ProfileEmail = new ElvavoSettingStore("com.elvavo.user.profile.email");
		private static final ElvavoSettingStore PlatformStore = new ElvavoSettingStore("com.elvavo.user.profile.platform");
		private static final ElvavoSettingStore VersionStore = new ElvavoSettingStore("com.elvavo.user.profile.version");
		private static final ElvavoSettingStore ProfileSyncedStore = new ElvavoSettingStore("com.elvavo.user.profile.synced");

		/**
		 * Builds a new profile object on each call. The image, video and cover URLs are copied
		 * only when they contain "/", and each thumbnail only when its main URL passes, so a
		 * stored image value "abc" leaves both image and thumbnail unset.
		 */
		@Nonnull
		public static com.elvavo.type.UserProfile getUserProfile() {
			com.elvavo.type.UserProfile userProfile = new com.elvavo.type.UserProfile();
			userProfile.setName(ProfileName.value());
			userProfile.setSex(ProfileSex.value());
			userProfile.setBirthday(ProfileBirthday.value());
			userProfile.setPlatform(PlatformStore.value());
			userProfile.setVersion(VersionStore.value());
			userProfile.setEmail(ProfileEmail.value());
			userProfile.setStatus(ProfileStatus.value());

			String imageUrl = ProfileImage.value();
			if (imageUrl != null && imageUrl.contains("/")) {
				userProfile.setImageUrl(imageUrl);
				userProfile.setImageThumbUrl(ProfileImageThumb.value());
			}

			String videoUrl = ProfileVideo.value();
			if (videoUrl != null && videoUrl.contains("/")) {
				userProfile.setVideoUrl(videoUrl);
				userProfile.setVideoThumbUrl(ProfileVideoThumb.value());
			}

			String coverUrl = ProfileCover.value();
			if (coverUrl != null && coverUrl.contains("/")) {
				userProfile.setCoverUrl(coverUrl);
			}

			return userProfile;
		}

		/**
		 * Name, sex, birthday, platform, version and email are written only when non-null, so a
		 * null keeps the stored value. Image, cover, video and status are always written, so a
		 * null there clears the stored entry.
		 */
		static void setUserProfile(@NonNull com.elvavo.type.UserProfile userProfile) {
			if (userProfile.getName() != null) {
				ProfileName.set(userProfile.getName());
			}
			if (userProfile.getSex() != null) {
				ProfileSex.set(userProfile.getSex());
			}
			if (userProfile.getBirthday() != null) {
				ProfileBirthday.set(userProfile.getBirthday());
			}
			if (userProfile.getPlatform() != null) {
				PlatformStore.set(userProfile.getPlatform());
			}
			if (userProfile.getVersion() != null) {
				VersionStore.set(userProfile.getVersion());
			}
			if (userProfile.getEmail() != null) {
				ProfileEmail.set(userProfile.getEmail());
			}

			String imageUrl = userProfile.getImageUrl();
			// A null image URL clears its thumbnail too, even if the profile carries a thumbnail
			// URL.
			if (imageUrl == null) {
				ProfileImage.set(null);
				ProfileImageThumb.set(null);
			} else {
				ProfileImage.set(imageUrl);
				ProfileImageThumb.set(userProfile.getImageThumbUrl());
			}

			String coverUrl = userProfile.getCoverUrl();
			// Written even when null, unlike the fields guarded above.
			ProfileCover.set(coverUrl);

			String videoUrl = userProfile.getVideoUrl();
			// Same rule as the image: no video URL clears the video thumbnail as well.
			if (videoUrl == null) {
				ProfileVideo.set(null);
				ProfileVideoThumb.set(null);
			} else {
				ProfileVideo.set(videoUrl);
				ProfileVideoThumb.set(userProfile.getVideoThumbUrl());
			}
			// Status is always overwritten, so a profile with null status clears the stored one.
			ProfileStatus.set(userProfile.getStatus());
		}

		public static void setProfileStatus(@NonNull String profileStatus) {
			ProfileStatus.set(profileStatus);
		}

		public static void setProfileSynced(boolean synced) {
			ProfileSyncedStore.set(synced);
		}

		public static boolean isProfileSynced() {
			// Passes false as the default for reading the stored flag.
			return ProfileSyncedStore.booleanValue(false);
		}
	}

	public static class UserPresence {
		public static final ElvavoSettingStore UserAvailable = new ElvavoSettingStore("com.elvavo.presence.userAvailable");
	}

	public static class User {
		private static final ElvavoSettingStore UserJidStore = new ElvavoSettingStore("com.elvavo.user.current.user");
		private static final ElvavoSettingStore CurrentUserPasswordStore = new ElvavoSettingStore("com.elvavo.user.current.user.password");
		private static final ElvavoSettingStore CurrentUserTokenStore = new ElvavoSettingStore("com.elvavo.user.current.user.token");
		private static final ElvavoSettingStore CurrentUserPinStore = new ElvavoSettingStore("com.elvavo.user.pin");
		private static final ElvavoSettingStore CurrentUserPhoneNumberStore = new ElvavoSettingStore("com.elvavo.user.current.user.phoneNumber");
		private static final ElvavoSettingStore IsoCountryCodeStore = new ElvavoSettingStore("com.elvavo.user.iso.country.code");
		private static final ElvavoSettingStore CurrentUserCallCodeStore = new ElvavoSettingStore("com.elvavo.user.current.user.phoneNumber.callCode");
		private static final ElvavoSettingStore PreferencesSyncedStore = new ElvavoSettingStore("com.elvavo.user.preferences.synced");

		public static final ElvavoSettingStore UserBlockedSynced = new ElvavoSettingStore("com.elvavo.user.blocked.synced");
		public static final ElvavoSettingStore UserResetPushSettings = new ElvavoSettingStore("com.elvavo.user.reset.push.settings");
		public static final ElvavoSettingStore UserResetShowElvavoMeSettings = new ElvavoSettingStore("com.elvavo.user.reset.show_elvavo_me.settings");


		public static String getUserJid() {
			return UserJidStore.value();
		}

		public static void setUserJid(@NonNull String Jid) {
			UserJidStore.set(Jid);
		}

		public static String getCurrentUserName() {
			// Derives the name from the stored JID with ElvavoStringUtils.parseName.
			return ElvavoStringUtils.parseName(getUserJid());
		}

		public static String getCurrentUserPassword() {
			// Stored encrypted by setCurrentUserPassword, so it must be read through the
			// decrypting helper.
			return getDecryptedValue(CurrentUserPasswordStore);
		}
		
		public static void setCurrentUserPassword(String val) {
			setEncryptedValue(CurrentUserPasswordStore, val);
		}
		
		public static String getCurrentUserToken() {
			return getDecryptedValue(CurrentUserTokenStore);
		}

		public static void setCurrentUserToken(String val) {
			// Null or empty tokens are not written, so the stored token cannot be cleared through
			// this method.
			if (!TextUtils.isEmpty(val)) {
				setEncryptedValue(CurrentUserTokenStore, val);
			} else {
				Log.e(LOG_TAG, "SSO token is empty, don't save it to DB!");
			}
		}

		public static String getCurrentUserPIN() {
			return CurrentUserPinStore.value();
		}

		public static String getCurrentUserPhoneNumber() {
			return CurrentUserPhoneNumberStore.value();
		}

		public static void setCurrentUserPhoneNumber(String phoneNumber) {
			// The number is saved first in every case, including empty, before the call code is
			// derived.
			CurrentUserPhoneNumberStore.set(phoneNumber);

			if(!TextUtils.isEmpty(phoneNumber)) {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber phoneNumberObject;
				try {
					// With a null region, libphonenumber parses only numbers written in
					// international form with a leading "+"; other input throws and leaves the
					// previous call code in place. Example: "+85212345678" gives country code 852.
					phoneNumberObject = phoneUtil.parse(phoneNumber, null);
					// The country calling code is stored as an int and read back as text by
					// getCurrentUserCallCode.
					CurrentUserCallCodeStore.set(phoneNumberObject.getCountryCode());
				} catch (NumberParseException e) {
					Log.e(LOG_TAG, "Failed to parse region code");
				}
			}
		}

		public static void setCurrentUserPhoneRegion(String regionCode) {
			IsoCountryCodeStore.set(regionCode);
		}

		public static String getCurrentUserPhoneRegion() {
			return IsoCountryCodeStore.value();
		}

		public static String getCurrentUserCallCode() {
			return CurrentUserCallCodeStore.value();
		}

		public static void setPreferencesSynced(boolean synced) {
			PreferencesSyncedStore.set(synced);
		}

		public static boolean isPreferencesSynced() {
			// Passes false as the default for reading the stored flag.
			return PreferencesSyncedStore.booleanValue(false);
		}
	}

	public static class Store {
		public static final ElvavoSettingStore GetMyApplyingSynced = new ElvavoSettingStore("com.elvavo.store.getmyapplying.synced");

		public static final ElvavoSettingStore StoreDebugPurchaseFlag = new ElvavoSettingStore("com.elvavo.store.debug.purchase.flag");

		public enum PurchaseFlowDebugFlag {
			Normal,
			FailOnCheckOut,
			FailOnClaim,
			FailOnConsumeOnGooglePlay,
		}
	}

	public static class UserCredit {
		public static final ElvavoSettingStore Balance = new ElvavoSettingStore("com.elvavo.user.credit.balance");
		public static final ElvavoSettingStore AccountStatus = new ElvavoSettingStore("com.elvavo.user.credit.account.state");
		public static final ElvavoSettingStore CurrencyCode = new ElvavoSettingStore("com.elvavo.user.credit.currency.code");
		public static final ElvavoSettingStore Expiration = new ElvavoSettingStore("com.elvavo.user.credit.expiration");

		private static final ElvavoSettingStore CreditBalanceStateStore = new ElvavoSettingStore("com.elvavo.user.credit.balance.state");

		public static boolean isCreditActive() {
			// Credit counts as active only when the stored state equals exactly 1.
			return 1 == CreditBalanceStateStore.intValue();
		}

		/**
		 * @return true if the stored account status is active, false otherwise
		 */
		public static boolean isAccountActive() {
			return 1 == AccountStatus.intValue(); // Only user with active status can use the service
		}

		public static MUMSCreditInformation getCreditInformation() {
			MUMSCreditInformation credit = new MUMSCreditInformation();
			// Fills a new object from five entries; expiration uses 0 as its default through
			// longValue(0).
			credit.setAccountStatus(AccountStatus.intValue());
			credit.setCreditStatus(CreditBalanceStateStore.intValue());
			credit.setCurrentBalance(Balance.doubleValue());
			credit.setCurrencyCode(CurrencyCode.intValue());
			credit.setCreditExpirationTimestamp(Expiration.longValue(0));
			return credit;
		}

		public static void setCreditInformation(MUMSCreditInformation credit) {
			// Writes the same five fields that getCreditInformation reads back.
			AccountStatus.set(credit.getAccountStatus());
			CreditBalanceStateStore.set(credit.getCreditStatus());
			Balance.set(credit.getCurrentBalance());
			CurrencyCode.set(credit.getCurrencyCode());
			Expiration.set(credit.getCreditExpirationTimestamp());
		}
	}

	public static class Connection {
		public static final ElvavoSettingStore Capabilities = new ElvavoSettingStore("com.elvavo.connect.verity.capabilities");
		public static final ElvavoSettingStore Capsig = new ElvavoSettingStore("com.elvavo.connect.verify.capsig");
		public static final ElvavoSettingStore Expires = new ElvavoSettingStore("com.elvavo.connect.verity.expires");

		private static final ElvavoSettingStore DeviceSecretStore = new ElvavoSettingStore("com.elvavo.connect.verify.device.secret");

		public static String getDeviceSecret() {
			// Stored encrypted by setDeviceSecret, so it is read through the decrypting helper.
			return getDecryptedValue(DeviceSecretStore);
		}

		public static void setDeviceSecret(String secret) {
			setEncryptedValue(DeviceSecretStore, secret);
		}

	}

  public static class SMSConfig {
    /**
     * Built-in per-SMS character limits, used when no stored value overrides them; the short limit
     * applies when the whole message fits one SMS, the long limit to each part of a multi-part
     * message.
     */
    private static final int RowShortAsciiDefaultLimit = 160;
    private static final int RowShortUnicodeDefaultLimit = 70;

    private static final int RowLongAsciiDefaultLimit = 152;
    private static final int RowLongUnicodeDefaultLimit = 66;

    private static final int ChinaShortAsciiDefaultLimit = 130;
    private static final int ChinaShortUnicodeDefaultLimit = 65;

    private static final int ChinaLongAsciiDefaultLimit = 122;
    private static final int ChinaLongUnicodeDefaultLimit = 61;

    /**
     * Stored overrides for the limits above, read through intValue with the matching default.
     */
    private static final ElvavoSettingStore ChinaShortAsciiCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.cn.short.ascii.charpermsg");
    private static final ElvavoSettingStore ChinaShortUnicodeCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.cn.short.unicode.charpermsg");
    private static final ElvavoSettingStore ChinaLongAsciiCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.cn.long.ascii.charpermsg");
    private static final ElvavoSettingStore ChinaLongUnicodeCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.cn.long.unicode.charpermsg");

    private static final ElvavoSettingStore RowShortAsciiCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.row.short.ascii.charpermsg");
    private static final ElvavoSettingStore RowShortUnicodeCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.row.short.unicode.charpermsg");
    private static final ElvavoSettingStore RowLongAsciiCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.row.long.ascii.charpermsg");
    private static final ElvavoSettingStore RowLongUnicodeCharPerMsgStore = new ElvavoSettingStore("com.elvavo.service.sms.row.long.unicode.charpermsg");

    /**
     * Compared ignoring case in getSMSCount.
     */
    public static final String CHINA_COUNTRY_CODE = "CN";

    /**
     * Picks the short limit if the message fits it, else the long limit, then rounds the segment
     * count up. Example: 200 ASCII characters outside CN exceed 160, so 152 is used and
     * ceil(200/152) = 2; 160 characters give 1. An empty message gives 0, raised to 1 by Math.max.
     */
    public static int getSMSCount(@Nonnull String isoCountryCode, @Nonnull String message) {
      ElvavoStringUtils.StringEncoding encoding = ElvavoStringUtils.getStringEncoding(message);
      boolean isChina = CHINA_COUNTRY_CODE.equalsIgnoreCase(isoCountryCode);

      int shortMessageLength = getCharPerSms(encoding, isChina, false);
      int longMessageLength = getCharPerSms(encoding, isChina, true);
      int messageLimit = message.length() <= shortMessageLength ? shortMessageLength : longMessageLength;

      // Multiplying by 1.0 forces floating division so ceil rounds a partial segment up instead of
      // integer division dropping it.
      return Math.max((int) Math.ceil(message.length() * 1.0 / messageLimit), 1);
    }

    /**
     * Get max character per SMS
     * Rule: Charset takes priority. Controlled by {@link ElvavoStringUtils#getStringEncoding(String)}
     * Secondary: China predefined limitation if the SMS is for China,
     * otherwise, world predefined limitation
     *
     */
    public static int getCharPerSms(ElvavoStringUtils.StringEncoding encoding, boolean isChinaEncoding, boolean longSms) {
      // Any encoding other than ASCII falls to the default branch and uses the Unicode limits.
      switch (encoding) {
        case ASCII:
          if (isChinaEncoding) {
            return longSms ? ChinaLongAsciiCharPerMsgStore.intValue(ChinaLongAsciiDefaultLimit)
                : ChinaShortAsciiCharPerMsgStore.intValue(ChinaShortAsciiDefaultLimit);

          } else {
            return longSms ? RowLongAsciiCharPerMsgStore.intValue(RowLongAsciiDefaultLimit)
                : RowShortAsciiCharPerMsgStore.intValue(RowShortAsciiDefaultLimit);
          }

        default:
          if (isChinaEncoding) {
            return longSms ? ChinaLongUnicodeCharPerMsgStore.intValue(ChinaLongUnicodeDefaultLimit)
                : ChinaShortUnicodeCharPerMsgStore.intValue(ChinaShortUnicodeDefaultLimit);

          } else {
            return longSms ? RowLongUnicodeCharPerMsgStore.intValue(RowLongUnicodeDefaultLimit)
                : RowShortUnicodeCharPerMsgStore.intValue(RowShortUnicodeDefaultLimit);
          }
      }
    }
  }
}

/*
 * Keeps a local copy of carrier charging rates (per-destination call and SMS prices) and currency
 * exchange rates fetched from the server, and answers price and formatting questions from that
 * copy. update queues an UpdateRateTableTask on a single background thread. The task sends a rates
 * request, blocks until the callback fires, replaces stored rows whose etag, origin country or
 * code version changed, saves everything through one context, reloads the static parent rows and
 * the per-country item cache, and then notifies the RateListener. Read paths call
 * refreshCachedRates(false) to load the parent rows, then query child rows by the parent's server
 * id. Phone numbers are resolved to a region through libphonenumber and the Country family table,
 * and matching rows are ordered so index 0 has the longest prefix match.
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
import com.elvavo.management.messages.rate.MUMSChargingRates;
import com.elvavo.management.messages.rate.MUMSChargingRatesInfo;
import com.elvavo.management.messages.rate.MUMSExchangeRates;
import com.elvavo.management.messages.rate.MUMSExchangeRatesInfo;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;
import com.elvavo.management.messages.rate.MUMSGetRatesResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so every caller in the process shares one set of cached parent rows, one
 * item cache, one listener and one update executor.
 */
public class RateTableManager {
    private static final String logTag = RateTableManager.class.getSimpleName();
    /**
     * Last fallback for the from-currency country, used when neither the config resource nor the
     * stored origin country gives a value.
     */
    private static final String defaultCountryCode = "US";
    /**
     * Layout for server start and end dates, applied only after parseDate has dropped a trailing Z
     * and turned the T separator into a space.
     */
    private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Joins a formatted price and a unit; for example "US 5 ¢" and "min" become "US 5 ¢/min".
     */
    private static final String unitFormat = "%s/%s";
    /**
     * Default unit when a row has no rateUnit; for calls it also makes getRateValues bill in
     * blocks of 60 units.
     */
    private static final String minuteUnit = "min";
    private static final String smsUnit = "sms";
    /**
     * Single listener slot, read and written only through the synchronized accessors below, which
     * share the class lock with refreshCachedRates.
     */
    private static RateListener rateListener;
    /**
     * Cached parent rows, loaded by refreshCachedRates and null until the first load or while none
     * is stored; their server ids select the child info rows that every read path queries.
     */
    private static DBShatelChargingRate offnetCallRate = null;
    private static DBShatelChargingRate smsRate = null;
    private static DBShatelExchangeRate exchangeRate = null;
    /**
     * Maps "<countryCode>_<TYPE>" (for example "CA_SMS") to the items built by getRateInfoItem; it
     * is cleared after each saved update and refilled by the pre-cache loop.
     */
    private static Hashtable<String, List<RateInfoItem>> rateInfoCache = new Hashtable<String, List<RateInfoItem>>();
    /**
     * Created on the first update call and reused; one thread means queued tasks run one at a time
     * in the order they were submitted.
     */
    private static ExecutorService updateExecutor = null;
    /**
     * Set by a task just before it starts talking to the server and cleared once its wait for the
     * reply ends; read by isDataUpdating.
     */
    private static boolean dataUpdating = false;
    /**
     * Written to ElvavoDatabase.RateTable.CodeVersion after each update; when the stored value
     * differs from this one, handleRatesResponse rewrites both rate sets even if the etags match.
     */
    private static String codeVersion = "1";

    /**
     * A new listener replaces the previous one, and null clears the slot.
     */
    public synchronized static void setRateListener(RateListener listener) {
        rateListener = listener;
    }

    private synchronized static RateListener getRateListener() {
        return rateListener;
    }

    /**
     * Constant names double as the stored tableType column and are parsed from the server's type
     * strings with valueOf, so they must equal those strings exactly.
     */
    public enum ChargingRateType {
        OFFNET_CALL, // 语音
        SMS // 短信
    }

    /**
     * One display row for a destination: the row name, formatted price strings, and the raw rate,
     * fee and blocked flag copied from the stored info row.
     */
    public static class RateInfoItem {
        private String title;
        private String[] messages;
        private float rate = 0f;
        private float connectionFee = 0f;
        private ChargingRateType type;
        private boolean blocked = false;
        private String countryCode;

        /**
         * With null data the rate and connection fee stay 0, blocked stays false and the country
         * code stays null; the title and messages are kept as given.
         */
        public RateInfoItem(String title, String[] messages, ChargingRateType type, DBShatelChargingRateInfo data) {
            this.title = title;
            this.messages = messages;
            this.type = type;
            if (data != null) {
                this.rate = data.getRate();
                this.connectionFee = data.getConnectionFee();
                this.blocked = data.isBlocked();
                this.countryCode = data.getDestinationCountryCode();
            }
        }

        public String getTitle() {
            return title;
        }

        public String[] getMessages() {
            return messages;
        }

        public float getRate() {
            return rate;
        }

        public float getConnectionFee() {
            return connectionFee;
        }

        public ChargingRateType getType() {
            return type;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public static enum Error {
        INTERNAL_SERVER_ERROR,
        CARRIER_NOT_FOUND,
        PREV_ORIGIN_COUNTRY_EXPECTED,
        ORIGIN_COUNTRY_EXPECTED,
        FROM_CURRENCY_COUNTRY_EXPECTED,
        NOT_MODIFIED;
    }

    /**
     * One update pass. The context and connection are fixed when the task is built, while
     * originCountryCode is captured in run and used later for saving and comparison.
     */
    private static class UpdateRateTableTask implements Runnable {
        /**
         * Set by the IQ callback on the connection's thread and polled by run; it ends the wait
         * loop.
         */
        private boolean responseReceived = false;
        private Context context;
        private IElvavoConnect elvavoConnect;
        private String originCountryCode;

        private UpdateRateTableTask(Context context, IElvavoConnect elvavoConnect) {
            this.context = context;
            this.elvavoConnect = elvavoConnect;
        }

        /**
         * Builds the request from several country codes, sends it and waits for the callback. The
         * callback does the database work itself, so run returns only after the save and
         * pre-caching are done.
         */
        public void run() {
            String fromCurrencyCountryCode = this.context.getString(R.string.conf_rate_table_from_currency_country_code);
            if (TextUtils.isEmpty(fromCurrencyCountryCode)) {
                fromCurrencyCountryCode = getOriginCountryCode();
                if (TextUtils.isEmpty(fromCurrencyCountryCode)) {
                    fromCurrencyCountryCode = defaultCountryCode;
                }
            }
            // The current origin comes from the RateTable preferences, and the previous one comes
            // from the stored table row; the two may differ after the user moves.
            String homeCountryCode = ElvavoDatabase.User.getCurrentUserPhoneRegion();
            String currentOriginCountryCode = ElvavoDatabase.RateTable.getOriginCountryCode();
            String prevOriginCountryCode = getOriginCountryCode();

            // No request is sent while no current origin country is known.
            if (TextUtils.isEmpty(fromCurrencyCountryCode) || TextUtils.isEmpty(currentOriginCountryCode)) return;
            // Stops when the preference etags and origin already equal the stored table.
            if (!RateTableManager.needUpdate()) return;

            Log.i(logTag, "UpdateRateTableTask Start");
            // Captured once so that saveRateTable and isSameOriginCountry use the origin that was
            // sent in the request, even if the preference changes meanwhile.
            this.originCountryCode = currentOriginCountryCode;

            dataUpdating = true;

            if (elvavoConnect != null) {
                if (elvavoConnect.isConnected()) {
                    String jid = ElvavoDatabase.User.getUserJid();
                    // The carrier name is taken from the jid through
                    // ElvavoStringUtils.parseServer; both values must be non-null to build a
                    // request.
                    String carrierName = ElvavoStringUtils.parseServer(jid);

                    if (jid != null && carrierName != null) {
                        MUMSGetRatesRequest request = new MUMSGetRatesRequest();
                        request.setCarrierName(carrierName);

                        if (!TextUtils.isEmpty(homeCountryCode)) {
                            request.setHomeCountryCode(homeCountryCode);
                        }

                        // With no stored table, the previous origin falls back to the current one,
                        // so a first request sends the same code in both fields.
                        if (!TextUtils.isEmpty(prevOriginCountryCode)) {
                            request.setPrevOriginCountryCode(prevOriginCountryCode);
                        } else {
                            request.setPrevOriginCountryCode(currentOriginCountryCode);
                        }

                        request.setOriginCountryCode(currentOriginCountryCode);
                        request.setFromCurrencyCountryCode(fromCurrencyCountryCode);

                        Log.i(logTag, "originCountryCode:" + currentOriginCountryCode);
                        Log.i(logTag, "prevOriginCountryCode:" + prevOriginCountryCode);
                        Log.i(logTag, "homeCountryCode:" + homeCountryCode);

                        ElvavoChannel elvavoChannel = elvavoConnect.getChannel();

                        if (elvavoChannel != null) {
                            GetRatesRequest iq = new GetRatesRequest(request);
                            // The callback runs handleRatesResponse before it sets
                            // responseReceived, so the wait below covers parsing, saving and
                            // pre-caching as well as the network round trip.
                            elvavoChannel.sendIQ(iq, new GetRatesRequestCallBack());
                            Log.i(logTag, "Update Request Sent");

                            // Polls every 100 ms and has no time limit of its own; the loop ends
                            // only after complete or error has set the flag. An interrupted sleep
                            // is logged and polling goes on.
                            while (!responseReceived) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                    Log.e(logTag, ex.toString(), ex);
                                }
                            }
                        } else {
                            Log.i(logTag, "ElvavoChannel is null");
                        }

                    } else {
                        Log.i(logTag, "jid/carrier is null?");
                    }
                } else {
                    Log.i(logTag, "elvavoConnect is not connected");
                }
            } else {
                Log.i(logTag, "elvavoConnect is null");
            }

            dataUpdating = false;
            Log.i(logTag, "UpdateRateTableTask End");

        }

        /**
         * Both callbacks set responseReceived as their last step, which releases run's wait loop.
         */
        private class GetRatesRequestCallBack implements ElvavoIQCallback {
            @Override
            public void complete(String queryId, ElvavoIQ response) {
                MUMSGetRatesResponse rateResponse = null;

                try {
                    // Any failure here, including a reply that is not an ElvavoResponse, is logged
                    // and leaves rateResponse null, so nothing is stored.
                    rateResponse = ((ElvavoResponse) response).getElvavoResponse(MUMSGetRatesResponse.class);
                } catch (Exception e) {
                    Log.e(logTag, "error on getting", e);
                }

                if (rateResponse != null) {
                    Log.i(logTag, "Update Response Received");
                    handleRatesResponse(rateResponse);
                } else {
                    Log.i(logTag, "Update Response X");
                }

                responseReceived = true;
            }

            @Override
            public void error(ElvavoIQ response) {
                // Error replies are only logged; the stored rates stay as they were.
                String error = String.valueOf(response.getError());
                Log.i(logTag, "error:" + error);
                Log.i(logTag, "Update Response X");
                responseReceived = true;
            }
        }

        /**
         * Handles the charging and exchange sections independently. Each one is skipped only when
         * a stored table exists, the code version and origin both match, and the server etag
         * equals the stored one. Any rewritten section leads to one save, a cache rebuild and a
         * listener call.
         */
        private void handleRatesResponse(MUMSGetRatesResponse rateResponse) {
            if (rateResponse == null) return;

            boolean needUpdate = false;
            // Compares the origin captured in run with the stored table; with no stored table the
            // result is false, which forces both sections to be rewritten.
            boolean isSameCountryVersion = isSameOriginCountry(originCountryCode);
            boolean isSameCodeVersion = isSameCodeVersion();
            Log.i(logTag, "isSameCountryVersion:" + isSameCountryVersion);
            Log.i(logTag, "isSameCodeVersion:" + isSameCodeVersion);

            ManagedObjectContext moc = new ManagedObjectContext();

            DBRateTable shatelRateTable = queryRateTable();

            if (shatelRateTable != null) {
                Log.i(logTag, "Local ChargingRateEtag():" + shatelRateTable.getChargingRateETag());
            } else {
                Log.i(logTag, "Local ChargingRateEtag():" + "x");
            }

            Log.i(logTag, "Server ChargingRateEtag():" + rateResponse.getChargingRateEtag());

            if (shatelRateTable != null && isSameCodeVersion
                    && isSameCountryVersion
                    && TextUtils.equals(rateResponse.getChargingRateEtag(), shatelRateTable.getChargingRateETag())) {
                Log.i(logTag, "ChargingRate is up-to-date");
            } else if (rateResponse.getChargingRates() != null) {

                // The old info rows of both types are queued for removal by their parent's server
                // id. The parent rows themselves are kept and updated in place by
                // saveChargingRate.
                DBShatelChargingRate shatelChargingRate = queryChargingRate(ChargingRateType.OFFNET_CALL);

                if (shatelChargingRate != null) {
                    removeChargingRateInfos(moc, shatelChargingRate.getServerId());
                }

                shatelChargingRate = queryChargingRate(ChargingRateType.SMS);

                if (shatelChargingRate != null) {
                    removeChargingRateInfos(moc, shatelChargingRate.getServerId());
                }

                Collection<MUMSChargingRates> rates = rateResponse.getChargingRates();

                // A type string that is not a constant name makes valueOf throw
                // IllegalArgumentException; that rate set is logged and skipped while the others
                // are still saved.
                for (MUMSChargingRates rate : rates) {

                    ChargingRateType type = null;

                    try {
                        type = ChargingRateType.valueOf(rate.getType());

                        if (type != null)
                            saveChargingRate(moc, rate, type);
                    } catch (Exception ex) {
                        Log.e(logTag, "Error on ChargingRateType " + rate.getType(), ex);
                    }
                }

                Log.i(logTag, "ChargingRate update success");
                // Set even when the server sent an empty collection, in which case only the
                // removals above are saved.
                needUpdate = true;
            } else {
                Log.i(logTag, "ChargingRates missing");
            }

            if (shatelRateTable != null) {
                Log.i(logTag, "Local ExchangeRateEtag():" + shatelRateTable.getExchangeRateETag());
            } else {
                Log.i(logTag, "Local ExchangeRateEtag():" + "x");
            }

            Log.i(logTag, "Server ExchangeRateEtag():" + rateResponse.getExchangeRateEtag());

            if (shatelRateTable != null && isSameCodeVersion
                    && isSameCountryVersion
                    && TextUtils.equals(rateResponse.getExchangeRateEtag(), shatelRateTable.getExchangeRateETag())) {
                Log.i(logTag, "ExchangeRates is up-to-date");
            } else {
                // The old exchange rows are queued for removal before the response is checked, so
                // a reply without exchange rates leaves none stored and still counts as a change.
                removeExchangeRates(moc);

                if (rateResponse.getExchangeRates() != null) {

                    // Only the first exchange rate set in the collection is stored.
                    if (rateResponse.getExchangeRates().size() > 0)
                        saveExchangeRate(moc, rateResponse.getExchangeRates().iterator().next());

                    Log.i(logTag, "ExchangeRates update success");
                    needUpdate = true;
                } else {
                    Log.i(logTag, "ExchangeRates missing");
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                // Records which codeVersion wrote the data, so the next isSameCodeVersion check
                // passes and later updates can rely on etags alone.
                ElvavoDatabase.RateTable.CodeVersion.set(codeVersion);
                // Stores both server etags; saveRateTable turns null or empty ones into "", so
                // needUpdate later compares against "".
                saveRateTable(moc, rateResponse.getChargingRateEtag(), rateResponse.getExchangeRateEtag());
                boolean saved = moc.saveContext(true);

                if (saved) {
                    synchronized (rateInfoCache) {
                        rateInfoCache.clear();
                    }
                    // getRateInfoItem reads the server id from offnetCallRate and smsRate, so
                    // those must be reloaded first; with stale ids the pre-cache loop would store
                    // empty lists under the new keys.
                    refreshCachedRates(true); // Must refresh rate table first, then cache
                    Log.i(logTag, "Update success");

                    long timeStamp1, timeStamp2;
                    timeStamp1 = System.currentTimeMillis();
                    Log.i(logTag, "Start Update Cache " + timeStamp1);

                    try {
                        // Pre-cache the rates of every country for both types
                        List<DBCountry> topRankedCountries = ManagedObjectFactory.Country.getCountryListByLanguage(Locale.getDefault().toString());

                        for (DBCountry country : topRankedCountries) {
                            getRateInfoItem(context, country.getCountryCode(), RateTableManager.ChargingRateType.OFFNET_CALL, true); // Cache
                            getRateInfoItem(context, country.getCountryCode(), RateTableManager.ChargingRateType.SMS, true); // Cache
                        }

                    } catch (Exception ex) {
                        Log.e(logTag, ex.toString(), ex);
                    }

                    timeStamp2 = System.currentTimeMillis();
                    Log.i(logTag, "Finish Update Cache " + timeStamp2);
                    Log.i(logTag, "Time Spent:" + (timeStamp2 - timeStamp1));

                    // The listener runs on the update thread, not on the caller of update.
                    RateListener listener = getRateListener();
                    if (listener != null) {
                        listener.onRateTableUpdated();
                    }
                } else {
                    Log.i(logTag, "Update failure");
                }
            }
        }

        /**
         * Reuses the stored table row when one exists, otherwise creates one, and writes the
         * origin captured in run together with both etags.
         */
        private void saveRateTable(ManagedObjectContext moc, String chargingEtag, String exchangeEtag) {
            if (moc == null) return;
            if (TextUtils.isEmpty(chargingEtag)) chargingEtag = "";
            if (TextUtils.isEmpty(exchangeEtag)) exchangeEtag = "";

            DBRateTable shatelRateTable = queryRateTable();

            if (shatelRateTable == null) {
                shatelRateTable = ManagedObjectFactory.newShatelRateTable();
            }

            shatelRateTable.setOriginCountryCode(originCountryCode);
            shatelRateTable.setChargingRateETag(chargingEtag);
            shatelRateTable.setExchangeRateETag(exchangeEtag);
            moc.addManagedObject(shatelRateTable);
        }

        /**
         * Reuses the stored parent row of the same type, or creates one, and overwrites its
         * fields. Each info row receives the parent's server id so that later queries can find it.
         * Dates that fail to parse become -1, and fees or rates that fail to parse become 0.
         */
        private void saveChargingRate(ManagedObjectContext moc, MUMSChargingRates rate, ChargingRateType type) {
            if (moc == null) return;
            if (rate == null) return;
            if (type == null) return;

            DBShatelChargingRate shatelChargingRate = queryChargingRate(type);

            if (shatelChargingRate == null) {
                shatelChargingRate = ManagedObjectFactory.newShatelChargingRate();
            }

            String id = rate.getId();
            String carrier = rate.getCarrier();
            long startDate = parseDate(rate.getStartDate(), dateFormat);
            long endDate = parseDate(rate.getEndDate(), dateFormat);
            int currency = rate.getCurrency();

            shatelChargingRate.setServerId(id);
            shatelChargingRate.setCarrier(carrier);
            shatelChargingRate.setStartDate(startDate);
            shatelChargingRate.setEndDate(endDate);
            shatelChargingRate.setCurrency(currency);
            shatelChargingRate.setType(type.name());
            moc.addManagedObject(shatelChargingRate);

            Collection<MUMSChargingRatesInfo> ratesInfos = rate.getRates();

            if (ratesInfos != null) {
                for (MUMSChargingRatesInfo ratesInfo : ratesInfos) {
                    DBShatelChargingRateInfo shatelChargingRateInfo = ManagedObjectFactory.newShatelChargingRateInfo();
                    String destinationCountryCode = ratesInfo.getDestinationCountryCode();
                    String name = ratesInfo.getName();
                    String packageId = ratesInfo.getPackageId();
                    String homeArea = ratesInfo.getHomeArea();
                    String originArea = ratesInfo.getOriginArea();
                    // For example, prefixes "1416" and "1647" become "1416,1647";
                    // compileDestinationPattern later turns the commas into regex alternatives.
                    String destinationPrefixes = joinPrefixes(ratesInfo.getDestinationPrefixes());
                    float connectionFee = parseFloat(ratesInfo.getConnectionFee(), 0f);
                    float ratesRate = parseFloat(ratesInfo.getRate(), 0f);
                    String rateUnit = ratesInfo.getRateUnit();
                    boolean blocked = ratesInfo.isBlocked();

                    shatelChargingRateInfo.setServerId(id);
                    shatelChargingRateInfo.setDestinationCountryCode(destinationCountryCode);
                    shatelChargingRateInfo.setName(name);
                    shatelChargingRateInfo.setPackageId(packageId);
                    shatelChargingRateInfo.setHomeArea(homeArea);
                    shatelChargingRateInfo.setOriginArea(originArea);
                    shatelChargingRateInfo.setDestinationPrefixs(destinationPrefixes);
                    shatelChargingRateInfo.setConnectionFee(connectionFee);
                    shatelChargingRateInfo.setRate(ratesRate);
                    shatelChargingRateInfo.setRateUnit(rateUnit);
                    shatelChargingRateInfo.setBlocked(blocked);

                    moc.addManagedObject(shatelChargingRateInfo);
                }
            } else {
                Log.i(logTag, "rates not found");
            }
        }

        /**
         * Always creates a new parent row, because removeExchangeRates has already queued every
         * old one for removal in the same context.
         */
        private void saveExchangeRate(ManagedObjectContext moc, MUMSExchangeRates rate) {
            if (moc == null) return;
            if (rate == null) return;

            DBShatelExchangeRate shatelExchangeRate = ManagedObjectFactory.newShatelExchangeRate();

            String id = rate.getId();
            String carrier = rate.getCarrier();

            shatelExchangeRate.setServerId(id);
            shatelExchangeRate.setCarrier(carrier);
            moc.addManagedObject(shatelExchangeRate);

            Collection<MUMSExchangeRatesInfo> rateInfoCollection = rate.getRates();

            if (rateInfoCollection != null) {
                for (MUMSExchangeRatesInfo rateInfo : rateInfoCollection) {
                    DBShatelExchangeRateInfo shatelExchangeRateInfo = ManagedObjectFactory.newShatelExchangeRateInfo();
                    int fromCurrency = rateInfo.getFromCurrency();
                    int toCurrency = rateInfo.getToCurrency();
                    // Parsed through BigDecimal; a malformed rate is stored as 0.
                    float exchangeRate = parseFloat(rateInfo.getRate(), 0f);
                    int precision = rateInfo.getPrecision();
                    String displayFormatInDollar = rateInfo.getDisplayFormatInDollar();
                    String displayFormatInCent = rateInfo.getDisplayFormatInCent();

                    shatelExchangeRateInfo.setServerId(id);
                    shatelExchangeRateInfo.setFromCurrency(fromCurrency);
                    shatelExchangeRateInfo.setToCurrency(toCurrency);
                    shatelExchangeRateInfo.setRate(exchangeRate);
                    shatelExchangeRateInfo.setPrecision(precision);
                    shatelExchangeRateInfo.setDisplayFormatInDollar(displayFormatInDollar);
                    shatelExchangeRateInfo.setDisplayFormatInCent(displayFormatInCent);

                    moc.addManagedObject(shatelExchangeRateInfo);
                }
            } else {
                Log.i(logTag, "rates not found");
            }
        }
    }

    /**
     * Uses the cache; an entry is queried from the database only on its first request.
     */
    public static List<RateInfoItem> getRateInfoItem(Context context, String countryCode, ChargingRateType type) {
        return getRateInfoItem(context, countryCode, type, false);
    }

    /**
     * Builds display items for one destination country and one type from the info rows of that
     * type's cached parent. The result is cached under the country and type, and reload true
     * forces a fresh query.
     */
    public static List<RateInfoItem> getRateInfoItem(Context context, String countryCode, ChargingRateType type, boolean reload) {

        List<RateInfoItem> rateInfoItems = new ArrayList<RateInfoItem>();

        if (type != null) {

            // Loads only parent rows that are still null, so a call right after startup still
            // finds the stored server ids.
            refreshCachedRates(false);

            // A null country gives the key "null_SMS" (for example), which still caches the
            // all-rows result of queryChargingRateInfosByCountry.
            final String cacheKey = countryCode + "_" + type.name();

            // A hit returns the list instance held in the cache, so changes a caller makes to it
            // are seen by later callers.
            if (!reload && rateInfoCache.containsKey(cacheKey)) {
                rateInfoItems = rateInfoCache.get(cacheKey);
            } else {
                String serverId = null;

                switch (type) {
                    case OFFNET_CALL:
                        if (offnetCallRate != null) {
                            serverId = offnetCallRate.getServerId();
                        }
                        break;

                    case SMS:
                        if (smsRate != null) {
                            serverId = smsRate.getServerId();
                        }
                        break;
                }

                // With no stored parent the empty list is cached, and stays cached until reload or
                // the next saved update.
                if (!TextUtils.isEmpty(serverId)) {
                    List<DBShatelChargingRateInfo> shatelChargingRateInfos = queryChargingRateInfosByCountry(serverId, countryCode);

                    if (shatelChargingRateInfos != null && shatelChargingRateInfos.size() > 0) {

                        for (DBShatelChargingRateInfo rateInfo : shatelChargingRateInfos) {
                            String[] messages = null;

                            // Blocked rows get an empty message array, so they carry no price
                            // text.
                            if (!rateInfo.isBlocked()) {
                                messages = getRateUnitMessages(context, rateInfo, type);
                            }

                            if (messages == null) messages = new String[0];

                            RateInfoItem item = new RateInfoItem(rateInfo.getName(), messages, type, rateInfo);
                            rateInfoItems.add(item);
                        }
                    }
                }

                // Stored even when empty, so later calls for the same key skip the database.
                rateInfoCache.put(cacheKey, rateInfoItems);
            }
        }

        return rateInfoItems;
    }

    /**
     * Returns {countryCode, callingCode}. When the number matches a family member, the first
     * callCodeLength characters become the calling code: "+14165550000" gives {"CA", "+1416"}.
     * When it does not, a family member's code falls back to its root and the calling code comes
     * from libphonenumber: "CA" with "+12125550000" gives {"US", "1"}. With no match and no
     * country code the result is {countryCode, null}.
     */
    public static String[] queryCountryCodeInBigFamily(String number, String countryCode) {
        String callingCode = null;
        Country c = Country.fromPhoneNumber(number);

        if (c != null) {
            countryCode = c.getCountryCode();
            callingCode = number.substring(0, c.getCallCodeLength());
        }

        else if (!TextUtils.isEmpty(countryCode)) {
            for (Country country : Country.values()) {
                if (countryCode.equalsIgnoreCase(country.getCountryCode())) {
                    if (!country.isMatched(number)) {
                        // A number that matches none of the family's own prefixes falls back to the root country
                        // For Canada, its root country code is 'US'
                        countryCode = country.getRootCountryCode();
                    }
                    break;
                }
            }

            // libphonenumber returns 0 for a region it does not know, which yields the calling
            // code "0".
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
            callingCode = String.valueOf(code);
        }

        return new String[]{countryCode, callingCode};
    }

    /**
     * "CA" gives "US"; any code without a family entry, including null, is returned unchanged.
     */
    public static String queryCountryCodeOfFamilyRoot(String countryCode) {
        Country country = Country.fromCountryCode(countryCode);

        if (country != null)
            return country.getRootCountryCode();
        else
            return countryCode;
    }

    /**
     * Returns {rate, connection fee, units per billed block} for the best-matching row. A rate of
     * -1 means no row matched. The block size is 60 only for calls whose unit is minutes (compared
     * ignoring case); otherwise it is 1.
     */
    public static float[] getRateValues(String phoneNumberInE164Format, ChargingRateType type) {
        float fee = -1;
        float connFee = 0;
        float perUnit = 1;
        String defaultUnit = null;

        // A null region makes queryMatchedRateInfos take the region from the number or, failing
        // that, from the user's phone region.
        List<DBShatelChargingRateInfo> rateInfo = queryMatchedRateInfos(phoneNumberInE164Format, null, type);

        if (rateInfo != null && rateInfo.size() > 0) {
            switch (type) {
                case OFFNET_CALL:
                    defaultUnit = minuteUnit;
                    break;

                case SMS:
                    defaultUnit = smsUnit;
                    break;
            }

            // Index 0 holds the longest prefix match, because queryMatchedRateInfos sorts by match
            // length.
            String unit = rateInfo.get(0).getRateUnit();
            unit = TextUtils.isEmpty(unit) ? defaultUnit : unit;

            connFee = rateInfo.get(0).getConnectionFee();
            fee = rateInfo.get(0).getRate();

            if (type == ChargingRateType.OFFNET_CALL && minuteUnit.equalsIgnoreCase(unit)) {
                perUnit = 60;
            }
        }

        return new float[]{fee, connFee, perUnit};
    }

    /**
     * Missing entries default to a rate of 0, a fee of 0 and a block of 1, so a null or empty
     * array always yields 0.
     */
    public static float calculateFee(float[] rateValues, long units) {
        float fee = 0, connFee = 0, perUnit = 1;

        if (rateValues != null) {
            if (rateValues.length >= 1)
                fee = rateValues[0];
            if (rateValues.length >= 2)
                connFee = rateValues[1];
            if (rateValues.length >= 3)
                perUnit = rateValues[2];
        }

        return calculateFee(fee, connFee, perUnit, units);
    }

    /**
     * Rounds the units up to whole blocks, then adds the connection fee. For rate 0.02, fee 0.1,
     * block 60 and 61 units: ceil(61/60) = 2, giving 0.1 + 2 × 0.02 = 0.14. A rate of 0 or below
     * (including -1 from getRateValues) or no units returns 0 without the fee, and a block of 0 or
     * below bills the raw units.
     */
    public static float calculateFee(float fee, float connFee, float perUnit, long units) {
        float result = 0;
        long finalUnits = 0;

        if (fee > 0 && units > 0) {
            if (perUnit > 0) {
                finalUnits = (int) Math.ceil(units / perUnit);
            } else {
                finalUnits = units;
            }

            result = connFee + (finalUnits * fee);
        }

        return result;
    }

    /**
     * True when no table is stored or when any of the two tags or the origin country in
     * ElvavoDatabase.RateTable differs from the stored table.
     */
    public static boolean needUpdate() {
        boolean result = true;
        DBRateTable rateTable = queryRateTable();

        if (rateTable != null) {
            String newChargingETag = ElvavoDatabase.RateTable.getChargingRateETag();
            String newExchangeETag = ElvavoDatabase.RateTable.getExchangeRateETag();
            String newOriginCountryCode = ElvavoDatabase.RateTable.getOriginCountryCode();
            String oldChargingETag = rateTable.getChargingRateETag();
            String oldExchangeETag = rateTable.getExchangeRateETag();
            String oldOriginCountryCode = rateTable.getOriginCountryCode();

            // TextUtils.equals counts two nulls as equal, so a missing preference tag matches a
            // missing stored tag.
            if (TextUtils.equals(newChargingETag, oldChargingETag) &&
                    TextUtils.equals(newExchangeETag, oldExchangeETag) &&
                    TextUtils.equals(newOriginCountryCode, oldOriginCountryCode)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * A null origin is compared as "", so it matches only a stored empty code; no stored table
     * gives false.
     */
    private static boolean isSameOriginCountry(String originCountry) {
        if (originCountry == null) originCountry = "";
        DBRateTable rateTable = queryRateTable();
        return rateTable != null && originCountry.equals(rateTable.getOriginCountryCode());
    }

    /**
     * A never-written code version is null and therefore never matches.
     */
    private static boolean isSameCodeVersion() {
        String currentCodeVersion = ElvavoDatabase.RateTable.CodeVersion.value();
        return codeVersion.equals(currentCodeVersion);
    }

    /**
     * True only while a task is between its needUpdate check and the end of its wait for the
     * reply.
     */
    public static boolean isDataUpdating() {
        return dataUpdating;
    }

    /**
     * Takes the first info row, by name, of the call parent, or of the SMS parent when the call
     * parent has none. Roaming means both home and origin areas are non-empty and differ. With no
     * rows, or with either area empty, the result is false.
     */
    public static boolean isRoaming() {
        boolean result = false;
        refreshCachedRates(false);

        DBShatelChargingRateInfo shatelChargingRateInfo = null;

        for (RateTableManager.ChargingRateType type : RateTableManager.ChargingRateType.values()) {
            String serverId = null;

            if (type == RateTableManager.ChargingRateType.OFFNET_CALL) {
                if (offnetCallRate != null) {
                    serverId = offnetCallRate.getServerId();
                }
            } else if (type == RateTableManager.ChargingRateType.SMS) {
                if (smsRate != null) {
                    serverId = smsRate.getServerId();
                }
            }

            if (serverId != null) {
                ManagedObjectContext moc = new ManagedObjectContext();
                List<DBShatelChargingRateInfo> shatelChargingRateInfos =
                        moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=? ", new String[]{serverId}, "name ASC");

                if (shatelChargingRateInfos.size() > 0) {
                    shatelChargingRateInfo = shatelChargingRateInfos.get(0);
                    break;
                }
            }
        }

        if (shatelChargingRateInfo != null && !TextUtils.isEmpty(shatelChargingRateInfo.getHomeArea())
                && !TextUtils.isEmpty(shatelChargingRateInfo.getOriginArea())) {
            result = !shatelChargingRateInfo.getHomeArea().equals(shatelChargingRateInfo.getOriginArea());
        }

        return result;
    }

    /**
     * Uses the same row choice as isRoaming and returns {homeArea, originArea}. The {"x", "x"}
     * markers are left only when no row is found; a found row with empty areas returns its own
     * values, null included.
     */
    public static String[] getHomeAreaAndOriginArea() {
        String[] result = new String[]{"x", "x"};

        refreshCachedRates(false);

        DBShatelChargingRateInfo shatelChargingRateInfo = null;

        for (RateTableManager.ChargingRateType type : RateTableManager.ChargingRateType.values()) {
            String serverId = null;

            if (type == RateTableManager.ChargingRateType.OFFNET_CALL) {
                if (offnetCallRate != null) {
                    serverId = offnetCallRate.getServerId();
                }
            } else if (type == RateTableManager.ChargingRateType.SMS) {
                if (smsRate != null) {
                    serverId = smsRate.getServerId();
                }
            }

            if (serverId != null) {
                ManagedObjectContext moc = new ManagedObjectContext();
                List<DBShatelChargingRateInfo> shatelChargingRateInfos =
                        moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=? ", new String[]{serverId}, "name ASC");

                if (shatelChargingRateInfos.size() > 0) {
                    shatelChargingRateInfo = shatelChargingRateInfos.get(0);
                    break;
                }
            }
        }

        if (shatelChargingRateInfo != null) {
            result[0] = shatelChargingRateInfo.getHomeArea(); // Home Area
            result[1] = shatelChargingRateInfo.getOriginArea(); // Origin Area
        }

        return result;
    }

    /**
     * Each etag and origin getter returns null while no table row is stored.
     */
    public static String getChargingRateEtag() {
        DBRateTable rateTable = queryRateTable();
        String result = null;

        if (rateTable != null) {
            result = rateTable.getChargingRateETag();
        }

        return result;
    }

    public static String getExchangeRateEtag() {
        DBRateTable rateTable = queryRateTable();
        String result = null;

        if (rateTable != null) {
            result = rateTable.getExchangeRateETag();
        }

        return result;
    }

    public static String getOriginCountryCode() {
        DBRateTable rateTable = queryRateTable();
        String result = null;

        if (rateTable != null) {
            result = rateTable.getOriginCountryCode();
        }

        return result;
    }

    /**
     * Formats an amount with a per-currency template, switching to the cents template for amounts
     * between 0 and 1 when one exists and the app config allows it. The currency's label and
     * symbol surround the number, and the number itself has precision fraction digits.
     */
    public static String formatCurrency(float amount, int currency, boolean optionalFraction, int precision) {

        // The pattern grows with the precision: 2 with fixed fractions gives "0.00", and 4 with
        // optional fractions gives "0.####", which drops trailing zeros.
        if (precision < 0) precision = 0;
        String pattern = "0";

        if (precision > 0) {
            pattern += ".";

            for (int i = 0; i < precision; i++) {
                pattern += (optionalFraction ? "#" : "0");
            }
        }

        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        // Ties round to the even digit: 0.125 with "0.00" gives "0.12".
        decimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        String formatStr = null;
        String formatStrInCents = null;
        String countryCode = null;

        // Cases are ISO 4217 numeric currency codes
        switch (currency) {
            case 840:
                countryCode = "US";
                formatStr = "%s$ %s";
                formatStrInCents = "%s %s \u00A2";
                break;
            case 344:
                countryCode = "HK";
                formatStr = "%s$ %s";
                formatStrInCents = "%s %s \u00A2";
                break;
            case 978:
                countryCode = "EUR";
                formatStr = "%s \u20AC %s";
                formatStrInCents = "%s %s \u00A2";
                break;
            case 826:
                countryCode = "GBP";
                formatStr = "%s \u00A3 %s";
                formatStrInCents = "%s %s \u00A2 p";
                break;
            case 156:
                countryCode = "CNY";
                formatStr = "%s \u00A5 %s";
                formatStrInCents = "%s %s \u89D2";
                break;
            // Codes 364 and 682 have no cents template, so their amounts under 1 always use the
            // main format.
            case 364:
                countryCode = "IRR";
                formatStr = "%s \uFDFC %s";
                break;
            case 682:
                countryCode = "SAR";
                formatStr = "%s \uFDFC %s";
                break;
            case 784:
                countryCode = "AED";
                formatStr = "%s \u062F.\u0625 %s";
                formatStrInCents = "%s %s \u0641\u0644\u0633";
                break;
            case 124:
                countryCode = "CA";
                formatStr = "%s$ %s";
                formatStrInCents = "%s %s \u00A2";
                break;
            case 458:
                countryCode = "MYR";
                formatStr = "%s RM %s";
                formatStrInCents = "%s %s sen";
                break;
            case 949: // e.g. 0.25 TRY is shown as "TRY 25 Kr"
                countryCode = "TRY";
                formatStr = "%s \u20BA %s";
                formatStrInCents = "%s %s Kr";
                break;
            // Any other code is shown with the 840 layout.
            default:
                countryCode = "US";
                formatStr = "%s$ %s";
                formatStrInCents = "%s %s \u00A2";
                break;
        }

        // Going through Float.toString avoids widening noise: 0.1f widens directly to
        // 0.10000000149011612, but parses from "0.1" as 0.1.
        double amountDouble = Double.parseDouble(Float.toString(amount));

        // Cents appear only for 0 < amount < 1. With code 840 and precision 2, 0.25 gives "US
        // 25.00 ¢", while 1.5 gives "US$ 1.50".
        if (ElvavoDatabase.AppConfig.AllowCentsCurrencyFormat.booleanValue(true)
                && !TextUtils.isEmpty(formatStrInCents)) {
            if (amountDouble > 0 && amountDouble < 1)
                return String.format(formatStrInCents, countryCode, decimalFormat.format(amountDouble * 100));
        }

        return String.format(formatStr, countryCode, decimalFormat.format(amountDouble));
    }

    /**
     * A currency named in the config resource wins and is converted by
     * ISO4217Currency.getCurrencyCode; otherwise the code stored with the user's credit is used.
     */
    public static int getUserCreditCurrencyCode(Context context) {
        int result;
        String userCreditCurrency = context.getString(R.string.conf_rate_table_user_credit_currency);

        if (!TextUtils.isEmpty(userCreditCurrency)) {
            result = ISO4217Currency.getCurrencyCode(userCreditCurrency);
        } else {
            result = ElvavoDatabase.UserCredit.CurrencyCode.intValue();
        }

        return result;
    }

    /**
     * Uses the configured precision, 2 by default, with fixed fraction digits.
     */
    public static String[] getFormattedCredit(Context context, float credit) {
        int currency = getUserCreditCurrencyCode(context);
        int precision = ElvavoDatabase.AppConfig.CurrencyPrecision.intValue(2);
        return getFormattedCredit(credit, currency, false, precision);
    }

    /**
     * Adds the exchange rows whose fromCurrency equals the credit's currency. With no stored
     * exchange parent the list is null, and only the plain amount is returned.
     */
    public static String[] getFormattedCredit(float credit, int currency, boolean optionalFraction, int precision) {
        refreshCachedRates(false);
        List<DBShatelExchangeRateInfo> shatelExchangeRateInfos = null;

        if (exchangeRate != null) {
            shatelExchangeRateInfos = queryExchangeRateInfos(exchangeRate.getServerId(), currency);
        }

        return getFormattedCredit(credit, currency, shatelExchangeRateInfos, optionalFraction, precision);
    }

    /**
     * Element 0 is the credit in its own currency; each exchange row may add one converted string
     * after it.
     */
    public static String[] getFormattedCredit(float credit, int currency, List<DBShatelExchangeRateInfo> exchangeRateInfoList, boolean optionalFraction, int precision) {
        List<String> formattedStringList = new ArrayList<String>();

        // Negative credit is shown as 0, and the converted amounts are computed from that 0.
        if (credit < 0) credit = 0;
        String creditStr = formatCurrency(credit, currency, optionalFraction, precision);
        formattedStringList.add(creditStr);

        if (exchangeRateInfoList != null) {
            String exchangeCreditStr;
            float exchangeCredit;
            boolean centsFormatEnabled = ElvavoDatabase.AppConfig.AllowCentsCurrencyFormat.booleanValue(true);
            for (DBShatelExchangeRateInfo exchangeRateInfo : exchangeRateInfoList) {
                exchangeCredit = credit * exchangeRateInfo.getRate();
                String formatStr = null;

                // The cents template applies only when the converted amount is between 0 and 1:
                // credit 2 at rate 0.3 gives 0.6, which is shown as 60 with the cents template.
                if (centsFormatEnabled && !TextUtils.isEmpty(exchangeRateInfo.getDisplayFormatInCent())
                        && exchangeCredit > 0 && exchangeCredit < 1) {
                    exchangeCredit *= 100;
                    formatStr = exchangeRateInfo.getDisplayFormatInCent();
                } else if (!TextUtils.isEmpty(exchangeRateInfo.getDisplayFormatInDollar())) {
                    formatStr = exchangeRateInfo.getDisplayFormatInDollar();
                }

                try {
                    exchangeCreditStr = null;
                    if (!TextUtils.isEmpty(formatStr)) {
                        // The server template receives a float argument. A conversion that rejects
                        // floats, such as %d, throws IllegalFormatConversionException, which is
                        // caught and leads to the fallback below.
                        exchangeCreditStr = String.format(formatStr, exchangeCredit);
                    }
                } catch (Exception ex) {
                    exchangeCreditStr = null;
                }

                // The amount is recomputed because exchangeCredit may already have been multiplied
                // by 100; it is then formatted with the target currency's own template.
                if (exchangeCreditStr == null) {
                    exchangeCredit = exchangeRateInfo.getRate() * credit;
                    exchangeCreditStr = formatCurrency(exchangeCredit, exchangeRateInfo.getToCurrency(), optionalFraction, precision);
                }

                if (!TextUtils.isEmpty(exchangeCreditStr)) {
                    formattedStringList.add(exchangeCreditStr);
                }
            }
        }

        return formattedStringList.toArray(new String[formattedStringList.size()]);
    }

    /**
     * Uses no region hint, so the region comes from the number or from the user's phone region.
     */
    public static String[] queryFeeDescription(Context context, String phoneNumber, ChargingRateType type) {
        return queryFeeDescription(context, phoneNumber, null, type);
    }

    public static String[] queryFeeDescription(Context context, String phoneNumber, String countryCode, ChargingRateType type) {
        List<DBShatelChargingRateInfo> rateDetails = queryMatchedRateInfos(phoneNumber, countryCode, type);

        if (rateDetails != null && rateDetails.size() > 0) {
            // The longest-matching row sets the price. With no match, getRateUnitMessages receives
            // null and returns an empty array.
            return getRateUnitMessages(context, rateDetails.get(0), type);
        } else {
            return getRateUnitMessages(context, null, type);
        }
    }

    /**
     * Formats the row's rate in the from-currency, plus any converted amounts, with optional
     * fractions up to 4 digits, and appends the unit to each string. For example, a rate of 0.0125
     * in code 840 becomes "US 1.25 ¢/min".
     */
    private static String[] getRateUnitMessages(Context context, DBShatelChargingRateInfo rateInfo, ChargingRateType type) {
        String[] rateMessages = null;
        String rateUnit = null;

        switch (type) {
            case OFFNET_CALL:
                rateUnit = minuteUnit;
                break;

            case SMS:
                rateUnit = smsUnit;
                break;
        }

        if (rateInfo != null) {

            String unit = rateInfo.getRateUnit();
            rateUnit = TextUtils.isEmpty(unit) ? rateUnit : unit;

            // Same from-currency precedence as in UpdateRateTableTask.run: config resource, then
            // stored origin country, then "US".
            String fromCurrencyCountryCode = context.getString(R.string.conf_rate_table_from_currency_country_code);
            if (TextUtils.isEmpty(fromCurrencyCountryCode)) {
                fromCurrencyCountryCode = RateTableManager.getOriginCountryCode();

                if (TextUtils.isEmpty(fromCurrencyCountryCode)) {
                    fromCurrencyCountryCode = RateTableManager.defaultCountryCode;
                }
            }

            int fromCurrencyCode = ISO4217Currency.toCurrencyCode(fromCurrencyCountryCode);
            rateMessages = RateTableManager.getFormattedCredit(rateInfo.getRate(), fromCurrencyCode, true, 4);
        }

        if (rateMessages != null) {
            // Every non-empty string gets "/unit" appended; empty strings are left as they are.
            for (int i = 0; i < rateMessages.length; i++) {
                if (!TextUtils.isEmpty(rateMessages[i]))
                    rateMessages[i] = String.format(unitFormat, rateMessages[i], rateUnit);
            }
        }

        return (rateMessages != null ? rateMessages : new String[0]);
    }

    /**
     * Does nothing while no user jid is stored. Otherwise it queues a task that keeps the context
     * and connection until it runs; calls made during an update wait behind it.
     */
    public static void update(Context context, IElvavoConnect elvavoConnect) {
        // No current User
        if (TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) return;

        if (updateExecutor == null) {
            updateExecutor = Executors.newSingleThreadExecutor();
        }

        UpdateRateTableTask task = new UpdateRateTableTask(context, elvavoConnect);
        updateExecutor.submit(task);
    }

    /**
     * With all true every parent row is reloaded; with false only null ones are loaded. A loaded
     * row therefore stays cached until a saved update calls this with true.
     */
    private synchronized static void refreshCachedRates(boolean all) {
        if (all || offnetCallRate == null) {
            offnetCallRate = queryChargingRate(ChargingRateType.OFFNET_CALL);
        }

        if (all || smsRate == null) {
            smsRate = queryChargingRate(ChargingRateType.SMS);
        }

        if (all || exchangeRate == null) {
            exchangeRate = queryExchangeRate();
        }
    }

    /**
     * Returns the first parent row whose tableType equals the constant name, or null for a null
     * type or when no such row exists.
     */
    private static DBShatelChargingRate queryChargingRate(ChargingRateType type) {
        DBShatelChargingRate shatelChargingRate = null;

        if (type != null) {
            String tableType = type.name();
            ManagedObjectContext moc = new ManagedObjectContext();
            List<DBShatelChargingRate> shatelChargingRates = moc.objectsWithSelection(ElvavoTable.ShatelChargingRate, "tableType=?", new String[]{tableType});

            if (shatelChargingRates.size() > 0) {
                shatelChargingRate = shatelChargingRates.get(0);
            }
        }

        return shatelChargingRate;
    }

    /**
     * Queues, in the given context, the removal of every exchange parent together with its info
     * rows; nothing is deleted until that context is saved.
     */
    private static void removeExchangeRates(ManagedObjectContext moc) {

        if (moc != null) {
            List<DBShatelExchangeRate> shatelExchangeRates = moc.objectsWithSelection(ElvavoTable.ShatelExchangeRate, null, -1, -1);

            if (shatelExchangeRates.size() > 0) {
                for (DBShatelExchangeRate shatelExchangeRate : shatelExchangeRates) {
                    removeExchangeRateInfos(moc, shatelExchangeRate.getServerId());
                    moc.removeObjectWithID(ElvavoTable.ShatelExchangeRate, shatelExchangeRate.getID());
                }
            }
        }
    }

    /**
     * An update removes all exchange parents before storing at most one new one, so the first row
     * here is the current set.
     */
    private static DBShatelExchangeRate queryExchangeRate() {
        DBShatelExchangeRate shatelExchangeRate = null;
        ManagedObjectContext moc = new ManagedObjectContext();
        List<DBShatelExchangeRate> shatelExchangeRates = moc.objectsWithSelection(ElvavoTable.ShatelExchangeRate, null, -1, -1);

        if (shatelExchangeRates.size() > 0) {
            shatelExchangeRate = shatelExchangeRates.get(0);
        }

        return shatelExchangeRate;
    }

    /**
     * A null server id removes the info rows of every type, not just one.
     */
    private static void removeChargingRateInfos(ManagedObjectContext moc, String serverId) {
        if (moc != null) {
            List<DBShatelChargingRateInfo> shatelChargingRateInfos;

            if (serverId == null) {
                shatelChargingRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, null, -1, -1);
            } else {
                shatelChargingRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=?", new String[]{serverId});
            }

            if (shatelChargingRateInfos.size() > 0) {
                for (DBShatelChargingRateInfo shatelChargingRateInfo : shatelChargingRateInfos) {
                    moc.removeObjectWithID(ElvavoTable.ShatelChargingRateInfo, shatelChargingRateInfo.getID());
                }
            }
        }
    }

    /**
     * An empty prefix falls back to all rows for the server id; the prefix is otherwise matched
     * anywhere inside the stored comma-separated list.
     */
    private static List<DBShatelChargingRateInfo> queryChargingRateInfosByPrefix(String serverId, String prefix) {
        List<DBShatelChargingRateInfo> shatelChargingRateInfos = null;

        if (!TextUtils.isEmpty(serverId)) {
            if (!TextUtils.isEmpty(prefix)) {
                ManagedObjectContext moc = new ManagedObjectContext();
                // With "%" on both sides, "*" finds every row whose prefix list contains an
                // asterisk at any position.
                shatelChargingRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=? AND destinationPrefixs like ?", new String[]{serverId, "%" + prefix + "%"}, "name ASC");
            } else {
                shatelChargingRateInfos = queryChargingRateInfosByServerId(serverId);
            }
        }

        return shatelChargingRateInfos;
    }

    /**
     * Ordered by destination country and then by name, which is the order getRateInfoItem shows
     * for a null country.
     */
    private static List<DBShatelChargingRateInfo> queryChargingRateInfosByServerId(String serverId) {
        List<DBShatelChargingRateInfo> shatelChargingRateInfos = null;

        if (!TextUtils.isEmpty(serverId)) {
            ManagedObjectContext moc = new ManagedObjectContext();
            shatelChargingRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=?", new String[]{serverId}, "destinationCountryCode ASC, name ASC");
        }

        return shatelChargingRateInfos;
    }

    /**
     * The country is upper-cased before the exact match, so "ca" finds "CA" rows; an empty country
     * returns every row for the server id.
     */
    private static List<DBShatelChargingRateInfo> queryChargingRateInfosByCountry(String serverId, String country) {
        List<DBShatelChargingRateInfo> shatelChargingRateInfos = null;

        if (!TextUtils.isEmpty(serverId)) {

            if (!TextUtils.isEmpty(country)) {
                country = country.toUpperCase();
                ManagedObjectContext moc = new ManagedObjectContext();
                shatelChargingRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelChargingRateInfo, "serverId=? AND destinationCountryCode=?", new String[]{serverId, country}, "name ASC");
            } else {
                shatelChargingRateInfos = queryChargingRateInfosByServerId(serverId);
            }
        }

        return shatelChargingRateInfos;
    }

    /**
     * Turns a stored prefix list into a regex anchored at the start of the number.
     * "+1416,1647,*123" becomes "\A(\+)(1416|1647|\*123)", which finds "+1416" in "+14165550000".
     * A pattern that fails to compile is logged and returns null, and the caller then skips that
     * row.
     */
    private static Pattern compileDestinationPattern(DBShatelChargingRateInfo shatelChargingRateInfo) {
        Pattern pattern = null;

        if (shatelChargingRateInfo != null) {
            String patterns = shatelChargingRateInfo.getDestinationPrefixs();
            patterns = patterns.replaceAll(",", "|"); // Multiple Prefixes are separated by comma(,)
            patterns = patterns.replaceAll("\\+", "");
            patterns = patterns.replaceAll("\\*", "\\\\\\*");
            patterns = "\\A(\\+)(" + patterns + ")"; // Match digits after Plus sign
            // \A start of data

            try {
                pattern = Pattern.compile(patterns);
            } catch (Exception ex) {
                Log.i(logTag, ex.toString(), ex);
            }
        }

        return pattern;
    }

    /**
     * Normalises the number to "+<code><digits>", resolves its region, and loads that region's
     * rows of the type's parent, falling back to the family root. It keeps the rows whose prefixes
     * match the start of the number, longest match first. Blocked rows and rows without prefixes
     * are never returned.
     */
    private static List<DBShatelChargingRateInfo> queryMatchedRateInfos(String phoneNumberInE164Format, String regionCode, ChargingRateType type) {
        List<DBShatelChargingRateInfo> shatelChargingRateInfo = new ArrayList<DBShatelChargingRateInfo>();
        List<Integer> matchCounts = new ArrayList<Integer>();

        String serverId = null;

        if (type != null) {

            refreshCachedRates(false);

            // With no number, the region's calling code alone is matched: region "US" gives "+1",
            // so only rows with prefix 1 can match.
            if (TextUtils.isEmpty(phoneNumberInE164Format)) {
                regionCode = TextUtils.isEmpty(regionCode) ? ElvavoDatabase.User.getCurrentUserPhoneRegion() : regionCode;
                int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
                phoneNumberInE164Format = "+" + String.valueOf(code);
            }

            else {
                // libphonenumber supplies the region only when no region was passed and the number
                // has no "*".
                String phoneRegionCode = !TextUtils.isEmpty(regionCode) ? regionCode : null;
                Phonenumber.PhoneNumber phoneNumber = ElvavoPhoneUtil.getPhoneNumber(phoneNumberInE164Format);

                if (phoneNumber != null && !phoneNumberInE164Format.contains("*")) {
                    if (TextUtils.isEmpty(phoneRegionCode)) {
                        phoneRegionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
                    }
                }

                String phoneIsoCountryCode = null;

                // For "+" numbers, a region still unknown is taken from the leading digits. The
                // family check can then replace it: a partial "+1416" first resolves to "US" and
                // calling code "1", then the Canada pattern turns it into "CA" with "+1416".
                if (phoneNumberInE164Format.startsWith("+") && !phoneNumberInE164Format.contains("*")) {

                    if (TextUtils.isEmpty(phoneRegionCode)) {
                        String[] result = getCountryCodeFromIncompleteNumber(phoneNumberInE164Format);

                        if (result != null && !TextUtils.isEmpty(result[0])) {
                            phoneRegionCode = result[0];
                            phoneIsoCountryCode = result[1];
                        }
                    }

                    String[] result = queryCountryCodeInBigFamily(phoneNumberInE164Format, phoneRegionCode);

                    if (!TextUtils.isEmpty(result[0])) {
                        if (!result[0].equals(phoneRegionCode)) {
                            phoneRegionCode = result[0];
                            phoneIsoCountryCode = result[1];
                        }
                    }
                }

                // The user's phone region is the last fallback, except for numbers with "*", which
                // are matched by prefix alone below.
                if (TextUtils.isEmpty(phoneRegionCode)) {
                    if (TextUtils.isEmpty(regionCode) && !phoneNumberInE164Format.contains("*")) {
                        regionCode = ElvavoDatabase.User.getCurrentUserPhoneRegion();
                    }
                } else {
                    regionCode = phoneRegionCode;
                }

                // When no calling code was found it is taken from the region, or left as "" when
                // there is no region.
                if (TextUtils.isEmpty(phoneIsoCountryCode)) {
                    phoneIsoCountryCode = !TextUtils.isEmpty(regionCode) ?
                            String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode)) : "";
                }

                // Numbers without "+" get the calling code in front. For region "US" and a parsed
                // national number 2125550000 the result is "+12125550000"; an unparsed number
                // keeps its raw digits.
                if (!phoneNumberInE164Format.startsWith("+")) {
                    if (phoneNumber != null) {
                        phoneNumberInE164Format = "+" + phoneIsoCountryCode + String.valueOf(phoneNumber.getNationalNumber());
                    } else {
                        phoneNumberInE164Format = "+" + phoneIsoCountryCode + phoneNumberInE164Format;
                    }
                }
            }

            switch (type) {
                case OFFNET_CALL:
                    if (offnetCallRate != null) {
                        serverId = offnetCallRate.getServerId();
                    }
                    break;

                case SMS:
                    if (smsRate != null) {
                        serverId = smsRate.getServerId();
                    }
                    break;
            }

            if (!TextUtils.isEmpty(serverId)) {
                List<DBShatelChargingRateInfo> shatelChargingRateInfos = null;

                // Numbers containing "*" ignore the region and are compared only with rows whose
                // prefix list contains "*".
                if (phoneNumberInE164Format.contains("*")) {
                    shatelChargingRateInfos = queryChargingRateInfosByPrefix(serverId, "*");
                } else if (!TextUtils.isEmpty(regionCode)) {
                    // Tries the region first and then its family root once: "CA" with no rows
                    // moves to "US". When the root equals the region, or none is found, the loop
                    // ends with no rows.
                    do {
                        shatelChargingRateInfos = queryChargingRateInfosByCountry(serverId, regionCode);

                        if (shatelChargingRateInfos != null && shatelChargingRateInfos.size() > 0) {
                            break;
                        }

                        String rootRegionCode = queryCountryCodeOfFamilyRoot(regionCode);

                        if (!TextUtils.isEmpty(rootRegionCode) && !rootRegionCode.equals(regionCode)) {
                            regionCode = rootRegionCode;
                        } else {
                            shatelChargingRateInfos = null;
                            break;
                        }
                    } while (true);
                }

                if (shatelChargingRateInfos != null && shatelChargingRateInfos.size() > 0) {
                    for (DBShatelChargingRateInfo shatelChargingRateInfo2 : shatelChargingRateInfos) {

                        String destinationPrefixes = shatelChargingRateInfo2.getDestinationPrefixs();
                        // Skipping blocked rows here means getRateValues and queryFeeDescription
                        // never price a blocked row, even though getRateInfoItem still lists it.
                        if (shatelChargingRateInfo2.isBlocked() || TextUtils.isEmpty(destinationPrefixes))
                            continue;

                        Pattern pattern = compileDestinationPattern(shatelChargingRateInfo2);

                        if (pattern != null) {
                            Matcher matcher = pattern.matcher(phoneNumberInE164Format);
                            if (matcher.find()) {
                                // Counts the "+" as well, so a match of "+1416" gives 5.
                                int matchCount = matcher.end() - matcher.start();

                                // For match lengths 3, 5, 3 arriving in that order, the lists grow
                                // as [3], then [5, 3], then [5, 3, 3]; rows with equal lengths
                                // keep the order in which they arrived.
                                if (matchCounts.size() == 0) {
                                    matchCounts.add(matchCount);
                                    shatelChargingRateInfo.add(shatelChargingRateInfo2);
                                } else {
                                    int insertIndex = -1;

                                    // The new row is inserted in front of the first recorded row
                                    // with a shorter match, or appended when no row is shorter.
                                    // matchCounts is updated at the same index so it stays
                                    // parallel to the result list.
                                    for (int j = 0; j < matchCounts.size(); j++) {
                                        if (matchCount > matchCounts.get(j)) {
                                            insertIndex = j;
                                            break;
                                        }
                                    }

                                    if (insertIndex != -1) {
                                        matchCounts.add(insertIndex, matchCount);
                                        shatelChargingRateInfo.add(insertIndex, shatelChargingRateInfo2);
                                    } else {
                                        matchCounts.add(matchCount);
                                        shatelChargingRateInfo.add(shatelChargingRateInfo2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return shatelChargingRateInfo;
    }

    /**
     * A null server id queues the removal of every exchange info row.
     */
    private static void removeExchangeRateInfos(ManagedObjectContext moc, String serverId) {
        if (moc != null) {
            List<DBShatelExchangeRateInfo> shatelExchangeRateInfos;

            if (serverId == null) {
                shatelExchangeRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelExchangeRateInfo, null, -1, -1);
            } else {
                shatelExchangeRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelExchangeRateInfo, "serverId=?", new String[]{serverId});
            }

            if (shatelExchangeRateInfos.size() > 0) {
                for (DBShatelExchangeRateInfo shatelExchangeRateInfo : shatelExchangeRateInfos) {
                    moc.removeObjectWithID(ElvavoTable.ShatelExchangeRateInfo, shatelExchangeRateInfo.getID());
                }
            }
        }
    }

    /**
     * The currency code is passed as a string argument to match the fromCurrency column; an empty
     * server id returns null.
     */
    private static List<DBShatelExchangeRateInfo> queryExchangeRateInfos(String serverId, int fromCurrency) {
        List<DBShatelExchangeRateInfo> shatelExchangeRateInfos = null;

        if (!TextUtils.isEmpty(serverId)) {
            ManagedObjectContext moc = new ManagedObjectContext();
            shatelExchangeRateInfos = moc.objectsWithSelection(ElvavoTable.ShatelExchangeRateInfo, "serverId=? AND fromCurrency=?", new String[]{serverId, String.valueOf(fromCurrency)});
        }

        return shatelExchangeRateInfos;
    }

    /**
     * Opens a new context on each call and returns the rate table row from ManagedObjectFactory,
     * or null when none is stored.
     */
    private static DBRateTable queryRateTable() {
        ManagedObjectContext moc = new ManagedObjectContext();
        return ManagedObjectFactory.RateTable.getRateTable(moc);
    }

    /**
     * "US$ 1.50" becomes "(~US$ 1.50)"; null and empty values are returned unchanged.
     */
    public static String includeBracketFormat(String sign) {
        if(!TextUtils.isEmpty(sign)) {
            sign = String.format("(~%s)", sign);
        }

        return sign;
    }

    /**
     * Returns {region, calling-code digits}, both null when nothing is found. For numbers with
     * "*", the region comes from the best-matching call rate row and the code is "". No recursion
     * occurs, because queryMatchedRateInfos calls this method only for numbers without "*".
     */
    public static String[] getCountryCodeFromIncompleteNumber(String phoneNumberInE164Format) {
        String isoCountryCode = null;
        String isoCountryCallingCode = null;

        if (!TextUtils.isEmpty(phoneNumberInE164Format)) {

            if (!phoneNumberInE164Format.contains("*")) {
                // e.g +1416 => 1416
                // e.g 416 => 416
                if (phoneNumberInE164Format.startsWith("+")) {
                    phoneNumberInE164Format = phoneNumberInE164Format.substring(1);
                }

                // Only the first 4 digits are tried as a calling code
                if (phoneNumberInE164Format.length() > 4) {
                    phoneNumberInE164Format = phoneNumberInE164Format.substring(0, 4);
                }

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                // e.g 1416 => Try (1416) => Try (141) => Try (14) => Try (1) { US }
                while (!TextUtils.isEmpty(phoneNumberInE164Format)) {
                    try {
                        // Text that is not a number makes parseInt throw; the error is ignored and
                        // one character is removed before the next try.
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(phoneNumberInE164Format));

                        if (regionCode != null && !regionCode.equalsIgnoreCase("ZZ")) {
                            // ZZ means no region is known for this calling code
                            isoCountryCode = regionCode;
                            break;
                        }
                    } catch (Exception ex) {
                    }

                    phoneNumberInE164Format = phoneNumberInE164Format.substring(0, phoneNumberInE164Format.length() - 1);
                }

                // The digits left after the loop are the calling code that matched, for example
                // "1" for "+1416"; an empty remainder gives null.
                isoCountryCallingCode = TextUtils.isEmpty(phoneNumberInE164Format) ? null : phoneNumberInE164Format;

            } else {
                List<DBShatelChargingRateInfo> shatelChargingRateInfos = queryMatchedRateInfos(phoneNumberInE164Format, null, ChargingRateType.OFFNET_CALL);

                if (shatelChargingRateInfos != null && shatelChargingRateInfos.size() > 0) {
                    isoCountryCode = shatelChargingRateInfos.get(0).getDestinationCountryCode();
                    isoCountryCallingCode = "";
                }
            }
        }

        return new String[]{isoCountryCode, isoCountryCallingCode};
    }

    /**
     * Each constant lists the root country whose calling code it shares, its own code, a regex
     * over the whole "+" number, and how many leading characters of that number form its calling
     * code.
     */
    private enum Country {
        // Countries that share a calling code with a root country, told apart by their area codes
        CANADA("US", "CA", "^(\\+1)(905|902|867|819|807|780|778|709|705|647|613|604|600|587|581|579|519|514|506|450|438|418|416|403|343|306|289|250|249|236|226|204).*$", 5);

        private String rootCountryCode, countryCode;
        private int callCodeLength;
        private String phoneNumberRegex;

        Country(String rootCountryCode, String countryCode, String phoneNumberRegex, int callCodeLength) {
            this.rootCountryCode = rootCountryCode;
            this.countryCode = countryCode;
            this.phoneNumberRegex = phoneNumberRegex;
            this.callCodeLength = callCodeLength;
        }

        public String getCountryCode() {
            return countryCode;
        }

        /**
         * Falls back to the constant's own code when no root is set.
         */
        public String getRootCountryCode() {
            return TextUtils.isEmpty(rootCountryCode) ? countryCode : rootCountryCode;
        }

        public String getPhoneNumberRegex() {
            return phoneNumberRegex;
        }

        public int getCallCodeLength() {
            return callCodeLength;
        }

        public static Country fromCountryCode(String countryCode) {
            if (!TextUtils.isEmpty(countryCode)) {
                for (Country country : Country.values()) {
                    if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                        return country;
                    }
                }
            }

            return null;
        }

        /**
         * Returns the first constant whose regex matches; numbers without "+" never match.
         */
        public static Country fromPhoneNumber(String phoneNumber) {
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {

                for (Country country : Country.values()) {
                    if (country.isMatched(phoneNumber)) {
                        return country;
                    }
                }
            }

            return null;
        }

        /**
         * Uses matches, so the regex must cover the whole number; the pattern is compiled again on
         * each call.
         */
        public boolean isMatched(String phoneNumber) {
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
                return Pattern.compile(getPhoneNumberRegex()).matcher(phoneNumber).matches();
            }

            return false;
        }
    }

    /**
     * Returns epoch milliseconds, or -1 for empty input or text that fails to parse. After the Z
     * is dropped, the time is read in the default time zone of the JVM.
     */
    private static long parseDate(String dateStr, String format) {
        long date = -1;

        if (!TextUtils.isEmpty(dateStr) && !TextUtils.isEmpty(format)) {
            try {
                if (dateStr.endsWith("Z")) {
                    dateStr = dateStr.substring(0, dateStr.length() - 1); // Remove the last Z
                }

                dateStr = dateStr.replace("T", " "); // Replace the T, a Date and Time Separator
                date = new SimpleDateFormat(format, Locale.US).parse(dateStr).getTime();
            } catch (Exception ex) {
                Log.e(logTag, "Fail read date from " + dateStr, ex);
            }
        }

        return date;
    }

    /**
     * BigDecimal accepts forms such as "0.05" and "1E-2" but rejects "NaN" and surrounding spaces;
     * rejected or empty text returns the fallback.
     */
    private static float parseFloat(String floatStr, float fallback) {
        float result = fallback;

        if (!TextUtils.isEmpty(floatStr)) {
            try {
                result = new BigDecimal(floatStr).floatValue();
            } catch (Exception ex) {
                Log.e(logTag, "Fail read Float from " + floatStr, ex);
            }
        }

        return result;
    }

    /**
     * A null or empty collection gives "", and queryMatchedRateInfos then skips that row as having
     * no prefixes.
     */
    private static String joinPrefixes(Collection<String> prefixes) {
        StringBuilder destinationPrefixes = new StringBuilder();

        if (prefixes != null) {

            boolean first = true;
            for (String prefix : prefixes) {
                if (first) {
                    first = false;
                } else {
                    destinationPrefixes.append(",");
                }

                destinationPrefixes.append(prefix);
            }
        }

        return destinationPrefixes.toString();
    }

    /**
     * Called on the update thread after a successful save and the cache rebuild.
     */
    public interface RateListener {
        void onRateTableUpdated();
    }
}

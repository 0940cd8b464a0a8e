/*
 * Resolves the settings for a carrier alias. It checks a local store first and otherwise fetches
 * the settings with a synchronous request task. A fetched reply becomes an M800CarrierSettings, is
 * applied as a new configuration on the mass-market object, and is then written to the store.
 * Request failures become RetrieveCarrierSettingsException. The untyped process entry casts its
 * argument to Params and forwards it to doExecute.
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

public class RetrieveCarrierSettings extends ElvavoConnectInteractor<RetrieveCarrierSettings.Params, M800CarrierSettings, RetrieveCarrierSettingsException> {

    /**
     * Storage for cached settings, keyed by carrier alias. A null result from getCarrierSettings
     * is treated as a cache miss.
     */
    public interface DbHelper {
        M800CarrierSettings getCarrierSettings(String carrierAlias);

        void setCarrierSettings(M800CarrierSettings carrierSettings);
    }

    public static class Params {
        private String carrier;
        /**
         * When false, doExecute fetches from the network even if a cached entry exists, and
         * overwrites that entry.
         */
        private boolean useCache;

        public Params(String carrier, boolean useCache) {
            this.useCache = useCache;
            this.carrier = carrier;
        }
    }

    private GetCarrierSettingsRequestTask requestTask;
    private ElvavoConnectMassMarket massMarket;
    private DbHelper dbHelper;

    @Override
    protected RetrieveCarrierSettingsException createException(final int code, final String message, final Exception e) {
        return buildException(code, message, e);
    }

    /**
     * The cast means any argument that is not a Params fails with ClassCastException before any
     * lookup.
     */
    protected Object process(final Object params) throws InteractorException {
        return doExecute((Params) params);
    }

    public RetrieveCarrierSettings(final ElvavoScheduler scheduler,
                                   final ElvavoConnectConfiguration elvavoConnectConfiguration,
                                   final GetCarrierSettingsRequestTask getCarrierSettingsRequestTask,
                                   final ElvavoConnectMassMarket elvavoConnectMassMarket,
                                   final DbHelper dbHelper) {
        super(scheduler, elvavoConnectConfiguration);
        this.requestTask = getCarrierSettingsRequestTask;
        this.massMarket = elvavoConnectMassMarket;
        this.dbHelper = dbHelper;
    }

    protected M800CarrierSettings doExecute(Params params) throws RetrieveCarrierSettingsException {
        // The lookup always runs. When useCache is false its result is discarded and replaced by a
        // fetched one.
        M800CarrierSettings m800CarrierSettings = dbHelper.getCarrierSettings(params.carrier);
        if (m800CarrierSettings == null || !params.useCache) {
            MUMSGetCarrierSettingsResponse carrierSettingsResponse =
                    checkResult(requestTask.executeImmediate(params.carrier));

            String carrierID = carrierSettingsResponse.getCarrier_id();
            String developerKey = carrierSettingsResponse.getDeveloper_key();
            String appIdentifier = carrierSettingsResponse.getApplicationIdentifier();
            String appKey = carrierSettingsResponse.getApplicationKey();
            String appSecret = carrierSettingsResponse.getApplicationSecret();

            m800CarrierSettings = new M800CarrierSettings(params.carrier, carrierID, developerKey,
                    appIdentifier, appKey, appSecret);

            // context and connectionConfiguration are inherited fields. The new configuration
            // takes four of the fetched values, while the application secret is kept only in the
            // returned settings.
            ElvavoConnectConfiguration.Builder builder = new ElvavoConnectConfiguration
                    .Builder(context, connectionConfiguration)
                    .setApplicationCarrier(carrierID)
                    .setDeveloperKey(developerKey)
                    .setApplicationIdentifier(appIdentifier)
                    .setApplicationKey(appKey);

            massMarket.setConfiguration(builder.build());
            // Because the store is written after setConfiguration, it is updated only if applying
            // the configuration did not throw.
            dbHelper.setCarrierSettings(m800CarrierSettings);
        }

        return m800CarrierSettings;
    }


    private MUMSGetCarrierSettingsResponse checkResult(M800HttpRequestTask.HttpResult<MUMSGetCarrierSettingsResponse> httpResult) throws RetrieveCarrierSettingsException {
        // Transport-level failures such as no network, a bad URL, I/O errors or unreadable content
        // carry no server body, so the exception gets a null error response.
        if (httpResult.getExecutionResult() != ElvavoError.NO_ERROR) {
            throw new RetrieveCarrierSettingsException("execution result code:" + httpResult.getExecutionResult().code(), null);
        }
        if (httpResult.getResponse() == null) {
            // A NO_ERROR result without a response is a server error reply. Its code goes into the
            // message, and the parsed body is attached for getHttpErrorCode.
            throw new RetrieveCarrierSettingsException("error code:" + httpResult.getErrorCode(), httpResult.getErrorResponse());
        }
        return httpResult.getResponse();
    }

    /**
     * Only the message is kept. The exception built here has no error response, so its
     * getHttpErrorCode returns -1.
     */
    protected RetrieveCarrierSettingsException buildException(int code, String message, Exception cause) {
        return new RetrieveCarrierSettingsException(message, null);
    }
}

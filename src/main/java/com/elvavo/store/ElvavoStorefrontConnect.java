/*
 * Builds storefront requests (applying transactions, checkout, claims and catalogue queries) and
 * sends them as IQ packets over the channel of a shared connection. Each request method fills a
 * request object, asks the connection for its channel and returns the NOT_CONNECTED_SERVER code if
 * there is none; otherwise it wraps the request in a StoreFrontRequest with the connection's
 * configuration and returns the result of sendIQ. The caller's typed callback is wrapped in
 * StoreFrontIQCallback, which turns a completed reply into the expected response class or hands it
 * to onError. The channel is looked up on every call rather than kept, so each request uses
 * whatever channel the connection holds at that moment.
 */
package com.elvavo.store;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.channel.packet.store.ApplyRequest;
import com.elvavo.channel.packet.store.ApplyResponse;
import com.elvavo.channel.packet.store.BulkApplyRequest;
import com.elvavo.channel.packet.store.BulkApplyResponse;
import com.elvavo.channel.packet.store.CheckoutRequest;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimRequest;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.GetCategoriesRequest;
import com.elvavo.channel.packet.store.GetCategoriesResponse;
import com.elvavo.channel.packet.store.GetItemDetailsRequest;
import com.elvavo.channel.packet.store.GetItemDetailsResponse;
import com.elvavo.channel.packet.store.GetItemsRequest;
import com.elvavo.channel.packet.store.GetItemsResponse;
import com.elvavo.channel.packet.store.GetMyApplyingsRequest;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.StoreFrontRequest;
import com.elvavo.channel.packet.store.StoreResponse;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds no state of its own beyond the connection, so one instance can serve any number of
 * requests; replies arrive through callbacks, while the int returned reports only whether sending
 * was attempted.
 */
class ElvavoStorefrontConnect {

    /**
     * Source of both the channel and the configuration for every request; it is read again on each
     * call.
     */
    @Nonnull
    private final IElvavoConnect connection;

    protected ElvavoStorefrontConnect(@Nonnull IElvavoConnect connection) {
        this.connection = connection;
    }

    /**
     * Sends a bulk apply request for the given transactions.
     *
     * @param transactionIds The transactions to apply.
     * @param callback A callback to receive {@link BulkApplyResponse}.
     * @return The result of sending the request, or an error code.
     */
    protected int applyTransactions(@Nonnull Set<String> transactionIds, @Nonnull IElvavoStorefrontIQCallback<BulkApplyResponse> callback) {
        // An empty set returns UNKNOWN at once, without building or sending a request and without
        // invoking the callback.
        if (transactionIds.isEmpty()) {
            Log.e("apply: given transactionIds is null or empty!");
            return ElvavoError.UNKNOWN.code();
        }

        BulkApplyRequest applyRequest = new BulkApplyRequest();
        applyRequest.setTransactionIds(transactionIds);

        // A null channel means there is no server connection; the method then returns an error
        // code and the callback is never called.
        ElvavoChannel channel = connection.getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        // The configuration is attached to every outgoing request, so each storefront request is
        // sent in the same StoreFrontRequest envelope.
        StoreFrontRequest<BulkApplyRequest> storeFrontRequest = new StoreFrontRequest<>(applyRequest,
                connection.getConfiguration());
        // The wrapper callback is given BulkApplyResponse.class so a successful reply is converted
        // to that type before onResult.
        return channel.sendIQ(storeFrontRequest,
                new StoreFrontIQCallback<>(callback, BulkApplyResponse.class));
    }

    /**
     * Single-transaction form of applyTransactions: the parameter holds one id despite its name,
     * it is sent as ApplyRequest and answered with ApplyResponse, and an empty id is not checked
     * here.
     */
    @Deprecated
    protected int applyTransaction(@Nonnull String transactionIds,
                                @Nonnull IElvavoStorefrontIQCallback<ApplyResponse> callback) {
        ApplyRequest applyRequest = new ApplyRequest();
        applyRequest.setTransactionId(transactionIds);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(applyRequest, connection.getConfiguration())
                , new StoreFrontIQCallback<>(callback, ApplyResponse.class));
    }

    int checkout(@Nonnull String itemId,
                 @Nonnull PaymentType paymentType,
                 @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback) {
        // A fresh empty map is passed so the request always carries a non-null attributes map,
        // even though this method takes no attributes.
        return checkoutWithAttributes(itemId, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Reached only through checkout; the item id and payment type are required, and the attributes
     * map is passed on as given.
     */
    private int checkoutWithAttributes(@Nonnull String itemId,
                                       @Nonnull PaymentType paymentType,
                                       @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback,
                                       @Nonnull Map<String, String> attributes) {
        CheckoutRequest checkoutRequest = new CheckoutRequest();
        // Logs the item id at debug level before the channel is checked, so the line appears even
        // when sending fails for lack of a connection.
        Log.d("Create new checkoutRequest: itemId: " + itemId);
        checkoutRequest.setItem(itemId);
        checkoutRequest.setPaymentType(paymentType);
        checkoutRequest.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(checkoutRequest, connection.getConfiguration())
                , new StoreFrontIQCallback<>(callback, CheckoutResponse.class));
    }

    int checkoutWithBeneficiary(@Nonnull String itemId,
                                @Nonnull String beneficiaryName,
                                @Nonnull PaymentType paymentType,
                                @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback) {
        // As with checkout, an empty attributes map is supplied so the request never has null
        // attributes.
        return checkoutWithBeneficiaryAttributes(itemId, beneficiaryName, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Same flow as checkoutWithAttributes, adding the beneficiary name to the request.
     */
    private int checkoutWithBeneficiaryAttributes(@Nonnull String itemId,
                                                  @Nonnull String beneficiaryName,
                                                  @Nonnull PaymentType paymentType,
                                                  @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback,
                                                  @Nonnull Map<String, String> attributes) {
        CheckoutRequest checkoutRequest = new CheckoutRequest();
        checkoutRequest.setItem(itemId);
        checkoutRequest.setBeneficiaryName(beneficiaryName);
        checkoutRequest.setPaymentType(paymentType);
        checkoutRequest.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(checkoutRequest, connection.getConfiguration()), new StoreFrontIQCallback<CheckoutResponse>(callback, CheckoutResponse.class));
    }

    int checkoutWithSocial(@Nonnull String itemId,
                           @Nonnull SocialType socialType,
                           @Nonnull String socialId,
                           @Nonnull String socialName,
                           @Nonnull String beneficiarySocialId,
                           @Nonnull String beneficiarySocialName,
                           @Nonnull PaymentType paymentType,
                           @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback) {
        // All six social and beneficiary values are forwarded unchanged, with an empty attributes
        // map added.
        return checkoutWithSocialAttributes(itemId, socialType, socialId, socialName, beneficiarySocialId, beneficiarySocialName, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Same flow as the other checkout builders, but it also sets the social type, the payer's
     * social id and name, and the beneficiary's social id and name.
     */
    private int checkoutWithSocialAttributes(@Nonnull String itemId,
                                             @Nonnull SocialType socialType,
                                             @Nonnull String socialId,
                                             @Nonnull String socialName,
                                             @Nonnull String beneficiarySocialId,
                                             @Nonnull String beneficiarySocialName,
                                             @Nonnull PaymentType paymentType,
                                             @Nonnull IElvavoStorefrontIQCallback<CheckoutResponse> callback,
                                             @Nonnull Map<String, String> attributes) {
        CheckoutRequest checkoutRequest = new CheckoutRequest();
        checkoutRequest.setItem(itemId);
        checkoutRequest.setSocialType(socialType);
        checkoutRequest.setSocialId(socialId);
        checkoutRequest.setSocialName(socialName);
        checkoutRequest.setBeneficiarySocialId(beneficiarySocialId);
        checkoutRequest.setBeneficiarySocialName(beneficiarySocialName);
        checkoutRequest.setPaymentType(paymentType);
        checkoutRequest.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(checkoutRequest, connection.getConfiguration())
                , new StoreFrontIQCallback<>(callback, CheckoutResponse.class));
    }

    /**
     * Unlike the checkout methods, attributes here come from the caller and may be null; that null
     * is passed straight into the ClaimRequest.
     */
    int claim(@Nonnull String transactionId, @Nonnull IElvavoStorefrontIQCallback<ClaimResponse> callback, @Nullable Map<String, String> attributes) {

        ClaimRequest claimRequest = new ClaimRequest();
        claimRequest.setAttributes(attributes); // can be null
        claimRequest.setTransactionId(transactionId);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(claimRequest, connection.getConfiguration()), new StoreFrontIQCallback<>(callback, ClaimResponse.class));

    }

    /**
     * Takes no parameters; the request is sent empty apart from the configuration that
     * StoreFrontRequest adds.
     */
    int getCategories(@Nonnull IElvavoStorefrontIQCallback<GetCategoriesResponse> callback) {
        GetCategoriesRequest request = new GetCategoriesRequest();

        ElvavoChannel channel = connection.getChannel();
        return (channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(request, connection.getConfiguration()), new StoreFrontIQCallback<>(callback, GetCategoriesResponse.class)));
    }

    /**
     * Looks up one item by its identifier; the reply is converted to GetItemDetailsResponse.
     */
    int getItemDetails(
            @Nonnull String itemIdentifier,
            @Nonnull IElvavoStorefrontIQCallback<GetItemDetailsResponse> callback) {
        GetItemDetailsRequest request = new GetItemDetailsRequest();
        request.setIdentifier(itemIdentifier);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(
                new StoreFrontRequest<>(request, connection.getConfiguration()),
                new StoreFrontIQCallback<>(
                        callback, GetItemDetailsResponse.class
                )
        );
    }

    /**
     * offset sets the first index and offset + limit sets the max, so max is an end position, not
     * a count: offset 20 and limit 10 give first 20 and max 30. The sum is plain int addition and
     * wraps negative if it passes Integer.MAX_VALUE.
     */
    int getItems(@Nonnull String itemCategory, @Nonnegative int offset, int limit,
                        @Nonnull IElvavoStorefrontIQCallback<GetItemsResponse> callback) {
        GetItemsRequest request = new GetItemsRequest();
        request.setCategory(itemCategory);
        request.setFirst(offset);
        request.setMax(offset + limit);

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(
                new StoreFrontRequest<>(request, connection.getConfiguration()),
                new StoreFrontIQCallback<>(
                        callback, GetItemsResponse.class
                )
        );
    }

    /**
     * Sends a parameterless request for the caller's own applyings and converts the reply to
     * GetMyApplyingsResponse.
     */
    int getMyApplyings(@Nonnull IElvavoStorefrontIQCallback<GetMyApplyingsResponse> callback) {
        GetMyApplyingsRequest request = new GetMyApplyingsRequest();

        ElvavoChannel channel = connection.getChannel();
        return channel == null
                ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(new StoreFrontRequest<>(request, connection.getConfiguration()), new StoreFrontIQCallback<>(callback, GetMyApplyingsResponse.class));
    }

    /**
     * Passes the flag straight to the shared connection, so it affects every user of that
     * connection and not only storefront requests.
     */
    void setKeepConnectedInBackground(boolean keepConnected) {
        connection.setKeepConnectedInBackground(keepConnected);
    }

    /**
     * Inner (non-static) class, one per request, that adapts the untyped ElvavoIQCallback to the
     * caller's typed IElvavoStorefrontIQCallback.
     */
    private class StoreFrontIQCallback<T extends StoreResponse> implements ElvavoIQCallback {
        private final IElvavoStorefrontIQCallback<T> callback;
        /**
         * Tells getElvavoResponse which StoreResponse subtype to produce from the reply.
         */
        private Class<T> responseClass;

        StoreFrontIQCallback(IElvavoStorefrontIQCallback<T> callback, Class<T> responseClass) {
            this.callback = callback;
            this.responseClass = responseClass;
        }

        @Override
        public void complete(String packetId, ElvavoIQ response) {
            // A null callback makes both completion and error replies go nowhere, with nothing
            // logged.
            if (callback != null) {
                // A completed IQ that is not a ElvavoResponse carries no typed store payload, so it
                // is passed to onError even though the request completed.
                if (response instanceof ElvavoResponse) {
                    // The conversion is chosen by responseClass, so each request method must pass
                    // the class that matches its callback's type parameter.
                    StoreResponse elvavoResponse = ((ElvavoResponse) response).getElvavoResponse(responseClass);
                    // Because of erasure this cast is unchecked at runtime; the value is only as
                    // correct as the object getElvavoResponse returns for responseClass.
                    callback.onResult((T) elvavoResponse);
                } else {
                    callback.onError(response);
                }
            }
        }

        @Override
        public void error(ElvavoIQ response) {
            if (callback != null) {
                callback.onError(response);
            }
        }
    }
}

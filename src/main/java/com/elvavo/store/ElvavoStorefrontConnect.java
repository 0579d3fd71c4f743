/*
 * Builds store request packets (bulk apply, checkout, claim, category, item and applying queries)
 * and sends each one as a StoreFrontRequest, using the connection's configuration, over the
 * connection's current channel. Each sending method returns the channel's sendIQ code, or
 * NOT_CONNECTED_SERVER when no channel exists, so callers must check the return value as well as
 * the callback. Replies come back through StoreFrontIQCallback, which parses the body into the
 * expected response type. Keep-alive on the connection is switched on and off through
 * setPurchasing and setConnectionEnabled.
 */
package com.elvavo.store;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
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

class ElvavoStorefrontConnect {

    /**
     * Shared by all requests; the channel is fetched again on each send, so a reconnect is picked
     * up without rebuilding this object.
     */
    private final IElvavoConnect connection;

    protected ElvavoStorefrontConnect(IElvavoConnect connection) {
        this.connection = connection;
    }

    /**
     * While the store's purchase screen is in front, the connection is kept alive for the reply.
     */
    void setPurchasing(boolean purchasing) {
        connection.setKeepAliveReason(purchasing, "com.elvavo.store.purchasing");
    }

    /**
     * Asks for download tokens for several transactions in one request; the downloader compares
     * the result with NO_ERROR to detect a failure to send.
     */
    protected int sendBulkApply(Set<String> transactionIds, IElvavoStorefrontIQCallback<BulkApplyResponse> callback) {
        // An empty set is rejected locally with UNKNOWN, and no packet is sent.
        if (transactionIds.isEmpty()) {
            Log.error("apply: given transactionIds is null or empty!");
            return ElvavoError.UNKNOWN.getCode();
        }

        BulkApplyRequest request = new BulkApplyRequest();
        request.setTransactionIds(transactionIds);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<BulkApplyResponse>(callback, BulkApplyResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Checks out with an empty attribute map; the WithAttributes variants are private, so callers
     * outside this class cannot add attributes.
     */
    int checkout(String itemId, PaymentType paymentType, IElvavoStorefrontIQCallback<CheckoutResponse> callback) {
        return checkoutWithAttributes(itemId, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Builds a checkout for the current account, with no beneficiary or social fields set.
     */
    private int checkoutWithAttributes(String itemId, PaymentType paymentType, IElvavoStorefrontIQCallback<CheckoutResponse> callback, Map<String, String> attributes) {
        CheckoutRequest request = new CheckoutRequest();
        Log.debug("Create new checkoutRequest: itemId: " + itemId);
        request.setItem(itemId);
        request.setPaymentType(paymentType);
        request.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<CheckoutResponse>(callback, CheckoutResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Same as checkout, but names a beneficiary for the item.
     */
    int checkoutForBeneficiary(String itemId, String beneficiaryName, PaymentType paymentType, IElvavoStorefrontIQCallback<CheckoutResponse> callback) {
        return checkoutForBeneficiaryWithAttributes(itemId, beneficiaryName, paymentType, callback, new HashMap<String, String>());
    }

    private int checkoutForBeneficiaryWithAttributes(String itemId, String beneficiaryName, PaymentType paymentType, IElvavoStorefrontIQCallback<CheckoutResponse> callback, Map<String, String> attributes) {
        CheckoutRequest request = new CheckoutRequest();
        request.setItem(itemId);
        request.setBeneficiaryName(beneficiaryName);
        request.setPaymentType(paymentType);
        request.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<CheckoutResponse>(callback, CheckoutResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Social checkout: the buyer's and the beneficiary's social identities are sent together with
     * the item and payment type.
     */
    int checkoutWithSocial(
            String itemId, SocialType socialType, String socialId, String socialName,
            String beneficiarySocialId, String beneficiarySocialName, PaymentType paymentType,
            IElvavoStorefrontIQCallback<CheckoutResponse> callback) {

        return checkoutWithSocialAttributes(itemId, socialType, socialId, socialName,
                beneficiarySocialId, beneficiarySocialName, paymentType, callback,
                new HashMap<String, String>());
    }

    private int checkoutWithSocialAttributes(
            String itemId, SocialType socialType, String socialId, String socialName,
            String beneficiarySocialId, String beneficiarySocialName, PaymentType paymentType,
            IElvavoStorefrontIQCallback<CheckoutResponse> callback, Map<String, String> attributes) {

        CheckoutRequest request = new CheckoutRequest();
        request.setItem(itemId);
        request.setSocialType(socialType);
        request.setSocialId(socialId);
        request.setSocialName(socialName);
        request.setBeneficiarySocialId(beneficiarySocialId);
        request.setBeneficiarySocialName(beneficiarySocialName);
        request.setPaymentType(paymentType);
        request.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<CheckoutResponse>(callback, CheckoutResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Claims a transaction; the caller's attribute map is set on the request as given, with no
     * empty default added.
     */
    int claim(String transactionId, IElvavoStorefrontIQCallback<ClaimResponse> callback, Map<String, String> attributes) {
        ClaimRequest request = new ClaimRequest();
        request.setAttributes(attributes);
        request.setTransactionId(transactionId);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<ClaimResponse>(callback, ClaimResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    int getCategories(IElvavoStorefrontIQCallback<GetCategoriesResponse> callback) {
        GetCategoriesRequest request = new GetCategoriesRequest();

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<GetCategoriesResponse>(callback, GetCategoriesResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    int getItemDetails(String identifier, IElvavoStorefrontIQCallback<GetItemDetailsResponse> callback) {
        GetItemDetailsRequest request = new GetItemDetailsRequest();
        request.setIdentifier(identifier);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<GetItemDetailsResponse>(callback, GetItemDetailsResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * The request holds an end index, not a count: startIndex 20 with maxCount 10 sends first = 20
     * and max = 30.
     */
    int getItems(String category, int startIndex, int maxCount, IElvavoStorefrontIQCallback<GetItemsResponse> callback) {
        GetItemsRequest request = new GetItemsRequest();
        request.setCategory(category);
        request.setFirst(startIndex);
        request.setMax(startIndex + maxCount);

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<GetItemsResponse>(callback, GetItemsResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Asks the server for the current account's applyings; the request carries no parameters.
     */
    int getMyApplyings(IElvavoStorefrontIQCallback<GetMyApplyingsResponse> callback) {
        GetMyApplyingsRequest request = new GetMyApplyingsRequest();

        ElvavoChannel channel = connection.getChannel();
        if (channel != null) {
            return channel.sendIQ(new StoreFrontRequest(request, connection.getConfiguration()),
                    new StoreFrontIQCallback<GetMyApplyingsResponse>(callback,
                            GetMyApplyingsResponse.class));
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    /**
     * Turns the connection's keep-alive on or off, separately from the purchase-screen reason set
     * in setPurchasing.
     */
    void setConnectionEnabled(boolean enable) {
        connection.setKeepAlive(enable);
    }

    /**
     * Adapts the channel callback. A ElvavoResponse reply is parsed into responseClass and passed
     * to onResponse; any other reply goes to onError. A null callback drops the result.
     */
    private class StoreFrontIQCallback<T extends StoreResponse> implements ElvavoIQCallback {

        /**
         * May be null; in that case both result paths return without doing anything.
         */
        final private IElvavoStorefrontIQCallback<T> callback;

        private Class<T> responseClass;

        StoreFrontIQCallback(IElvavoStorefrontIQCallback<T> callback, Class<T> responseClass) {
            this.callback = callback;
            this.responseClass = responseClass;
        }

        /**
         * The request id is not used; the callback already belongs to a single request.
         */
        @Override
        public void onIQResultForId(String id, ElvavoIQ result) {
            if (callback != null) {
                if (result instanceof ElvavoResponse) {
                    ElvavoResponse response = (ElvavoResponse) result;
                    // The body is parsed into the class chosen at send time, so every request
                    // method passes the response type that matches its request.
                    T storeFrontResponse = response.getBodyAs(responseClass);
                    callback.onResponse(storeFrontResponse);
                } else {
                    // A result that is not an ElvavoResponse goes to onError with the raw IQ
                    // instead of being parsed.
                    callback.onError(result);
                }
            }
        }

        /**
         * Channel-level errors are passed on unchanged.
         */
        @Override
        public void onIQError(ElvavoIQ result) {
            if (callback != null) {
                callback.onError(result);
            }
        }
    }
}

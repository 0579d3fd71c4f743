/*
 * onCodeRequested first runs the base logging, then requires the invoke to be in process and
 * reports the expected code length through the listener. It then takes inputs from a queue that
 * submitCode and resendCode fill. The deadline is computed once, so neither a resend nor a wrong
 * code extends it. A normal return lets PhoneVerification go on to the core result, and every
 * failure leaves as a VerificationException.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationCodeListener;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Verification by a code the server sends (SMS) or reads out (IVR). After the invoke the task
 * waits for the user's code; each code is confirmed with the server until one is accepted or the
 * input time runs out (158). A resend request invokes the method again. Codes and resends are
 * handed in from any thread and the server is called on the verification's own thread.
 */
public abstract class CodeInputVerification extends PhoneVerification {

    /**
     * Sentinel compared by identity, so no code string, not even an empty one, can be taken for a
     * resend.
     */
    private static final Object RESEND = new Object();

    private final VerificationCodeListener codeListener;

    /**
     * Unbounded, so offer never blocks the caller; inputs queued before the wait starts are read
     * once it does.
     */
    private final BlockingQueue<Object> inputs = new LinkedBlockingQueue<>();

    public CodeInputVerification(M800VerificationType type, M800CountryCode code, String phoneNumber,
                                 VerificationService service, PhoneController phoneController, SessionToken token,
                                 M800VerificationConfiguration configuration, PhoneNumberMatcher matcher,
                                 VerificationComponents components, VerificationCodeListener listener) {
        super(type, code, phoneNumber, service, phoneController, token, configuration, matcher, components, listener);
        this.codeListener = listener;
    }

    public void submitCode(String code) {
        // Null becomes an empty string because LinkedBlockingQueue rejects null elements, and a
        // null from poll already means the time ran out.
        inputs.offer(code == null ? "" : code);
    }

    public void resendCode() {
        inputs.offer(RESEND);
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, String authorizationToken, String serviceUrl)
            throws VerificationException, InterruptedException {
        super.onCodeRequested(response, authorizationToken, serviceUrl);

        if (!response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }

        InvokeResponse current = response;
        notifyWaiting(current.codeLength);

        // For example, with a 60000 ms timeout and a wrong code after 20000 ms, the next poll
        // waits at most 40000 ms.
        long deadline = System.currentTimeMillis() + configuration.getSmsIvrCodeInputTimeout();
        while (true) {
            long left = deadline - System.currentTimeMillis();
            // Once the deadline has passed, the queue is not polled at all and the loop ends with
            // error 158.
            Object input = left > 0 ? inputs.poll(left, TimeUnit.MILLISECONDS) : null;
            if (input == null) {
                throw new VerificationException(158, R.string.code_input_timeout);
            }

            if (input == RESEND) {
                // A failed reinvoke throws error 162; on success, later codes are confirmed
                // against the new invoke's request id.
                current = invokeAgain(authorizationToken, serviceUrl);
                notifyWaiting(current.codeLength);
                continue;
            }

            VerificationService.TwoFactorMethodConfirmationRequest confirmRequest =
                    new VerificationService.TwoFactorMethodConfirmationRequest();
            // The request id is that of the latest invoke, while the token and service URL stay
            // those of the core invoke.
            confirmRequest.requestId = current.requestId;
            confirmRequest.authorizationToken = authorizationToken;
            confirmRequest.code = (String) input;
            confirmRequest.serviceUrl = serviceUrl;

            TwoFactorMethodConfirmationResponse confirmResponse = service.confirmTwoFactorMethod(confirmRequest);
            if (confirmResponse == null) {
                throw new VerificationException(165, R.string.invalid_response);
            }
            if (confirmResponse.result) {
                return;
            }

            // Copied into a final local for the callback; the loop then waits for the next input
            // within the same deadline.
            final String incorrectCode = (String) input;
            runOnCallbackThread(new Runnable() {
                @Override
                public void run() {
                    codeListener.onCodeCheckedIncorrect(incorrectCode);
                }
            });
        }
    }

    private InvokeResponse invokeAgain(String authorizationToken, String serviceUrl) throws VerificationException {
        // Built like the invoke in doVerification, except that the operator info is read again
        // from the device.
        VerificationService.InvokeRequest invokeRequest = new VerificationService.InvokeRequest();
        fillBaseRequest(invokeRequest, phoneInterface.getOperatorInfo());
        invokeRequest.authorizationToken = authorizationToken;
        invokeRequest.language = Locale.getDefault().getLanguage();
        invokeRequest.flowType = getType().mode;
        invokeRequest.serviceUrl = serviceUrl;

        InvokeResponse response = service.invokeVerification(invokeRequest);
        if (response == null || !response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }
        return response;
    }

    /**
     * Only the code length is passed on, and the listener runs on the callback thread, not on the
     * verification thread.
     */
    private void notifyWaiting(final int codeLength) {
        runOnCallbackThread(new Runnable() {
            @Override
            public void run() {
                codeListener.onWaitingToReceiveCode(codeLength);
            }
        });
    }
}

/*
 * Passes M800VerificationType.IVR, with every other argument unchanged, to CodeInputVerification.
 * An IVR verification therefore runs the same invoke, code wait and confirm loop as any code input
 * method. Only the type differs, and with it the mode sent as method and flowType.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.internal.callback.VerificationCodeListener;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;

/**
 * All code input behaviour comes from CodeInputVerification; this class only fixes the type to
 * IVR.
 */
public class IvrVerification extends CodeInputVerification {

    public IvrVerification(M800CountryCode code, String phoneNumber, VerificationService service, PhoneController phoneController,
            SessionToken token, M800VerificationConfiguration configuration, PhoneNumberMatcher matcher, VerificationComponents components,
            VerificationCodeListener listener) {
        super(M800VerificationType.IVR, code, phoneNumber, service, phoneController, token, configuration, matcher, components, listener);
    }
}

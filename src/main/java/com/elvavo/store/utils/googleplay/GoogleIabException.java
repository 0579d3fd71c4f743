package com.elvavo.store.utils.googleplay;

/**
 * Exception thrown when something went wrong with in-app billing.
 * It carries the associated GoogleIabResult, available through getResult().
 */
public class GoogleIabException extends Exception {
	private static final long serialVersionUID = 8567343129668295538L;

	/**
	 * Every constructor funnels into the (result, cause) one, so this is set whenever construction
	 * succeeds.
	 */
	GoogleIabResult mResult;

    public GoogleIabException(GoogleIabResult r) {
        this(r, null);
    }
    public GoogleIabException(int response, String message) {
        this(new GoogleIabResult(response, message));
    }
    public GoogleIabException(GoogleIabResult r, Exception cause) {
        // The exception message is read from the result, so a null result fails here.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public GoogleIabException(int response, String message, Exception cause) {
        this(new GoogleIabResult(response, message), cause);
    }

    /** Returns the GoogleIabResult associated with this exception */
    public GoogleIabResult getResult() { return mResult; }    
}

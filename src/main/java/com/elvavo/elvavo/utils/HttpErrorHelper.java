/*
 * Turns an HTTP status code into a localized message read from the app's string resources, and
 * falls back to a fixed English text for codes it does not map.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;

import com.elvavo.elvavo.core.R;

public class HttpErrorHelper {

	/**
	 * The Context is needed only to resolve string resources. Each mapped case reads the resource
	 * named after its code, so supporting a new code takes both a new case and a matching
	 * HTTP_ERROR_ string.
	 */
	public static String parseHttpError(Context mCt, int error) {
		String errorString = "";
		switch (error) {
		
		// Client errors 400 through 417 are mapped one by one, with no gaps.
		case 400://HTTP_BAD_REQUEST	
			errorString = mCt.getString(R.string.HTTP_ERROR_400);	
			break;
		case 401://HTTP_UNAUTHORIZED
			errorString = mCt.getString(R.string.HTTP_ERROR_401);
			break;
		case 402://HTTP_PAYMENT_REQUIRED
			errorString = mCt.getString(R.string.HTTP_ERROR_402);
			break;
		case 403://HTTP_FORBIDDEN
			errorString = mCt.getString(R.string.HTTP_ERROR_403);
			break;
		case 404://HTTP_NOT_FOUND
			errorString = mCt.getString(R.string.HTTP_ERROR_404);
			break;
		case 405://HTTP_BAD_METHOD
			errorString = mCt.getString(R.string.HTTP_ERROR_405);
			break;
		case 406://HTTP_NOT_ACCEPTABLE 
			errorString = mCt.getString(R.string.HTTP_ERROR_406);
			break;
		case 407://HTTP_PROXY_AUTH
			errorString = mCt.getString(R.string.HTTP_ERROR_407);
			break;
		case 408://HTTP_CLIENT_TIMEOUT
			errorString = mCt.getString(R.string.HTTP_ERROR_408);
			break;
		case 409://HTTP_CONFLICT
			errorString = mCt.getString(R.string.HTTP_ERROR_409);
			break;
		case 410://HTTP_GONE
			errorString = mCt.getString(R.string.HTTP_ERROR_410);
			break;
		case 411://HTTP_LENGTH_REQUIRED
			errorString = mCt.getString(R.string.HTTP_ERROR_411);
			break;
		case 412://HTTP_PRECON_FAILED
			errorString = mCt.getString(R.string.HTTP_ERROR_412);
			break;
		case 413://HTTP_ENTITY_TOO_LARGE
			errorString = mCt.getString(R.string.HTTP_ERROR_413);
			break;
		case 414://HTTP_REQ_TOO_LONG
			errorString = mCt.getString(R.string.HTTP_ERROR_414);
			break;
		case 415://HTTP_UNSUPPORTED_TYPE
			errorString = mCt.getString(R.string.HTTP_ERROR_415);
			break;
		case 416://HTTP_BAD_RANGE
			errorString = mCt.getString(R.string.HTTP_ERROR_416);
			break;
		case 417://HTTP_EXPECT_FAILED
			errorString = mCt.getString(R.string.HTTP_ERROR_417);
			break;
		// Server errors 500 through 505 follow the same pattern; any code outside these two ranges
		// falls to the default.
		case 500://HTTP_INTERNAL_ERROR
			errorString = mCt.getString(R.string.HTTP_ERROR_500);
			break;
		case 501://HTTP_NOT_IMPLEMENTED
			errorString = mCt.getString(R.string.HTTP_ERROR_501);
			break;
		case 502://HTTP_BAD_GATEWAY
			errorString = mCt.getString(R.string.HTTP_ERROR_502);
			break;
		case 503://HTTP_UNAVAILABLE
			errorString = mCt.getString(R.string.HTTP_ERROR_503);
			break;
		case 504://HTTP_GATEWAY_TIMEOUT
			errorString = mCt.getString(R.string.HTTP_ERROR_504);
			break;
		case 505://HTTP_VERSION
			errorString = mCt.getString(R.string.HTTP_ERROR_505);
			break;
		// Any other value, such as 200, 418, 506 or a negative number, gets this literal, which is
		// not localized and does not touch the Context.
		default :
			errorString = "unknow error!";
			break;
		}
		return errorString;
	}
}

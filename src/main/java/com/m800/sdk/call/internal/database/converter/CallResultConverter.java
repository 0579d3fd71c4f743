/*
 * Stores a CallResult column as the enum constant's name and rebuilds it with valueOf on read.
 * Renaming a constant makes stored rows that hold the old name throw IllegalArgumentException when
 * they are read.
 */
package com.m800.sdk.call.internal.database.converter;

import com.m800.sdk.call.internal.history.CallResult;

import org.greenrobot.greendao.converter.PropertyConverter;

public class CallResultConverter implements PropertyConverter {

    @Override
    public Object convertToDatabaseValue(Object arg) {
        CallResult callResult = (CallResult) arg;
        return formatCallResult(callResult);
    }

    @Override
    public Object convertToEntityProperty(Object arg) {
        String callResult = (String) arg;
        return parseCallResult(callResult);
    }

    public CallResult parseCallResult(String arg) {
        return CallResult.valueOf(arg);
    }

    public String formatCallResult(CallResult arg) {
        return arg.name();
    }
}

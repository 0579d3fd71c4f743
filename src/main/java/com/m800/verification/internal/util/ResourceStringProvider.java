/*
 * Resolves message text for VerificationTask from the app's string resources, either by resource
 * id or by resource name.
 */
package com.m800.verification.internal.util;

import android.content.Context;
import android.content.res.Resources;

import com.m800.verification.internal.VerificationTask;

public class ResourceStringProvider implements VerificationTask.MessageResolver {

    private Context context;

    public ResourceStringProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public String getErrorMessage(int errorMessageId) {
        // Id 0 means no message and yields an empty string, matching the unset value in
        // NetworkErrorHandler.
        if (errorMessageId != 0) {
            return context.getString(errorMessageId);
        } else {
            return "";
        }
    }

    @Override
    public String getString(String identifier) {
        Resources resource = context.getResources();
        // getIdentifier returns 0 when no string of that name exists in this package.
        int id = resource.getIdentifier(identifier, "string", context.getPackageName());
        return context.getString(id);
    }
}

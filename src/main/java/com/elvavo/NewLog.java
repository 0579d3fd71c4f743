package com.elvavo;

/**
 * Logs through com.elvavo.Log; the caller info that Log prefixes names the caller of NewLog.
 */
public final class NewLog
{
    public static int d(String msg)
    {
        return Log.debug(msg);
    }
}

package com.m800.msme.api;

/**
 * Destination of MSME engine log printing.
 *
 */
public enum M800LogsDestination {
    /**
     * Disable MSME engine logs printing.
     */
    LOGS_DISABLE("disable"),

    /**
     * Enable MSME engine logs printing to provided stdout.
     */
    LOGS_STDOUT("stdout"),

    /**
     * Enable MSME engine logs printing to both stdout and file.
     */
    LOGS_STDOUT_AND_FILE("stdout_and_file");


    private String value;

    private M800LogsDestination(String destination) {
        value = destination;
    }

    /**
     * Gives the lowercase token, for example "stdout_and_file", not name(); code that expects the
     * token must call this.
     */
    public String getValue() {
        return value;
    }


}

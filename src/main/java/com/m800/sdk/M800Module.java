package com.m800.sdk;

/**
 * An SDK module.
 */
public interface M800Module {

    /**
     * Get module name.
     *
     * @return Name of module.
     */
    public String getName();

    /**
     * Get module version.
     *
     * @return Version of module.
     */
    public int getVersion();
}

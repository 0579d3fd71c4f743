package com.m800.sdk.common;

import com.m800.sdk.M800Module;
import com.elvavo.database.M800DBModule;

/**
 * A module that M800SDK initializes and whose database module joins the SDK database.
 */
public interface M800ModuleInternal extends M800Module {

    M800DBModule getDbModule();

    void initialize();
}

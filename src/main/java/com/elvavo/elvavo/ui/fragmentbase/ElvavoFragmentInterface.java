/*
 * State MDrawerListener checks before raising drawer callbacks on a fragment.
 */
package com.elvavo.elvavo.ui.fragmentbase;

public interface ElvavoFragmentInterface {
    String DEBUG_TAG = "ElvavoFragmentBase";

    boolean isViewReady();
    boolean canProceed();
}

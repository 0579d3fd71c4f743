package com.elvavo.elvavo.ui.fragmentbase;

/**
 * Optional interface a ElvavoFragmentInterface implementation may add to receive drawer state
 * callbacks.
 */
public interface IDrawerAnimationCallbacks {
    /**
     * this callback is raised when the drawer settles in the idle state, i.e. it is closed or opened completely,
     * and when the fragment's view has been created and the fragment can proceed.
     */
    void onDrawerIdle();

    /**
     * this callback is raised when the drawer leaves the idle state, i.e. it starts being dragged or settling.
     */
    void onDrawerDragging();
}

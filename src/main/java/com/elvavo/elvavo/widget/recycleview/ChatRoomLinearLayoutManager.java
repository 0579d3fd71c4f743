/*
 * LinearLayoutManager for the chat room list that keeps both superclass constructors and turns off
 * predictive item animations.
 */
package com.elvavo.elvavo.widget.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class ChatRoomLinearLayoutManager extends LinearLayoutManager {
    public ChatRoomLinearLayoutManager(Context context) {
        super(context);
    }

    public ChatRoomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // With this signature the manager can also be built from layout attributes.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns false in every case, in place of the inherited result.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}

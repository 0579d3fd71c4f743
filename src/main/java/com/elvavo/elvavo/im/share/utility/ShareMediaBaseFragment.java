package com.elvavo.elvavo.im.share.utility;

import android.support.v4.app.ListFragment;

/**
 * Base of the list tabs that show shareable web media.
 */
public abstract class ShareMediaBaseFragment extends ListFragment {
}

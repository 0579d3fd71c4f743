/*
 * Abstract subtype of ShareMediaBaseFragment that adds no members of its own.
 */
package com.elvavo.elvavo.im.share.utility;

public abstract class MostViewedBaseFragment extends ShareMediaBaseFragment
{
}

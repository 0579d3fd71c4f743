/*
 * An Asset subtype that adds no fields or methods of its own.
 */
package com.elvavo.elvavo.utils.asset;

public class Sticker extends Asset {
}

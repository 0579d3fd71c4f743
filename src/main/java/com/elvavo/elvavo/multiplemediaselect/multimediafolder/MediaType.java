/*
 * Tags whether an album or thumbnail task handles photos, videos or other media.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

public enum  MediaType {
	VIDEO,
	PHOTO,
	AUDIO,
	ADD
}

package com.elvavo.store.dto;

/**
 * The outcome of a billing operation.
 */
public interface IabResult {

	boolean isSuccess();
	boolean isFailure();
}

/*
 * A serializable wrapper holding one nested HttpError with a long code and a message, so the body
 * maps to an outer object that has a single error field.
 */
package com.elvavo.management.messages.http;

import java.io.Serializable;

/**
 * The error body of a failed management HTTP call: {"error":{"code":...,"message":...}}.
 */
public class MUMSHttpErrorResponse implements Serializable {
	private static final long serialVersionUID = 768991134282877210L;

	public static class HttpError implements Serializable {
		private static final long serialVersionUID = -3215460983347716204L;

		/**
		 * A long, so codes beyond the int range fit; it reads 0 until set.
		 */
		private long code;
		private String message;

		public long getCode() {
			return code;
		}

		public void setCode(long code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return "HttpError{code=" + code + ", message='" + message + "'}";
		}
	}

	/**
	 * Null until set; toString then prints error=null.
	 */
	private HttpError error;

	public HttpError getError() {
		return error;
	}

	public void setError(HttpError error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "MUMSHttpErrorResponse{" +
				"error=" + error +
				'}';
	}
}

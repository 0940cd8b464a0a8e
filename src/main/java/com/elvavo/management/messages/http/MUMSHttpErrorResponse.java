package com.elvavo.management.messages.http;

import java.io.Serializable;

/**
 * The error body of a failed HTTP call: {"error":{"code":...,"message":...}}.
 */
public class MUMSHttpErrorResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private HttpError error;

	public HttpError getError() {
		return error;
	}

	public void setError(HttpError error) {
		this.error = error;
	}

	/**
	 * The error code and message.
	 */
	public static class HttpError implements Serializable {

		private static final long serialVersionUID = 1L;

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

	@Override
	public String toString() {
		return "MUMSHttpErrorResponse{" + "error=" + error + '}';
	}
}

package com.lormebex.sdk.json;

/**
 * Thrown when a value cannot be stored in a JsonResponse.
 */
public class ParamException extends Exception {
	/**
	 * The JSON library's exception is kept as the cause.
	 */
	public ParamException(Throwable cause) {
		super(cause);
	}
}

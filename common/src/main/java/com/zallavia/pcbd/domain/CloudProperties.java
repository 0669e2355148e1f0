package com.zallavia.pcbd.domain;

/**
 * Per-cloud properties: whether outgoing calls first fetch a gateway token.
 */
public class CloudProperties {

	private boolean validateAuthToken;

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}
}

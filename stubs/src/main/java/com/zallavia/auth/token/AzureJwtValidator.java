package com.zallavia.auth.token;

/**
 * STAND-IN for the Azure AD token validator (signature against the tenant's keys at jwksUri,
 * issuer, audience). Nothing here can reach Azure AD, and the caller gives no cloud id under which
 * an AuthorizationTokens record could be looked up, so it refuses only a missing (null or empty)
 * token and ACCEPTS every other one.
 */
public class AzureJwtValidator {

	/** Takes the real validator's arguments; the stand-in checks none of them. */
	public AzureJwtValidator(String jwksUri, String issuer, String audience) {
	}

	/** Throws for a null or empty token; accepts any other. */
	public void validate(String token) {
		if (token == null || token.isEmpty()) {
			throw new IllegalArgumentException("No token to validate");
		}
	}
}

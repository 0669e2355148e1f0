package com.zallavia.unified.client.token;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * STAND-IN for the Azure AD client-credentials token request: instead of asking Azure AD for an
 * access token, it makes a random opaque token (32 random bytes, Base64 URL-safe).
 */
public class AzureTokenGenerator {

	private final SecureRandom random = new SecureRandom();

	/** A new token for the client in the tenant, for the scope. */
	public String generateToken(String clientId, String clientSecret, String scope, String tenantId) {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}

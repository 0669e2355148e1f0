package com.zallavia.unified.client.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the token cache in front of the Azure AD token request: hands out the token it
 * made earlier for the same client, scope and tenant, and asks the generator for a new one
 * otherwise (the stand-in's tokens do not expire).
 */
public class CachedTokenGenerator {

	private final AzureTokenGenerator tokenGenerator;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public CachedTokenGenerator(AzureTokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}

	/** The token for the client in the tenant, for the scope. */
	public String getToken(String clientId, String clientSecret, String scope, String tenantId) {
		String key = clientId + "|" + scope + "|" + tenantId;
		return tokens.computeIfAbsent(key,
				k -> tokenGenerator.generateToken(clientId, clientSecret, scope, tenantId));
	}
}

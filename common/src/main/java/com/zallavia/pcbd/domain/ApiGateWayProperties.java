package com.zallavia.pcbd.domain;

/**
 * The cloud's API gateway sign-in settings (Azure AD tenant, client id and secret, token scope):
 * used to check incoming Azure tokens and to fetch tokens for outgoing calls.
 */
public class ApiGateWayProperties {

	private String tenantId;
	private String clientId;
	private String clientSecret;
	private String scope;

	public String getTenantId() {
		return tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getScope() {
		return scope;
	}
}

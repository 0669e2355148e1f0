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

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}

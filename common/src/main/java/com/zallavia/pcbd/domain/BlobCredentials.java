package com.zallavia.pcbd.domain;

/**
 * The account name (identity) and key (credential) of an Azure Blob storage account.
 */
public class BlobCredentials {

	private String identity;
	private String credential;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
}

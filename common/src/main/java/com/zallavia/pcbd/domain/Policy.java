package com.zallavia.pcbd.domain;

/**
 * Base of the backup policies: the policy name they are looked up and assigned by.
 */
public class Policy {

	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}

package com.zallavia.paracloud.element.response;

/** The root details of a cloud: space used and its licence switches. */
public class CloudBasicElement {

	private LiscenseElement liscenseElement = new LiscenseElement();
	private String spaceUsed;

	public LiscenseElement getLiscenseElement() {
		return liscenseElement;
	}

	public void setLiscenseElement(LiscenseElement liscenseElement) {
		this.liscenseElement = liscenseElement;
	}

	public String getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(String spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

	/** The licence switches of the cloud that the root details report. */
	public static class LiscenseElement {

		private boolean shareWithinOrgEnabled;

		public boolean isShareWithinOrgEnabled() {
			return shareWithinOrgEnabled;
		}

		public void setShareWithinOrgEnabled(boolean shareWithinOrgEnabled) {
			this.shareWithinOrgEnabled = shareWithinOrgEnabled;
		}
	}
}

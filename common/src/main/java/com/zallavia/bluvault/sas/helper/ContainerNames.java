package com.zallavia.bluvault.sas.helper;

/**
 * The kinds of data kept in Azure Blob storage. A kind's product type names it to the storage
 * helper; the failed-files logs also use it as the folder they are kept in.
 */
public class ContainerNames {

	/** A kind of data kept in blob storage. */
	public enum TYPE {
		/** Files uploaded by the sync clients and the portal. */
		SYNCUPLOAD("syncupload"),
		/** The logs of files a backup agent failed to back up. */
		FAILEDFILES("failedfiles");

		private final String productType;

		TYPE(String productType) {
			this.productType = productType;
		}

		public String getProductType() {
			return productType;
		}
	}
}

package com.zallavia.paracloud.element;

import java.util.List;

/** One page of backed-up mail items of a folder. */
public class MailListElement {

	private List<MailElement> mailElementList;

	public List<MailElement> getMailElementList() {
		return mailElementList;
	}

	public void setMailElementList(List<MailElement> mailElementList) {
		this.mailElementList = mailElementList;
	}
}

package com.zallavia.pcbd.domain;

/**
 * An attachment of a backed-up mail (BackUpImage.getAttachments()); copied property by property
 * into MailAttachmentElement for the mail view.
 */
public class MailAttachment {

}

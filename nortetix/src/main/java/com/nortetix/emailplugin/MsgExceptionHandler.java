package com.nortetix.emailplugin;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Supplies the value to use when reading a value from a message fails.
 */
public interface MsgExceptionHandler {
	Object valueAfterException(MimeMessage message, MessagingException e);
}

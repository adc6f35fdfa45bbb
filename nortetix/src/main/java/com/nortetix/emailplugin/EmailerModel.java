package com.nortetix.emailplugin;

import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Service;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * <p>Main class used to interact with mail servers to send / receive messages.</p>
 */
public class EmailerModel {

	private javax.mail.Session session;
	private Transport smtpTransport;
	private String activeSmtpConnect;
	private static final Logger log = Logger.getLogger(EmailerModel.class.getName());
	public static final String VERSION_NAME = "1.963";
	/**
	 * Default value for the attachments read property
	 */
	public static final boolean DEFAULT_ATTACHMENT_ENABLE = false;

	/**
	 * Name of the read property for fetching attachments
 	 */
	public static final String PROP_ATTACHMENTS = "attachments";

	public static final String PROP_SKIP = "skip";
	public static final String PROP_MAX = "max";
	private Store inboundStore;
	private String activeInboundConnect;
	private Folder lastAccessedFolder;
	private PluginMessage pluginMessage;
	private int folderMode;

	/**
	 * can be PluginMessage for outgoing messages, or other type (which is a javax.mail.Message) for incoming (or moved) messages
	 */
	private Object currentMessage;
	private String lastSentMessageId;
	private long lastSmtpConnectTime;
	private java.util.Properties props;

	/**
	 * Connects to the specified SMTP server and remembers the connection.<br>
	 * A connection with the same settings made less than 30 seconds ago is reused.
	 * @param smtpHost	For example <code>"mail.example.com:25"</code>
	 * @param p_username Can be null to send unauthed
	 * @param p_password
	 * @param p_ssl
	 * @throws MessagingException
	 * @throws FeedbackException
	 */
	public void connectSMTP(String smtpHost, String p_username, String p_password, boolean p_ssl) throws MessagingException, FeedbackException
	{
	  if (smtpHost == null) {
	    throw new FeedbackException ("smtpHost must not be empty.");
	  }
		String uniqueCheck = smtpHost + ":" + p_username + ":" + p_password + ":" + p_ssl;
		// A connection is reused only when all four settings match, the transport is still
		// connected, and it was opened less than 30 s ago. Otherwise the old transport is closed
		// and a new one is opened.
		if (uniqueCheck.equals (activeSmtpConnect) && smtpTransport.isConnected()
			&&System.currentTimeMillis() - lastSmtpConnectTime < 30000) {
			return;
		}
		log.log(Level.INFO, "Auto-closing SMTP connection which was opened previously");
		closeQuietly(smtpTransport);
		int port = -1;
		// "host:port" is split at the first colon. A colon at index 0 is not treated as a port
		// separator. A non-numeric port throws NumberFormatException. A port of -1 lets JavaMail
		// use the protocol's default port.
		int n = smtpHost.indexOf(':');
		if (n > 0) {
			port = Integer.parseInt(smtpHost.substring(n + 1));
			smtpHost = smtpHost.substring(0, n);
		}
		
		// Authentication is switched on only when both username and password are non-empty. These
		// are JVM-wide system properties, the same object the session is built from.
		if (p_username != null && p_password != null && !p_username.equals("") && !p_password.equals ("")) {
			System.setProperty ("mail.smtp.auth", "true");
			System.setProperty ("mail.smtps.auth", "true");
		} else {
			System.getProperties ().remove ("mail.smtp.auth");
			System.getProperties ().remove ("mail.smtps.auth");
		}
		try {
			// The key and transport are stored before connect() runs. If the connect fails, the
			// isConnected() check above keeps the failed transport from being reused.
			activeSmtpConnect = uniqueCheck;
			smtpTransport = getSession().getTransport ((p_ssl) ? "smtps" : "smtp");
			lastSmtpConnectTime = System.currentTimeMillis();
			log.info ("Connecting to SMTP server " + smtpHost + ", username " + p_username + ", port=" + port);
			smtpTransport.connect (smtpHost, port, p_username, p_password);
			log.info ("Connected.");
		} catch (AuthenticationFailedException authEx) {
			throw new FeedbackException ("Authentication failed, please check authentication info.", authEx);
		}
	}

	/**
	 * gets the currently active mailServer session.  If the session is <code>null</code> it creates it from the system properties.
	 */
	Session getSession ()
	{
		if (session == null) {
			log.log(Level.INFO, "Setting encoding system properties to correctly encode unicode characters in SMTP headers");
			// These are set before the session is created because the session reads its settings
			// from the system properties. They affect the whole JVM.
			System.setProperty ("mail.mime.decodetext.strict", "false");
			System.setProperty ("mail.mime.encodefilename", "true");
			System.setProperty ("mail.mime.decodefilename", "true");
			System.setProperty ("mail.mime.decodeparameters", "true");
			System.setProperty ("mail.mime.encodeparameters", "true");
			System.setProperty ("mail.mime.charset", "UTF-8");
			
			// 500ms POP3 connection timeout
			System.setProperty ("mail.pop3.connectiontimeout", "500");
			
			// Session.getDefaultInstance hands back the one JVM-wide default session once it
			// exists, so later calls reuse it.
			session = Session.getDefaultInstance (System.getProperties ());
		}
		return session;
	}

	public javax.mail.Transport getSmtpTransport() {
		return smtpTransport;
	}

	/**
	 * calls service.close() if service is not null, logging and ignoring any exceptions
	 * @param service
	 */
	private void closeQuietly(Service service) {
		// Throwable is caught so that a failure while closing never stops the caller's cleanup.
		try {
			if (service != null) {
				service.close();
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, "Couldn't close service " + service, e);
		}			
	}

	/**
	 * Disconnects the SMTP transport and IMAP/POP Store object
	 * @throws MessagingException
	 */
	public void disconnect() throws MessagingException {
		log.log(Level.INFO, "Disconnecting from inbound and smtp servers");

		try {
			// The folder is closed before its store, and failures are only logged so the
			// transports still get closed.
			closeLastAccessedFolder();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Could not close last accessed folder " + lastAccessedFolder, e);
		}
		lastAccessedFolder = null;

		closeQuietly(smtpTransport);
		smtpTransport = null;

		closeQuietly(inboundStore);
		inboundStore = null;

		// clear connection keys and the session
		activeSmtpConnect = null;
		activeInboundConnect = null;
		session = null;

		setCurrentMessage((PluginMessage) null);
	}

	/**
	 * closes the last-used folder (only if it is open)
	 * @throws MessagingException
	 */
	private void closeLastAccessedFolder ()
	throws MessagingException
	{
		if (lastAccessedFolder != null && lastAccessedFolder.isOpen()) {
			// Expunge on close is requested only when the folder does not list DELETED among its
			// permanent flags.
			boolean expunge = ! lastAccessedFolder.getPermanentFlags ().contains (Flags.Flag.DELETED);
			log.log(Level.INFO, "Closing " + lastAccessedFolder.getName() + " Folder, expunge=" + expunge);
			lastAccessedFolder.close (expunge);
		}
		lastAccessedFolder = null;
	}

	/**
	 * Quickly sends an email with the details specified
	 * @param p_from_address
	 * @param p_to_address
	 * @param p_subject
	 * @param p_text
	 * @param p_attachment_data attachment data.  Either this or p_text must be specified.
	 * @param p_attachment_name
	 * @throws FeedbackException
	 */
	public void quickSend (String p_from_address, 
	                       String p_to_address, 
	                       String p_subject, 
	                       String p_text, 
	                       InputStream p_attachment_data, 
	                       String p_attachment_name)
	throws MessagingException, IOException, FeedbackException
	{
		if (p_from_address == null) {
		  throw new FeedbackException("from address must not be empty.");
		} 
		if (p_to_address == null) {
		  throw new FeedbackException("to address must not be empty.");
		}
		if (p_text == null && p_attachment_data == null) { 
		  throw new FeedbackException("You must specify either a body or attachment.");
		}
		if (p_attachment_data != null && p_attachment_name == null) {
			throw new FeedbackException("attachmentName must not be empty.");
		}
		// setup a new message that is sent to the server immediately
		PluginMessage quickMessage = new PluginMessage(getSession());
		// set the sender and recipient
		quickMessage.setFrom(new InternetAddress(p_from_address));
		quickMessage.setRecipients(MimeMessage.RecipientType.TO, p_to_address);
		
		// set the subject 
		if (p_subject != null) {
			quickMessage.setSubject(p_subject);
		}
		// if we have data to use as the message body
		if (p_text != null) {
			// set the body
			quickMessage.setBody(p_text);
		}
		// if we have an attachment file to add
		if (p_attachment_data != null) {
			// create it
			MimeBodyPart attach = new MimeBodyPart();

			// get the data from the attachment stream
			ByteArrayDataSource ds = _dataSourceForContainerData(p_attachment_data, p_attachment_name);
			ds.setName(p_attachment_name);
			attach.setDataHandler(new DataHandler(ds));
			// set the file name
			attach.setFileName(p_attachment_name);
			// add the attachment because it's ready
			quickMessage.addAttachment (ds);
		}
		// The message is made current before sending, so it stays current even when sending
		// throws.
		setCurrentMessage(quickMessage);

		// send the created message.
		_sendMessage(quickMessage);
	}

	private ByteArrayDataSource _dataSourceForContainerData (InputStream p_data, String p_attachmentName)
	throws IOException
	{
		// get the MIME type that we will use
			String attachmentContentType;
		// ".png" is mapped directly. Other names go to MimetypesFileTypeMap, which falls back to
		// application/octet-stream for unknown extensions.
		if (p_attachmentName.endsWith(".png")) {
			attachmentContentType = "image/png";
		} else {
			attachmentContentType = new MimetypesFileTypeMap().
			getContentType(p_attachmentName);
		}
		return new ByteArrayDataSource(p_data, attachmentContentType);
	}

	/**
	 * Throws an exception if {@link #create(String, String, String)} has not been called prior (or at least, if it has not been told to create a new message)
	 * @throws FeedbackException
	 */
	private void _checkForExistingMessage() throws FeedbackException {
		// EmailCreate must run first, because every message-editing method needs pluginMessage.
		if (pluginMessage == null) {
			throw new FeedbackException("You must call EmailCreate before calling this function");
		}
	}
	/**
	 * Creates a new PluginMessage and stores it in this model.  This method must be called first before a message can be sent.
	 * @param p_from The address from which the mail is send.  This value is mandatory.
	 * @param p_to The address to which the message is sent.  This value may be {@code null}.
	 * @param p_subject The subject of the message.  This value may be {@code null}.
	 * @throws FeedbackException
	 */
	public void create(String p_from, String p_to, String p_subject)
	throws MessagingException, FeedbackException
	{
		if (p_from == null) {
			throw new FeedbackException ("from address must not be empty.");
		}

		pluginMessage = new PluginMessage(getSession());
		pluginMessage.setFrom(new InternetAddress(p_from));
		if (p_to != null) {
			pluginMessage.setRecipients(javax.mail.Message.RecipientType.TO, p_to);
		}
		if (p_subject != null) {
			// The subject is capped at 997 characters, and CR and LF are replaced with spaces so
			// the header stays on one line. For example, "a\r\nb" becomes "a  b".
			if (p_subject.length () > 997) {
			    p_subject = p_subject.substring (0, 997);
			}
			p_subject = p_subject.replaceAll("\n", " ");
			p_subject = p_subject.replaceAll("\r", " ");
			pluginMessage.setSubject(p_subject);
		}
		// Every created message carries the plugin version in X-Mailer.
		pluginMessage.setHeader("X-Mailer", "Examplesoft FileMaker Email Plugin (" + getVersionName() + ")");
		setCurrentMessage(pluginMessage);
	}
	/**
	 * set the body of the message. Body should be formatted as requested
	 * @param p_context - 
	 * @param p_body - String message to add to the body
	 * @param p_mimeType
	 * @param p_charset
	 */
	public void setBody(PluginContext p_context, String p_body, String p_mimeType, String p_charset)
	throws MessagingException, FeedbackException
	{
		_checkForExistingMessage();
				String newBody;
				String subType = p_mimeType;
				// "text/html" becomes "html". Only the prefix check ignores case; the remainder
				// keeps its case and is compared exactly.
				if (subType != null && subType.toLowerCase ().startsWith ("text/")) {
			subType = subType.substring (5);
				}
		if (p_charset != null) {
			pluginMessage.setCharacterSet(p_charset);
		}
			// HTML is merged here only when a context is given. Plain text is merged below whether
			// or not a context is given.
			if (p_context != null && "html".equals(subType)) {
				// V1-style merge fields arrive HTML-escaped as "&lt;&lt;...&gt;&gt;". Each
				// replacement shortens the text by 6 characters, so an unchanged length means none
				// were present.
				newBody = p_body.replaceAll("&lt;&lt;", "<<");
				if (newBody.length() == p_body.length()) {
					// No V1-style merge fields - so no content embedder is needed
					p_body = PluginUtils.mergeString(p_context, p_body, null, false);
				} else { // There WERE V1-style merge fields, therefore we need to fill in these merge fields manually.
					p_body = newBody.replaceAll("&gt;&gt;", ">>");
					// This path uses ContainerEmbedderFormat, which turns container fields into
					// inline cid: attachments.
					p_body = PluginUtils.mergeString(p_context, p_body, new ContainerEmbedderFormat(), false);
				}
			}
		if ("html".equals(subType)){
			pluginMessage.setHtmlText(p_body);
		} else if ("plain".equals(subType) || subType == null) {
			p_body = PluginUtils.mergeString(p_context, p_body, null, false);
			pluginMessage.setPlainText(p_body);
		} else {
			// Any other type is stored as a text part of that subtype. With no MIME type at
			// all, the plain body setter is used.
			if (p_mimeType == null) {
				pluginMessage.setBody(p_body);
			} else {
				pluginMessage.setUnknownText(p_body, subType);
			}
		}
	}
	/**
	 * Sets the email body from the specified File
	 * @param p_file
	 * @throws FeedbackException
	 * @throws MessagingException
	 * @throws IOException
	 */
	public void setBodyFile(URL p_file, boolean embedResources) throws FeedbackException, MessagingException, IOException
	{
	  _checkForExistingMessage();
	  pluginMessage.setBodyFile(p_file, embedResources);
	}
	/**
	 * Clears all of the set recipients on the message.
	 * @throws MessagingException
	 * @throws FeedbackException
	 */
	public void clearRecipients()
	throws MessagingException, FeedbackException {
		_checkForExistingMessage();
		pluginMessage.clearRecipients();
	}
	/**
	 *
	 * sets or appends recipients from a list
	 * @param p_recipient
	 * @param p_recipType
	 */
	public void newRecipients(String p_recipient, Message.RecipientType p_recipType, boolean p_append)
	throws MessagingException, FeedbackException {
		_checkForExistingMessage();
		if(p_append){
			pluginMessage.addRecipients(p_recipType, p_recipient);
		}else{
			pluginMessage.setRecipients(p_recipType, p_recipient);
		}
	}
/**
 * Adds an attachment to the current message using the data from the specified stream
 * @param p_dataStream
 * @param p_fileName
 * @throws IOException
 * @throws MessagingException
 * @throws FeedbackException
 */
	public void addAttachment(InputStream p_dataStream, 
	                          String p_fileName)
	throws IOException, MessagingException, FeedbackException {
		_checkForExistingMessage();
		if (p_dataStream == null) {
			throw new FeedbackException ("stream must not be empty.");
		}
		if (p_fileName == null) {
			throw new FeedbackException ("name must not be empty.");
		}
		ByteArrayDataSource ds = _dataSourceForContainerData(p_dataStream, p_fileName);
		ds.setName(p_fileName);
		pluginMessage.addAttachment(ds);
	}

/**
 * 
 * Adds an inline attachment to the current message using the data from the specified stream and Content-ID
 * @param p_attachmentStream
 * @param p_attachmentName
 * @param content_id
 * @throws FeedbackException 
 * @throws IOException 
 * @throws MessagingException 
 */
	public void addAttachmentInline(InputStream p_attachmentStream, 
	                             String p_attachmentName, 
	                             String content_id)
	throws FeedbackException, IOException, MessagingException
	{
	  _checkForExistingMessage();
	  if (p_attachmentStream == null) {
	    throw new FeedbackException ("stream must not be empty.");
	  } 
		if (p_attachmentName == null) {
			throw new FeedbackException ("name must not be empty.");
		}
	
		ByteArrayDataSource ds = _dataSourceForContainerData(p_attachmentStream, p_attachmentName);
		pluginMessage.addInlineAttachment(content_id, new DataHandler(ds));
	}
	/**
	 * 
	 * sets the header from the specified string, or removes it if the value is null
	 * @param p_header
	 * @param p_value
	 * @throws MessagingException 
	 * @throws FeedbackException 
	 */
	public void setHeader(String p_header, String p_value) throws MessagingException, FeedbackException {
		_checkForExistingMessage();
		if (p_header == null) {
			throw new FeedbackException ("header must not be empty.") ;
		}
		if (p_value != null) {
			// The header value is capped at 947 characters, and newlines and tabs become spaces. A
			// null value removes the header instead.
			if (p_value.length () > 947) {
			    p_value = p_value.substring (0, 947);
			}
			p_value = p_value.replaceAll("\n", " ");
			p_value = p_value.replaceAll("\t", " ");
			
			pluginMessage.setHeader (p_header, p_value);
		} else {
			pluginMessage.removeHeader(p_header);
		}
	}
 /**
  * Sets the subject of the current message from the specified string
  * @param p_subject
  * @throws MessagingException
  * @throws FeedbackException
  */
	public void setSubject(String p_subject)
	throws MessagingException, FeedbackException {
		_checkForExistingMessage();
		if (p_subject == null) {
			// A null subject is stored as an empty subject.
			p_subject = "";
		}
		pluginMessage.setSubject (p_subject);
	}
 /**
  * Send the composed message using the Transport object created in {@link #connectSMTP(String, String, String, boolean)}.
  * @throws FeedbackException
  * @throws MessagingException
  * @throws IOException 
  */
   public void send()
	throws MessagingException, FeedbackException, IOException
	{
		_checkForExistingMessage();

		// At least one recipient of any type is required before sending.
		if (pluginMessage.getAllRecipients() == null || pluginMessage.getAllRecipients().length == 0) {
			throw new FeedbackException("No recipients were specified in the message");
		}

		try {
			_sendMessage (pluginMessage);
		} catch (javax.mail.MessagingException m) {
			// An "[EOF]" failure from SMTPSendFailedException, matched by class name, is turned
			// into a reconnect hint. Every other MessagingException is rethrown unchanged.
			if ("[EOF]".equals (m.getMessage())) {
				if (m.getClass().getName().endsWith("SMTPSendFailedException")) {
					throw new FeedbackException("You have been disconnected from the outgoing mail server, try disconnecting and reconnecting");
				}
			}
			// still here? rethrow
			throw m;
		}
	}

	/**
	 * returns the pluginMessage that is (most recently) constructed.  This should only be used by other methods within this model.
	 * @return the current PluginMessage
	 */
	PluginMessage getPluginMessage() {
		return pluginMessage;
	}
		
	/**
	 * Sends the specified email message
	 * @param p_mailMessage The message that will be sent.
	 * @throws MessagingException
	 * @throws FeedbackException
	 * @throws IOException 
	 */
	private void _sendMessage(PluginMessage p_mailMessage) 
	throws MessagingException, FeedbackException, IOException
	{
		log.log(Level.FINE, "Delivering " + p_mailMessage + " to " + p_mailMessage.getAllRecipients().length + " recipient(s)");
		if (smtpTransport == null) {
			throw new FeedbackException("You must call EmailConnectSMTP before using this function");
		}
		// The MIME message is built fresh on every send. saveChanges() updates the headers,
		// including the Message-ID that is read after sending.
		Message message = p_mailMessage.buildMimeMessage();
		message.setSentDate(new Date());
		message.saveChanges ();
		if (smtpTransport != null) {
			smtpTransport.sendMessage (message, p_mailMessage.getAllRecipients());
		} else {
			javax.mail.Transport.send(message);
		}
		// This is recorded only after sendMessage returns without throwing.
		lastSentMessageId = ((MimeMessage) message).getMessageID();
		p_mailMessage.setDidSend (true);
		log.fine("Finished delivering message");
	}
/**
 * accesses the message id of the last sent message
 */
	public String getLastSentMessageId() {
	  return lastSentMessageId;
	}
	/**
	 * returns the version of this plugin
	 * @return String
	 */
	public String getVersionName() {
		return EmailerModel.VERSION_NAME;
	}

	/**
	 * validates the specified email address.
	 * @param p_emailAddress The address to validate.
	 */
	public void validateEmailAddress(String p_emailAddress)
	throws AddressException {
		InternetAddress[] internetAddresses = InternetAddress.parse(p_emailAddress, true);
		for (int i = 0; i < internetAddresses.length; i++) {
			InternetAddress internetAddress = internetAddresses[i];
			String address = internetAddress.toString();
			int atIndex = address.indexOf('@');
			if (atIndex <= 0) {
			    throw new AddressException ("Missing '@' sign");
			}
			int dotIndex = address.indexOf('.', atIndex);
			if (dotIndex == -1) {
			    throw new AddressException ("Invalid domain");
			}
		}
	}

	/**
	 * Connects to a mail store to read messages
	 * @param mailServer Host or host:port
	 * @param username
	 * @param p_password
	 * @param p_protocol store protocol, e.g. "pop3", "pop3s", "imap" or "imaps"
	 * @throws MessagingException
	 * @throws FeedbackException
	 */
	public void connectInbound(String mailServer, String username, String p_password, String p_protocol) throws MessagingException, FeedbackException {
	  if (mailServer == null) {
	    throw new FeedbackException ("mailServer must not be empty.");
	  }
	  if (p_protocol == null) {
	    throw new FeedbackException ("protocol must not be empty.");
	  }
		p_protocol = p_protocol.toLowerCase();
		boolean ssl = p_protocol.equals("imaps") || p_protocol.equals("pops") || p_protocol.equals("pop3s");

		// Unlike SMTP, a matching connected store is reused with no time limit.
		String uniqueCheck = mailServer + ":" + username + ":" + p_password + ":" + p_protocol;
		if (uniqueCheck.equals (activeInboundConnect) && inboundStore.isConnected ()) {
			log.log (Level.INFO, "Already connected to " + p_protocol + " server " + mailServer + ", username " + username);
			return;
		}
		
		closeQuietly(inboundStore);

		// is there a port in the url? if so, extract it
		int port = -1;
		int n = mailServer.indexOf(':');
		if (n > 0) {
			port = Integer.parseInt(mailServer.substring(n + 1));
			mailServer = mailServer.substring(0, n);
		}
		
		log.info ("Connecting to " + p_protocol + " server " + mailServer + ", username " + username + ", port=" + port);
		try {
			inboundStore = getSession().getStore(p_protocol);
			inboundStore.connect(mailServer, port, username, p_password);
			// The key is stored only after a successful connect, so a failed attempt is never
			// reused.
			activeInboundConnect = uniqueCheck;
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException ("protocol should be one of 'pop3', 'pop3s' (ssl), 'imap', 'imaps' (ssl).", ex);
		}

		// A new inbound connection clears the current message.
		setCurrentMessage((PluginMessage) null);
		log.info ("Connected.");
	}
/**
 * returns true if current server is POP.  If there is no connection, returns false.
 */
	public boolean connectionIsPop() {
		// The protocol is the last part of the connection key, so a suffix check identifies POP.
		return activeInboundConnect != null
			&& (activeInboundConnect.endsWith("pop") || activeInboundConnect.endsWith("pop3") || activeInboundConnect.endsWith("pop3s") || activeInboundConnect.endsWith("pops"));
	}

	/**
	 * returns a List of Strings that describe the mailboxes on the server we're connected to.
	 */
	public List listMailboxes(String whichFolder, boolean recursive)
	throws MessagingException, FeedbackException
	{
		_checkInboundConnection();

		List result = new LinkedList();
		javax.mail.Folder folder;
		if (whichFolder == null) {
			folder = inboundStore.getDefaultFolder ();
		} else {
			folder = inboundStore.getFolder(whichFolder);
		}
		Folder[] folders = folder.list ();
		for (int i = 0; i < folders.length; i++) {
			Folder eachFolder = folders[i];
			_addFolderToList(eachFolder, result, recursive);
		}

		return result;
	}

	private void _addFolderToList(javax.mail.Folder p_folder, List p_result, boolean p_recursive) throws MessagingException {
		String folderName = p_folder.getFullName ();
		p_result.add (folderName);
		// Recursion only enters folders that can hold folders. A listing failure is logged and
		// skipped; the folder's own name has already been added.
		if (p_recursive && (p_folder.getType () & javax.mail.Folder.HOLDS_FOLDERS) > 0) {
			try 
			{
				Folder[] folders = p_folder.list ();
				for (int i = 0; i < folders.length; i++) {
					Folder eachFolder = folders[i];
					_addFolderToList(eachFolder, p_result, p_recursive);
				}
			} catch (javax.mail.MessagingException mEx) {
				log.log(Level.SEVERE, "Could not list subfolders for " + folderName);
			}
		}
	}

	/**
	 *
	 * Reads in the messages from the connected store using the specified params
	 * @param p_params
	 * @throws FeedbackException
	 */
	public Message[] readMessages(java.util.Properties p_params)
	throws MessagingException, IOException, TransformerConfigurationException, SAXException, FeedbackException
	{
		if (inboundStore == null || !inboundStore.isConnected()) {
			throw new FeedbackException("You must call EmailConnectPOP or EmailConnectIMAP before reading messages");
		}

		if (p_params == null) {
		  throw new FeedbackException ("properties must not be empty.");
		}
		String _mailbox = p_params.getProperty("mailbox");
		if (_mailbox == null) {
			_mailbox = "INBOX";
		}

		javax.mail.Folder folder = inboundStore.getFolder(_mailbox);
		folderMode = javax.mail.Folder.READ_WRITE;
		// When "readonly" is not given, IMAP folders open read-only and POP folders open
		// read-write.
		if (stringToBoolean (p_params.getProperty("readonly"), !connectionIsPop())) {
			folderMode = javax.mail.Folder.READ_ONLY;
		}
		// try to close last-accessed folder (exceptions are only logged)
		try {
			// The previous folder is closed before the new one is opened, so at most one folder is
			// held open at a time.
			closeLastAccessedFolder();
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not close last accessed folder " + lastAccessedFolder, e);
		}
		folder.open(folderMode);
		lastAccessedFolder = folder;
		
		List terms = createSearchTerms(p_params);

		// and get number of messages to skip / max to return
		Integer skip = stringToInteger(p_params.getProperty(PROP_SKIP));
		if (skip != null && skip.intValue() < 0) {
			throw new FeedbackException("skip parameter cannot be a negative number");
		}
		Integer max = stringToInteger(p_params.getProperty(PROP_MAX));
		if (max != null && max.intValue() < 0) {
			throw new FeedbackException("max parameter cannot be a negative number");
		}

		//run search
		javax.mail.Message[] messages;
		// The UID path applies only to IMAP folders and only when the "uid" key is present.
		if (folder instanceof IMAPFolder && p_params.containsKey ("uid")) { // messages by uid
			// Only messages newer than the given UID are wanted: uid=41 gives a range starting at
			// 42, and the end of -1 means "up to the last UID". A non-numeric value throws
			// NumberFormatException. On this path the search terms, skip and max are not applied.
			long uidRange = Long.parseLong (p_params.getProperty ("uid")) + 1;
		    IMAPFolder imapFolder = (IMAPFolder) folder;
		    messages = imapFolder.getMessagesByUID (uidRange, -1);
		    // a single returned message with a lower uid is not a newer message
		    if (messages.length == 1 && imapFolder.getUID (messages[0]) < uidRange) {
		    	messages = new javax.mail.Message[0];
		    }
		} else if (terms.isEmpty ()) {
			if (skip == null && max == null) {
				log.log(Level.INFO, "Getting all messages from folder " + folder);
				messages = folder.getMessages ();
			} else {
				log.log(Level.INFO, "Getting messages from folder " + folder + ", skip=" + skip + ", max=" + max);
				// Skip and max become 1-based message numbers. For example, skip=10 and max=5 give
				// messages 11 to 15. With no max, the range runs to the end, and the end is then
				// clamped to the message count.
				int start = (skip == null) ? 1 : 1 + skip.intValue();
				int end = (max == null) ? Integer.MAX_VALUE : start + max.intValue() - 1;
				int messageCount = folder.getMessageCount();
				if (start > messageCount) {
					// Returning here leaves the folder open as lastAccessedFolder and skips the
					// fetch step.
					return new Message[0];
				} else {
					end = Math.min(end, messageCount);
					messages = folder.getMessages(start, end);
				}
			}
		} else {
			log.log(Level.INFO, "Searching for messages in folder " + folder + " using terms " + terms);
			// All given criteria must match together.
			SearchTerm masterTerm = new AndTerm((SearchTerm[]) terms.toArray(new SearchTerm[0]));
			messages = folder.search (masterTerm);
			if (skip != null || max != null) {
				// Search results are trimmed after the search. Skip is capped at the result count,
				// so too large a skip gives an empty array. For example, 8 results with skip=5 and
				// max=10 give length 3, which copies elements 5 to 7.
				int skipInt = (skip == null) ? 0 : Math.min(skip.intValue(), messages.length);
				int length = messages.length - skipInt;
				if (max != null && max.intValue() < length) {
					length = max.intValue();
				}
				Message[] tmpMessages = new Message[length];
				System.arraycopy(messages, skipInt, tmpMessages, 0, length);
				messages = tmpMessages;
			}
		}
		
		// put messages in local cache and return
		log.log(Level.INFO, "Fetching found messages");
		FetchProfile fetchProfile = new FetchProfile();
		// the attachments property is read, but content info is always fetched
		if (stringToBoolean(p_params.getProperty (PROP_ATTACHMENTS), DEFAULT_ATTACHMENT_ENABLE)) {
		}
		fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
		fetchProfile.add(FetchProfile.Item.ENVELOPE);
		fetchProfile.add(FetchProfile.Item.FLAGS);
		try {
			folder.fetch(messages, fetchProfile);
		} catch (MessagingException ex) {
			log.log(Level.WARNING,
				"Error while reading messages. Disabling fetch profile to fetch only envelopes. This results in slower performance, but errors can be caught on a per-message basis",
				ex);
			// An empty FetchProfile prefetches nothing, so each message loads its data on first
			// access and a failure shows up only for that message. If this second fetch also
			// throws, the exception reaches the caller.
			folder.fetch(messages, new FetchProfile());
			
		}
		return messages;
	}

	private List createSearchTerms(Properties p_params) {
		List terms = new LinkedList();
		// create search terms
		String val = p_params.getProperty("from");
		if (val != null) {
			terms.add(new FromStringTerm(val));
		}
		val = p_params.getProperty("to");
		if (val != null) {
			terms.add(new RecipientStringTerm(Message.RecipientType.TO, val));
		}
		val = p_params.getProperty("subject");
		if (val != null) {
			terms.add(new SubjectTerm(val));
		}
		val = p_params.getProperty("messageId");
		if (val != null) {
			terms.add(new MessageIDTerm(val));
		}
		val = p_params.getProperty("body");
		if (val != null) {
			terms.add(new BodyTerm(val));
		}
		val = p_params.getProperty("dateFrom");
		if (val != null) {
			Date date = stringToDate(val);
			// Dates are parsed with the FileMaker date parser. An unparseable date fails the whole
			// read.
			terms.add(new SentDateTerm(SentDateTerm.GE, date));
		}
		val = p_params.getProperty("dateTo");
		if (val != null) {
			Date date = stringToDate(val);
			terms.add(new SentDateTerm(SentDateTerm.LE, date));
		}
		val = p_params.getProperty("flagged");
		if (val != null) {
			// A flag value of "1" or "true" (in any case) searches for messages with the flag. Any
			// other value searches for messages without it.
			terms.add(new FlagTerm (new Flags(Flags.Flag.FLAGGED), stringToBoolean (val, false)));
		}
		val = p_params.getProperty("deleted");
		if (val != null) {
			terms.add(new FlagTerm (new Flags(Flags.Flag.DELETED), stringToBoolean (val, false)));
		}
		// "read" is a valid synonym for viewed
		val = p_params.getProperty("read");
		if (val == null) {
			val = p_params.getProperty("viewed");
		}
		if (val != null) {
			terms.add(new FlagTerm (new Flags (Flags.Flag.SEEN), stringToBoolean (val, false)));
		}
		return terms;
	}

	/**
	 * throws a feedbackException if {@link #inboundStore} is null.
	 */
	private void _checkInboundConnection()
	throws FeedbackException
	{
		if (inboundStore == null) {
			throw new FeedbackException("You must call EmailConnectIMAP or EmailConnectPOP before reading data from an email server");
		}
	}

	Integer stringToInteger (String p_val)
		{
			if (p_val == null || p_val.length () == 0) {
				return null;
			}
			// Empty text means "not given". Non-numeric text throws NumberFormatException.
			return Integer.valueOf (p_val);
		}

	boolean stringToBoolean (String p_val, boolean p_default)
		{
			if (p_val == null || p_val.length () == 0) {
				return p_default;
			}
			// "1" or a case-insensitive "true" means true. Any other non-empty text means false.
			// Null or empty text returns the default.
			return "1".equals (p_val) || Boolean.valueOf (p_val).booleanValue();
		}

	private Date stringToDate(String val)
	{
		Date date;
		try {
			date = PluginUtils.dateforFmString(val);
		} catch (ParseException e) {
			// The ParseException is rethrown unchecked so callers need not declare it.
			throw new RuntimeException(e);
		}
		return date;
	}
	
	/**
	 * Returns the folder last accessed by {@link #readMessages(Properties)}
	 * @return The current {@link Folder}
	 */
	public Folder getFolder () {
		return lastAccessedFolder;
	}

	public void bodySubstitute(String searchString, String replaceString) 
	throws FeedbackException, MessagingException
	{
		_checkForExistingMessage();
		pluginMessage.bodySubstitute(searchString, replaceString);
	}
	public boolean folderModeIsReadOnly() {
		return folderMode == javax.mail.Folder.READ_ONLY;
	}
	
	public void moveCurrentMessage(String folder)
		throws FeedbackException, MessagingException, IOException
	{
		if (folder == null) {
			throw new FeedbackException ("You did not specify a folder to move the message to");
		}
		_checkInboundConnection();
		// Moving is refused on POP connections.
		if (connectionIsPop()) {
			throw new FeedbackException("Moving messages is only supported by IMAP mailboxes");
		}
		if (currentMessage == null) {
			throw new FeedbackException("Before moving a message you must call EmailCreate (for copying outgoing message) or EmailGetNextMessage (for moving incoming messages)");
		}

		javax.mail.Folder f = inboundStore.getFolder (folder);
		if (f == null) {
			throw new FeedbackException("Could not get folder '" + folder + "'");
		} else if (!f.exists()) {
			// A missing target folder is created to hold messages before the append.
			f.create (javax.mail.Folder.HOLDS_MESSAGES);
		}

  	javax.mail.Message toAppend;
		// An incoming message is appended as it is. An outgoing one is built fresh and, if it has
		// no sent date, is given one.
		if (currentMessage instanceof javax.mail.Message) {
			toAppend = (javax.mail.Message) currentMessage;
		} else if (currentMessage instanceof PluginMessage) {
			toAppend = ((PluginMessage) currentMessage).buildMimeMessage();
			
			// give the appended copy a sent date if it has none
			if (toAppend.getSentDate() == null) 
			{
			  toAppend.setSentDate (new Date());
			}

		} else {
			throw new IllegalStateException ("currentMessage is not a javax.mail.Message or com.nortetix.emailplugin.PluginMessage");
		}
		f.appendMessages(new javax.mail.Message[] {toAppend});
	}

	public void setCurrentMessage(PluginMessage p_currentMessage) {
		currentMessage = p_currentMessage;
	}
	public void setCurrentMessage(MimeMessage p_recipientMessage) {
		currentMessage = p_recipientMessage;
	}

	/**
	 * An instance of this class is used during "setMessageBody" calls when the user has specified V1-style inline images.
	 */
	private class ContainerEmbedderFormat extends Format {
		/**
		 * The counter starts at 1 and grows only after a successful attach. The content ID
		 * combines the current time with the counter, as in "att<millis>x1".
		 */
		private int attachCount = 1;

		@Override
		public StringBuffer format(Object p_containerRef, StringBuffer p_appendTo, FieldPosition p_position) {
			FMData data = (FMData)p_containerRef;
			FMBinaryInterface fmBinary = data.getFMBinary ();
			// A container with no stream types holds text, which is merged into the body as-is.
			if (fmBinary.getStreamTypes ().isEmpty ()) {
				// string data .. just append as-is
				String stringData = data.getStringData();
				p_appendTo.append(stringData);
				log.log (Level.FINE, "Converting merge field '" + stringData + "'");
			} else {
				String id = "att" + System.currentTimeMillis() + "x" + attachCount;
				log.log (Level.INFO, "Inlining container " + p_containerRef + " into email image as contentId " + id);
				try {
					pluginMessage.addInlineAttachment (id, new DataHandler(_dataSourceForContainerData(fmBinary.getBestInputStream(), fmBinary.getFileName())));
					p_appendTo.append("cid:").append(id);
					attachCount++;
				} catch (Throwable p_throwable) {
					throw new IllegalStateException("Could not attach inline binary data for " + fmBinary, p_throwable);
				}
			}
			return p_appendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			// This format only formats; parsing is not supported.
			throw new AbstractMethodError("Not Implemented");
		}
	}
}

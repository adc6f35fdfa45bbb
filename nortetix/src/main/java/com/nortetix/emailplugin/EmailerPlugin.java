/*
 * Exposes email functions to a FileMaker-style host. Public methods come in pairs: a Prototype
 * method that returns the argument signature text, and the function itself, which usually
 * delegates to the shared EmailerModel and returns successValue(). Outgoing mail is built in steps
 * on the model (create, body, recipients, attachments, headers). It is then sent either directly
 * or through SendWorker on a separate thread. EmailReadMessages fetches incoming mail and writes
 * one row per message into a temporary XML export file, returning that file's URL; it can also
 * cache the rows in memory as Object[] arrays indexed by the DATA_ constants. EmailGetNextMessage
 * walks that cache, and EmailReadMessageValue and EmailMessageSetFlag act on the row it last
 * returned, so callers must keep that call order.
 */
package com.nortetix.emailplugin;

import com.nortetix.database.FMPXMLExport2;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ZipCreator;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.swing.FMProgressDialog;
import com.sun.mail.imap.IMAPFolder;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

public class EmailerPlugin extends RegisterablePlugin {
	/**
	 * Created in init. Every function delegates to it, and SendWorker reads it directly so it can
	 * send from its own thread.
	 */
	EmailerModel model;
	
	/**
	 * Static and package-visible so that SendWorker logs through the same logger.
	 */
	static final Logger log = Logger.getLogger(EmailerPlugin.class.getName());
	
	private static final VersionInfo VERSION_INFO = new VersionInfo((byte) 1, EmailerModel.VERSION_NAME, "7/1/2008");
	
	/**
	 * Holds the rows cached by the last EmailReadMessages when caching is on. It is null when
	 * caching is off or after EmailDisconnect, and in that state EmailGetNextMessage throws.
	 */
	private List/*Object[]*/ inMemoryMessages;
	/**
	 * Created lazily by the first EmailGetNextMessage after a read. Each read and each disconnect
	 * reset it to null, so iteration restarts on the new rows.
	 */
	private Iterator inMemoryIterator;
	/**
	 * The row last returned by EmailGetNextMessage, read by EmailReadMessageValue and by flag
	 * setting. It stays on the last row once the iterator is exhausted.
	 */
	private Object[] inMemoryMessageData;
	
	private DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	
	/**
	 * These are positions in each cached row. They must match both the order of the fields array
	 * and the order of the row built in exportMessages; for example, index 5 is the subject field
	 * and also the subject value.
	 */
	private static final int DATA_FROM = 0;
	private static final int DATA_TO = 1;
	private static final int DATA_CC = 2;
	private static final int DATA_BCC = 3;
	private static final int DATA_REPLY_TO = 4;
	private static final int DATA_SUBJECT = 5;
	private static final int DATA_MESSAGE_NUMBER = 6;
	private static final int DATA_SENT_DATE = 7;
	private static final int DATA_RECEIVED_DATE = 8;
	private static final int DATA_CONTENT = 9;
	private static final int DATA_MESSAGE_ID = 10;
	private static final int DATA_ATTACHMENTS = 11;
	private static final int DATA_READ = 12;
	private static final int DATA_FLAGGED = 13;
	private static final int DATA_REPLIED = 14;
	private static final int DATA_DELETED = 15;
	private static final int DATA_MESSAGE = 16;
	private static final int DATA_UID = 17;
	private static final int DATA_HTML = 18;
	
	/**
	 * Set by the progress dialog's cancel button and polled by the reading thread, so it is
	 * volatile. It is reset at the start of each read.
	 */
	private volatile boolean didCancel;
	/**
	 * Non-null only while a read with a progress dialog is running. exportMessages and
	 * PartExtractor use its presence to decide whether to update progress and honour a cancel.
	 */
	private FMProgressDialog dialog;

	/**
	 * The result file of the last read without a progress dialog; it is deleted before the next
	 * such read replaces it.
	 */
	protected File lastReadMessagesFile;

	/**
	 * The result file of the last read with a progress dialog, tracked apart from
	 * lastReadMessagesFile. It is deleted only once the next progress read has succeeded.
	 */
	private File prevFile;

	public VersionInfo getVersion() {
		return VERSION_INFO;
	}
	
	public QuadChar getShortId() {
		return new QuadChar("3MLR");
	}
	
	public String getName() {
		return "360Works Email";
	}
	
	public short getProductCode() {
		return 16;
	}
	
	public String getHelpText() {
		return
			"Send and receive email messages from FileMaker client " +
			"or web publishing engine";
	}
	
	/**
	 * Must run before any function, because every function uses the model created here.
	 */
	public void init() {
		log.info("Called init in EmailerPlugin; creating a new model. Email Plugin " +
				"version is " + EmailerModel.VERSION_NAME);
		model = new EmailerModel();
		PluginUtils.loadFmkitProperties();
	}

	public String EmailRegisterPrototype() {
		return "licenseKey ; registeredTo";
	}
	public FMType EmailRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
		return defaultRegister(licenseKey, registeredTo);
	}
	public FMType EmailLicenseInfo() {
		return defaultLicenseInfo();
	}
	public FMType EmailVersion() {
		return defaultVersion();
	}
	public FMType EmailLastError() {
		return defaultLastError();
	}
	/**
	 * Only EmailReadMessages and EmailSend are flagged as GUI functions; the superclass still
	 * supplies the return value for every function.
	 */
	public boolean customizeFunction(StaticFunction eachFunction) {
		if (eachFunction.getName().equals("EmailReadMessages")) {
			eachFunction.setGuiFunction(true);
		} else if (eachFunction.getName().equals("EmailSend")) {
			eachFunction.setGuiFunction(true);
		}
		return super.customizeFunction(eachFunction);
	}
	
	/**
	 * "from ; to ; subject"
	 */
	public String EmailCreatePrototype() {
		return "from ; to ; subject";
	}
	public FMType EmailCreate(String from, String to, String subject)
			throws MessagingException, FeedbackException {
		model.create(from, to, subject);
		return successValue();
	}
	
	/**
	 * "body { ; contentType ; characterSet }"
	 */
	public String EmailSetBodyPrototype() {
		return "body { ; contentType ; characterSet }";
	}
	public FMType EmailSetBody(FMTextReader body, String contentType, String characterSet)
	throws MessagingException, FeedbackException, IOException {
		// A missing character set falls back to UTF-8, while contentType is passed on as given,
		// even when null.
		if (characterSet == null) characterSet = "UTF-8";
		String s;
		if (body != null) {
			// The reader's length only sets the initial capacity; readerAsString appends the whole
			// text. A null body sets an empty body rather than keeping the previous one.
			StringBuffer buffer = new StringBuffer((int) body.getLength());
			IOUtils.readerAsString(body, buffer);
			s = buffer.toString();
		} else {
			s = "";
		}
		EmailSetBody(s, contentType, characterSet);
		return successValue();
	}
	/**
	 * Used by the public overload and by EmailQuickSend. It applies no UTF-8 default, so
	 * EmailQuickSend hands the model a null character set.
	 */
	private void EmailSetBody(String s, String contentType, String characterSet)
		throws MessagingException, FeedbackException {
		
		model.setBody(getContext(), s, contentType, characterSet);
	}
	
	/**
	 * "url ; embedResources"
	 */
	public String EmailSetBodyFilePrototype() {
		return "url ; embedResources";
	}
	public FMType EmailSetBodyFile(String url, boolean embedResources)
			throws FeedbackException, MessagingException, IOException {
		URL urlObject = null;
		// The URL text is checked for read access before it is parsed. A malformed URL and a
		// missing target both become FeedbackException messages for the caller.
		if (url == null) throw new FeedbackException("url must not be empty.");
		PluginUtils.checkRead(url);
		try {
			urlObject = new URL(url);
		} catch (MalformedURLException e) {
			throw new FeedbackException("Invalid URL");
		}
		
		try {
			model.setBodyFile(urlObject, embedResources);
		} catch (FileNotFoundException e) {
			throw new FeedbackException("File not found: " + url);
		}
		return successValue();
	}
	
	public String EmailRecipientsPrototype() {
		return "to_addresses { ; append }";
	}
	public FMType EmailRecipients(String to_addresses, boolean append)
			throws MessagingException, FeedbackException {
		// A null address list leaves the recipients untouched, whatever append is, and still
		// reports success.
		if (to_addresses != null) {
			model.newRecipients(to_addresses, Message.RecipientType.TO, append);
		}
		return successValue();
	}
	
	public String EmailCCRecipientsPrototype() {
		return "cc_addresses { ; append }";
	}
	public FMType EmailCCRecipients(String cc_addresses, boolean append)
			throws MessagingException, FeedbackException {
		// Same null handling as EmailRecipients.
		if (cc_addresses != null) {
			model.newRecipients(cc_addresses, Message.RecipientType.CC, append);
		}
		return successValue();
	}
	
	public String EmailBCCRecipientsPrototype() {
		return "bcc_addresses { ; append }";
	}
	public FMType EmailBCCRecipients(String bcc_addresses, boolean append)
			throws MessagingException, FeedbackException {
		// Same null handling as EmailRecipients.
		if (bcc_addresses != null) {
			model.newRecipients(bcc_addresses, Message.RecipientType.BCC, append);
		}
		return successValue();
	}
	
	public String EmailClearRecipientsPrototype() { return ""; }
	public FMType EmailClearRecipients() throws MessagingException, FeedbackException {
		model.clearRecipients();
		return successValue();
	}
	
	public String EmailAttachFilePrototype() { return "data"; }
	
	public FMType EmailAttachFile(FMData data)
	throws MessagingException, IOException, FeedbackException {
		// Empty input is a no-op that still reports success.
		if (data == null) return successValue();
		InputStreamInfo inputStreamInfo = null;
		File tmpFile = null;
		// A FileNotFoundException is recovered only when the path names a directory or bundle,
		// which is zipped instead; any other missing path rethrows the exception.
		try {
			inputStreamInfo = PluginUtils.getInputStreamInfo(data, getContext());
		} catch (FileNotFoundException e) {
			File dir = PluginUtils.fileForFMPath(data.getStringData());
			if (!dir.isDirectory()) {
				// exception wasn't caused by file being a directory
				throw e;
			}
			
			// file was a directory, create a temporary zip, and return *that*
			tmpFile = File.createTempFile("360plugin", ".zip");
			log.log(Level.INFO, "Attach was passed a directory or a bundle at '" + dir +
					"'. Creating temporary zip file at '" + tmpFile + "'");
			// The zip is limited by setMaximumZipSize and named after the directory, so a folder
			// called Reports is attached as Reports.zip.
			ZipCreator creator = new ZipCreator();
			creator.setMaximumZipSize(10485760L);
			creator.createZip(dir, tmpFile);
			
			inputStreamInfo = new InputStreamInfo(new FileInputStream(tmpFile),
					dir.getName() + ".zip",
					tmpFile.length());
		}
		// The finally block closes the stream and removes any temporary zip, whether or not
		// addAttachment succeeds.
		InputStream stream = inputStreamInfo.getStream();
		try {
			model.addAttachment(stream, inputStreamInfo.getName());
		} finally {
			stream.close();
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
		return successValue();
	}

	public String EmailAttachFileInlinePrototype() { return "data ; contentId"; }
	public FMType EmailAttachFileInline(FMData data, String contentId)
			throws IOException, MessagingException, FeedbackException {
		// Unlike EmailAttachFile, empty data returns null instead of success, and a contentId is
		// mandatory.
		if (data == null) return null;
		if (contentId == null) {
			throw new FeedbackException("You must supply a contentId to EmailAttachFileInline");
		}
		InputStreamInfo inputStreamInfo = PluginUtils.getInputStreamInfo(data, getContext());
		InputStream stream = inputStreamInfo.getStream();
		try {
			model.addAttachmentInline(stream, inputStreamInfo.getName(), contentId);
		} finally {
			stream.close();
		}
		return successValue();
	}
	
	public String EmailSendPrototype() { return ""; }
	public FMType EmailSend()
			throws MessagingException, FeedbackException, IOException {
		model.send();
		return successValue();
	}
	/**
	 * With TRUE and a display, sends through SendWorker on its own thread while a modal dialog
	 * shows, then rethrows the worker's failure; otherwise sends directly. EmailQuickSend calls it.
	 */
	private FMType EmailSend(Boolean showProgressDialog)
			throws Throwable {
		if (!Boolean.TRUE.equals(showProgressDialog) || Boolean.getBoolean("java.awt.headless")) {
			return EmailSend();
		}
		// A one-slot array lets the worker thread hand its failure back, since the anonymous and
		// worker code can only share final locals.
		final Throwable[] exception = new Throwable[1];
		final JDialog sendDialog = new JOptionPane("Sending message...", JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, new Object[0]).createDialog(JOptionPane.getRootFrame(), "Sending Email");
		final Thread workerThread = new Thread(new SendWorker(this, exception, sendDialog));
		workerThread.start();
		// SendWorker closes the dialog on the event thread, so it cannot slip in between this check
		// and the showing: a send that ended first is seen here, a later one ends the modal loop.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				if (workerThread.isAlive()) sendDialog.setVisible(true);
			}
		});
		// join waits for the send even if the dialog never showed, and it makes the worker's write
		// to exception[0] visible to this thread.
		workerThread.join();
		if (exception[0] != null) {
			throw exception[0];
		}
		return successValue();
	}
	
	/**
	 * "header ; value"
	 */
	public String EmailSetHeaderPrototype() {
		return "header ; value";
	}
	public FMType EmailSetHeader(String header, String value)
			throws MessagingException, FeedbackException {
		model.setHeader(header, value);
		return successValue();
	}
	
	public String EmailOutgoingMessageIdPrototype() { return ""; }
	public FMType EmailOutgoingMessageId() {
		// A missing id is recorded as the last error rather than thrown, and the call still
		// returns text built from the null id.
		if (model.getLastSentMessageId() == null) {
			FeedbackException t = new FeedbackException("You must send a message before calling EmailOutgoingMessageId");
			log.log(Level.WARNING, "Invalid state", t);
			setLastError(t);
		}
		return new FMText(model.getLastSentMessageId());
	}
	
	/**
	 * "host_address_deprecated { ; user_deprecated ; password_deprecated }"
	 */
	public String EmailConnectPrototype() {
		return "host_address_deprecated { ; user_deprecated ; password_deprecated }";
	}
	/**
	 * Connects over SMTP with no extra flags, so ssl stays at its false default.
	 */
	public FMType EmailConnect(String host_address, String user, String password)
			throws MessagingException, FeedbackException {
		return EmailConnectSMTP(host_address, user, password, null);
	}
	
	public String EmailDisconnectPrototype() { return ""; }
	/**
	 * Disconnecting also drops the cached rows, the iterator and the current row.
	 * EmailGetNextMessage and EmailReadMessageValue then fail until the next read.
	 */
	public FMType EmailDisconnect()
			throws MessagingException {
		model.disconnect();
		inMemoryMessages = null;
		inMemoryIterator = null;
		inMemoryMessageData = null;
		return successValue();
	}

	public String EmailSetSubjectPrototype() { return "subject"; }
	public FMType EmailSetSubject(String subject)
			throws MessagingException, FeedbackException {
		model.setSubject(subject);
		return successValue();
	}
	
	public String EmailQuickSendPrototype() {
		return "from ; to ; subject ; body {; attachment }";
	}
	public FMType EmailQuickSend(String from, String to, String subject,
			String body, FMData attachment)
			throws Throwable, IOException, FeedbackException {
		// Runs the compose steps in order. The attachment is skipped when it is null or empty.
		// Sending takes the progress-dialog path, which falls back to a direct send when headless.
		EmailCreate(from, to, subject);
		EmailSetBody(body, null, null);
		if (attachment != null && !attachment.isEmpty()) {
			EmailAttachFile(attachment);
		}
		EmailSend(Boolean.TRUE);
		return successValue();
	}
	
	public String IsValidEmailPrototype() { return "email"; }
	/**
	 * Gives three outcomes: empty input returns null, an address the model accepts returns
	 * successValue(), and an address it rejects returns 0.
	 */
	public FMType IsValidEmail(String email) {
		if (email == null || email.length() == 0) {
			return null;
		}
		try {
			model.validateEmailAddress(email);
			return successValue();
		} catch (AddressException e) {
			return new FMNumber(0);
		}
	}
	
	public String EmailListMailboxesPrototype() {
		return "{ ; parent ; recursive }";
	}
	public FMType EmailListMailboxes(String parent, boolean recursive)
			throws MessagingException, FeedbackException {
		List mailboxNames = model.listMailboxes(parent, recursive);
		StringBuffer result = new StringBuffer();
		String delim = "";
		// For example, mailboxes INBOX and Sent give INBOX, a CR, then Sent; an empty list gives
		// empty text.
		for (Iterator iterator = mailboxNames.iterator(); iterator.hasNext();) {
			String eachName = (String) iterator.next();
			result.append(delim).append(eachName);
			// always CR-delimited
			delim = "\r";
		}
		return new FMText(result.toString());
	}
	
	/**
	 * "{ flag1 ; flag2 ; ... }"
	 */
	public String EmailReadMessagesPrototype() { return "{ flag1 ; flag2 ; ... }"; }
	/**
	 * The flags are turned into properties by PluginUtils.convertKeyValuesToMap. progress (default
	 * false, and forced off when headless) selects the threaded dialog path. cache (default true)
	 * decides whether rows are kept for EmailGetNextMessage. attachments (default false) is read
	 * later in _readMessages. Either path returns the URL of the XML export file as text.
	 */
	public FMType EmailReadMessages(String[] flags) throws Throwable {
		Properties props = new Properties();
		if (flags != null && flags.length > 0) {
			props = PluginUtils.convertKeyValuesToMap(flags);
		}
		log.log(Level.INFO, "EmailReadMessages called flags=" + props);

		boolean progress = model.stringToBoolean(props.getProperty("progress"), false);
		if (Boolean.getBoolean("java.awt.headless")) {
			progress = false;
		}
		boolean saveInMemory = model.stringToBoolean(props.getProperty("cache"), true);
		// A fresh list replaces any earlier cache. The iterator, the current row and the cancel
		// flag are also reset, so nothing from the previous read survives.
		if (saveInMemory) {
			inMemoryMessages = new LinkedList();
		} else {
			inMemoryMessages = null;
		}
		
		inMemoryIterator = null;
		inMemoryMessageData = null;
		didCancel = false;
		// The worker runs the read while this thread blocks in showDialog. The worker's finally
		// closes the dialog, which ends that block, and clears the field so later exports skip
		// progress updates.
		if (progress) {
			dialog = new FMProgressDialog(JOptionPane.getRootFrame(),
					"Reading Message Data") {
				public void onCancel() { didCancel = true; }
			};
			// Show indeterminate progress while first downloading the message objects
			// (once that is done, the dialog switches to determinate)
			dialog.setIndeterminate(true);
			
			// One-slot arrays carry the result file and any failure out of the worker thread.
			final File[] file = new File[1];
			final Throwable[] exception = new Throwable[1];
			final Properties workerProps = props;
			Thread workerThread = new Thread(new Runnable() {
				public void run() {
					log.log(Level.INFO, "Starting worker thread");
					try {
						file[0] = _readMessages(workerProps);
					} catch (Throwable e) {
						exception[0] = e;
					} finally {
						if (dialog != null) {
							log.log(Level.INFO, "Closing dialog");
							dialog.close();
							dialog = null;
						}
					}
				}
			});
			workerThread.start();
			try {
				log.log(Level.INFO, "Showing dialog");
				dialog.showDialog();
				log.log(Level.INFO, "Done showing dialog");
			} catch (Exception e) {
				// The worker thread may have finished before this thread called
				// showDialog(), so the dialog may already have been disposed
				log.log(Level.WARNING, "Could not show dialog, maybe it has been disposed", e);
			}
			// Once joined, the worker's failure is rethrown to the caller, including the
			// InterruptedException raised by a cancel.
			workerThread.join();
			if (exception[0] != null) {
				throw exception[0];
			}
			
			String resultString = file[0].toURI().toURL().toString();
			// The previous progress-mode file is deleted only after this read has succeeded, so a
			// failed read leaves the last result in place.
			if (prevFile != null) {
				prevFile.delete();
			}
			prevFile = file[0];
			return new FMText(resultString);
		} else {
			// Clearing dialog makes exportMessages and PartExtractor skip progress and cancel
			// checks. The old file is deleted before reading, so it is gone even if this read
			// fails.
			dialog = null;
			if (lastReadMessagesFile != null) {
				lastReadMessagesFile.delete();
			}
			lastReadMessagesFile = _readMessages(props);
			String resultString = lastReadMessagesFile.toURI().toURL().toString();
			lastReadMessagesFile.deleteOnExit();
			return new FMText(resultString);
		}
	}

	/**
	 * Fetches the messages through the model using the flags, checks for a cancel made during the
	 * fetch, then exports the messages.
	 */
	private File _readMessages(Properties props)
		throws MessagingException, IOException, TransformerConfigurationException,
			SAXException, FeedbackException, InterruptedException {
		
		Message[] messages = model.readMessages(props);
		if (didCancel) {
			throw new InterruptedException("Cancelled");
		}
		boolean downloadAttachments =
			model.stringToBoolean(props.getProperty("attachments"), false);
		return exportMessages(messages, downloadAttachments, props);
	}
	
	private File exportMessages(Message[] messages, boolean downloadAttachments, Properties props)
		throws IOException, TransformerConfigurationException, SAXException,
			MessagingException, InterruptedException {
		
		// deleteOnExit covers an export file that is never returned, such as one abandoned by a
		// cancel or an error.
		File tmpFile = File.createTempFile("360email", ".xml");
		tmpFile.deleteOnExit();
		// This order is the column order of every row and must stay aligned with the DATA_
		// indexes.
		FMPXMLExport2.FieldElement[] fields = new FMPXMLExport2.FieldElement[] {
				new FMPXMLExport2.FieldElement("from", "TEXT"),
				new FMPXMLExport2.FieldElement("to", "TEXT"),
				new FMPXMLExport2.FieldElement("cc", "TEXT"),
				new FMPXMLExport2.FieldElement("bcc", "TEXT"),
				new FMPXMLExport2.FieldElement("replyTo", "TEXT"),
				new FMPXMLExport2.FieldElement("subject", "TEXT"),
				new FMPXMLExport2.FieldElement("messageNumber", "NUMBER"),
				new FMPXMLExport2.FieldElement("sentDate", "TIMESTAMP"),
				new FMPXMLExport2.FieldElement("receivedDate", "TIMESTAMP"),
				new FMPXMLExport2.FieldElement("text", "TEXT"),
				new FMPXMLExport2.FieldElement("messageId", "TEXT"),
				new FMPXMLExport2.FieldElement("attachments", "TEXT"),
				new FMPXMLExport2.FieldElement("viewed", "TEXT"),
				new FMPXMLExport2.FieldElement("flagged", "TEXT"),
				new FMPXMLExport2.FieldElement("replied", "TEXT"),
				new FMPXMLExport2.FieldElement("deleted", "TEXT"),
				new FMPXMLExport2.FieldElement("message", "TEXT"),
				new FMPXMLExport2.FieldElement("uid", "TEXT"),
				new FMPXMLExport2.FieldElement("html", "TEXT"),
			};
		
		FMPXMLExport2 export =
			new FMPXMLExport2(new BufferedOutputStream(new FileOutputStream(tmpFile)),
					fields,
					new Integer(messages.length));
		
		try {
			// Fetching is finished at this point, so the dialog switches from indeterminate to a
			// bar sized to the message count.
			if (dialog != null) {
				dialog.setMax(messages.length);
				dialog.setIndeterminate(false);
			}
			
			Folder folder = model.getFolder();
			// UIDs are read only for IMAP folders; for any other folder the uid column stays null.
			boolean isImap = folder instanceof IMAPFolder;
			
			// One handler serves every message, and msgNum is updated per message so its warnings
			// name the right index. A failing MsgValueGetter call yields a null value instead of
			// aborting the row.
			MyMsgExceptionHandler handler = new MyMsgExceptionHandler();
			String tmpDir = System.getProperty("java.io.tmpdir");
			for (int i = 0; i < messages.length; i++) {
				handler.msgNum = i;
				MimeMessage eachMessage = (MimeMessage) messages[i];
				if (dialog != null) {
					if (didCancel) {
						throw new InterruptedException("Cancelled");
					}
					
					// A missing or empty subject is shown as a single space.
					dialog.setMessage(eachMessage.getSubject() == null ||
							eachMessage.getSubject().length() == 0 ?
									" " :
									eachMessage.getSubject());
				}
				// When a message has no Message-ID header, a random number from 0 to 65535 is used
				// instead. It only names the per-message download directory.
				String messageID = eachMessage.getMessageID() == null ?
						String.valueOf(new Random().nextInt() & 0xFFFF) :
						eachMessage.getMessageID();
				// When downloading is on, the directory sits under the system temp directory and
				// is named after the cleaned message id; otherwise it is null.
				File downloadDir = downloadAttachments ? 
						new File(tmpDir, PartExtractor.cleanupFilename(messageID)) :
						null;
						
				try {
					// Cancellation reaches the extractor only on the progress path, where the
					// dialog exists.
					PartExtractor partExtractor = new PartExtractor(downloadDir) {
						protected boolean isCancelled() {
							return dialog != null && didCancel;
						}
					};
					partExtractor.extract(eachMessage);

					String attachments = partExtractor.getAttachmentUrls();
					String plainText = partExtractor.getPlainText();
					// For example, a, LF, b becomes a, CR, b. The text a, CR, LF, b also becomes
					// a, CR, b, because when any CR is present each LF is dropped rather than
					// replaced.
					if (plainText != null && plainText.contains("\n")) {
						// CR won't be interpolated correctly into final XML, we must actually
						// convert the string now
						plainText = plainText.replaceAll("\n",
								plainText.indexOf('\r') == -1 ? "\r" : "");
					}
					// HTML gets a plain LF-to-CR swap, without the CR check applied to the plain
					// text.
					String html = partExtractor.getHtml();
					if (html != null) {
						html = html.replace('\n', '\r');
					}
					Long uid = isImap ? new Long(((IMAPFolder) folder).getUID(eachMessage)) : null;
					
					// Built in DATA_ index order. The MimeMessage itself is stored in the row so
					// that later calls can read its headers and set flags on it.
					Object[] eachDataRow = new Object[] {
							returnSeparatedAddresses(MsgValueGetter.getFrom(eachMessage, handler)),
							returnSeparatedAddresses(MsgValueGetter.getRecipients(eachMessage, handler, Message.RecipientType.TO)),
							returnSeparatedAddresses(MsgValueGetter.getRecipients(eachMessage, handler, Message.RecipientType.CC)),
							returnSeparatedAddresses(MsgValueGetter.getRecipients(eachMessage, handler, Message.RecipientType.BCC)),
							returnSeparatedAddresses(MsgValueGetter.getReplyTo(eachMessage, handler)),
							MsgValueGetter.getSubject(eachMessage, handler),
							new Integer(eachMessage.getMessageNumber()),
							MsgValueGetter.getSentDate(eachMessage, handler),
							MsgValueGetter.getReceivedDate(eachMessage, handler),
							plainText,
							MsgValueGetter.getMessageId(eachMessage, handler),
							attachments,
							MsgValueGetter.stringForFlag(eachMessage, handler, Flags.Flag.SEEN),
							MsgValueGetter.stringForFlag(eachMessage, handler, Flags.Flag.FLAGGED),
							MsgValueGetter.stringForFlag(eachMessage, handler, Flags.Flag.ANSWERED),
							MsgValueGetter.stringForFlag(eachMessage, handler, Flags.Flag.DELETED),
							eachMessage,
							uid,
							html,
					};
					// Each row is written to the XML file and, when caching is on, also kept in
					// memory.
					export.addRow(eachDataRow);
					if (inMemoryMessages != null) {
						inMemoryMessages.add(eachDataRow);
					}
					if (dialog != null) {
						if (didCancel) {
							throw new InterruptedException("Cancelled");
						}
						dialog.setValue(i);
					}
				} catch (InterruptedException e) {
					// A cancel ends the whole export, even on the last message.
					throw e;
				} catch (Throwable e) {
					// Any other failure costs only this message: it is logged and shown in the
					// dialog, no row is written, and the loop continues.
					String msg = "Error while reading message #" + i + ": " + e.toString();
					log.log(Level.SEVERE, msg, e);
					if (dialog != null) {
						dialog.setMessage(msg);
					}
				}
			}
		} finally {
			// Closing in finally releases the output file even when a cancel or an error ends the
			// export.
			export.close();
		}
		return tmpFile;
	}

	private String returnSeparatedAddresses(Address[] from) {
		if (from != null && from.length != 0) {
			StringBuffer result = new StringBuffer();
			String delim = "";
			for (int i = 0; i < from.length; i++) {
				InternetAddress eachAddress = (InternetAddress) from[i];
				result.append(delim);
				String personal = eachAddress.getPersonal();
				// Personal names still in MIME encoded-word form, starting with =?, are decoded.
				// If decoding fails, the raw text is kept and the failure is logged.
				if (personal != null && personal.startsWith("=?")) {
					try {
						personal = MimeUtility.decodeText(personal);
					} catch (UnsupportedEncodingException e) {
						log.log(Level.SEVERE, "Unable to decode personal name in email address: " + eachAddress, e);
					}
				}
				if (personal != null) {
					result.append(personal).append("<").append(eachAddress.getAddress()).append(">");
				} else {
					result.append(eachAddress.getAddress());
				}
				delim = "\n";
			}
			return result.toString();
		} else {
			return null;
		}
	}
	
	public String EmailGetNextMessagePrototype() { return ""; }
	/**
	 * The first call after a read creates the iterator and returns the first row, and each step
	 * makes that row's message the model's current message. The method returns 1 while rows remain
	 * and 0 after the end, leaving the last row current.
	 */
	public FMType EmailGetNextMessage() throws FeedbackException {
		if (inMemoryMessages == null) {
			throw new FeedbackException("You must call EmailReadMessages before calling EmailReadSingleMessage");
		}
		if (inMemoryIterator == null) {
			inMemoryIterator = inMemoryMessages.iterator();
		}
		if (inMemoryIterator.hasNext()) {
			inMemoryMessageData = (Object[]) inMemoryIterator.next();
			
			model.setCurrentMessage((MimeMessage) inMemoryMessageData[DATA_MESSAGE]);
			
			return new FMNumber(1);
		} else {
			return new FMNumber(0);
		}
	}

	public String EmailReadMessageValuePrototype() { return "key"; }
	/**
	 * Keys are matched case-insensitively, with several aliases. count needs the cache but no
	 * current row. Address lists and attachments are converted to the host's line breaks. Any
	 * unknown key is read as a message header with an optional header: prefix, so Header: X-Mailer
	 * looks up x-mailer.
	 */
	public FMType EmailReadMessageValue(String key) throws FeedbackException {
		log.log(Level.FINE, "Getting message value {0}", key);
		if (key == null || key.length() == 0) {
			throw new FeedbackException("Key cannot be empty");
		}
		
		key = key.toLowerCase();
		if ("count".equals(key)) {
			if (inMemoryMessages == null) {
				throw new FeedbackException("You must call EmailReadMessages with the cache on before reading the count");
			}
			return new FMNumber(inMemoryMessages.size());
		}
		
		if (inMemoryMessageData == null) {
			throw new FeedbackException("You must call EmailGetNextMessage before calling EmailReadMessageValue");
		}
		
		if ("from".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_FROM]);
		} else if ("to".equals(key)) {
			return new FMText(PluginUtils.convertLineBreaksToFileMaker((String) inMemoryMessageData[DATA_TO]));
		} else if ("cc".equals(key)) {
			return new FMText(PluginUtils.convertLineBreaksToFileMaker((String) inMemoryMessageData[DATA_CC]));
		} else if ("bcc".equals(key)) {
			return new FMText(PluginUtils.convertLineBreaksToFileMaker((String) inMemoryMessageData[DATA_BCC]));
		} else if ("reply".equals(key) || "reply-to".equals(key) || "replyto".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_REPLY_TO]);
		} else if ("subject".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_SUBJECT]);
		} else if ("messagenumber".equals(key) || "message-number".equals(key)) {
			Number messageNumber = (Number) inMemoryMessageData[DATA_MESSAGE_NUMBER];
			// A missing number or date returns null rather than a wrapped empty value.
			return messageNumber == null ? null : new FMNumber(messageNumber);
		} else if ("sent".equals(key) || "sentdate".equals(key) || "datesent".equals(key) || "date".equals(key)) {
			Date sentDate = (Date) inMemoryMessageData[DATA_SENT_DATE];
			return sentDate == null ? null : new FMTimestamp(sentDate);
		} else if ("received".equals(key) || "datereceived".equals(key) || "receiveddate".equals(key)) {
			Date receivedDate = (Date) inMemoryMessageData[DATA_RECEIVED_DATE];
			return receivedDate == null ? null : new FMTimestamp(receivedDate);
		} else if ("messageid".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_MESSAGE_ID]);
		} else if ("attachments".equals(key)) {
			return new FMText(PluginUtils.convertLineBreaksToFileMaker((String) inMemoryMessageData[DATA_ATTACHMENTS]));
		} else if ("content".equals(key) || "body".equals(key) || "text".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_CONTENT]);
		} else if ("html".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_HTML]);
		} else if ("read".equals(key) || "viewed".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_READ]);
		} else if ("flagged".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_FLAGGED]);
		} else if ("replied".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_REPLIED]);
		} else if ("deleted".equals(key)) {
			return new FMText((String) inMemoryMessageData[DATA_DELETED]);
		} else if ("uid".equals(key)) {
			Object uid = inMemoryMessageData[DATA_UID];
			return new FMText(uid == null ? null : uid.toString());
		} else if ("headers".equals(key)) {
			//requested all headers
			MimeMessage mimeMessage = (MimeMessage) inMemoryMessageData[DATA_MESSAGE];
			try {
				return FMType.bestTypeForJavaObject(Collections.list(mimeMessage.getAllHeaderLines()));
			} catch (MessagingException e) {
				throw new FeedbackException(
						"Could not retrieve headers for message: " + e.getMessage(), e);
			}
		} else {
			String headerName;
			if (key.startsWith("header:")) {
				// Because key was lowercased, the header name is lowercase too; MimeMessage header
				// lookup ignores case.
				headerName = key.substring("header:".length()).trim();
			} else {
				headerName = key;
			}
			MimeMessage mimeMessage = (MimeMessage) inMemoryMessageData[DATA_MESSAGE];
			try {
				String[] values = mimeMessage.getHeader(headerName);
				return FMType.bestTypeForJavaObject(values);
			} catch (MessagingException e) {
				throw new FeedbackException("Unable to retrieve message header: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * "path"
	 */
	public String EmailReadAttachmentPrototype() { return "path"; }
	public FMType EmailReadAttachment(String path) throws IOException, FeedbackException {
		if (path == null || path.length() == 0) {
			throw new FeedbackException("Path was not specified");
		}
		
		// The path is trimmed and resolved through PluginUtils.fileForFMPath, then the file is
		// returned as binary content.
		File file = PluginUtils.fileForFMPath(path.trim());
		return FMBinary.fmBinaryForFile(file);
	}
	
	public String EmailMessageSetFlagPrototype() {
		return "flag { ; value }";
	}
	public FMType EmailMessageSetFlag(String flag, String value)
		throws MessagingException, FeedbackException {
		if (flag == null) {
			throw new FeedbackException("flag must not be empty.");
		}
		// Flags can change only when messages were fetched with readonly=false. A read-only folder
		// raises IllegalStateException rather than FeedbackException.
		if (model.folderModeIsReadOnly()) {
			throw new IllegalStateException("You must specify readonly=false when fetching messages before setting flags");
		}
		// Flag names are case-insensitive, with the aliases replied/answered and read/seen/viewed;
		// any other name throws FeedbackException.
		flag = flag.toLowerCase();
		Flags.Flag flagObject;
		if (flag.equals("deleted")) {
			flagObject = Flags.Flag.DELETED;
		} else if (flag.equals("replied") || flag.equals("answered")) {
			flagObject = Flags.Flag.ANSWERED;
		} else if (flag.equals("draft")) {
			flagObject = Flags.Flag.DRAFT;
		} else if (flag.equals("flagged")) {
			flagObject = Flags.Flag.FLAGGED;
		} else if (flag.equals("read") || flag.equals("seen") || flag.equals("viewed")) {
			flagObject = Flags.Flag.SEEN;
		} else if (flag.equals("recent")) {
			flagObject = Flags.Flag.RECENT;
		} else {
			throw new FeedbackException("Unknown flag: " + flag);
		}
		// value is parsed by stringToBoolean with true passed as its default.
		boolean booleanValue = model.stringToBoolean(value, true);
		log.log(Level.INFO, "Setting flag " + flag + " to " + booleanValue);
		return _setCurrentMessageFlag(flagObject, booleanValue);
	}
	
	/**
	 * Sets the flag on the MimeMessage of the row last returned by EmailGetNextMessage.
	 */
	private FMType _setCurrentMessageFlag(Flags.Flag flag, boolean value)
		throws MessagingException, FeedbackException {
		if (inMemoryMessageData == null) {
			throw new FeedbackException("You must call EmailGetNextMessage before calling EmailReadMessageValue");
		}
		MimeMessage msg = (MimeMessage) inMemoryMessageData[DATA_MESSAGE];
		msg.setFlag(flag, value);
		
		return successValue();
	}
	
	/**
	 * "host { ; username ; password ; flag1 ; flag2 ; ... }"
	 */
	public String EmailConnectSMTPPrototype() {
		return "host { ; username ; password ; flag1 ; flag2 ; ... }";
	}
	public FMType EmailConnectSMTP(String host, String username, String password, String[] args)
			throws MessagingException, FeedbackException {
		// Only the ssl flag is read from the extra arguments, and it defaults to false.
		Properties properties = PluginUtils.convertKeyValuesToMap(args);
		model.connectSMTP(host, username, password, model.stringToBoolean(properties.getProperty("ssl"), false));
		return successValue();
	}
	public String EmailConnectPOPPrototype() {
		return "host ; username ; password { ; flag1 ; flag2 ; ... }";
	}
	public FMType EmailConnectPOP(String host, String username, String password, String[] args)
			throws MessagingException, FeedbackException {
		Properties properties = PluginUtils.convertKeyValuesToMap(args);
		boolean ssl = model.stringToBoolean(properties.getProperty("ssl"), false);
		// ssl selects the JavaMail store protocol pop3s over pop3; POP and IMAP share the same
		// connectInbound call.
		String protocol = ssl ? "pop3s" : "pop3";
		model.connectInbound(host, username, password, protocol);
		return successValue();
	}
	public String EmailConnectIMAPPrototype() { return "host ; username ; password { ; flag1 ; flag2 ; ... } "; }
	public FMType EmailConnectIMAP(String host, String username, String password, String[] args)
		throws MessagingException, FeedbackException {
		Properties properties = PluginUtils.convertKeyValuesToMap(args);
		boolean ssl = model.stringToBoolean(properties.getProperty("ssl"), false);
		// Same as POP, with imaps or imap as the protocol.
		String protocol = ssl ? "imaps" : "imap";
		model.connectInbound(host, username, password, protocol);
		return successValue();
	}
	
	public String EmailBodySubstitutePrototype() {
		return "searchString ; replaceString";
	}
	public FMType EmailBodySubstitute(String searchString, String replaceString)
			throws FeedbackException, MessagingException {
		if (searchString == null) {
			throw new FeedbackException("searchString must not be null.");
		}
		// A null replacement becomes empty text, so every match is removed.
		if (replaceString == null) {
			replaceString = "";
		}
		model.bodySubstitute(searchString, replaceString);
		return successValue();
	}
	
	/**
	 * Catches message exceptions and logs them, then returns null (indicates empty field)
	 */
	private static class MyMsgExceptionHandler implements MsgExceptionHandler {
		/**
		 * Set by exportMessages before each message so that the warning names that message's
		 * index.
		 */
		int msgNum;
		public Object valueAfterException(MimeMessage message, MessagingException e) {
			log.log(Level.WARNING, "Error reading value from message #" + msgNum + " (" + message + "), returning null instead.", e);
			return null;
		}
	}
	
}

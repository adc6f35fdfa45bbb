/*
 * Exercises the plugin's mail-reading functions against an in-process GreenMail server that serves
 * POP3, IMAP and their SSL forms on dynamic ports. Before each test, three messages are delivered
 * to one user: a plain one with CC, reply-to and a custom header; a multipart one with plain and
 * HTML alternatives plus an attachment; and a third plain one. Tests connect through PluginHost,
 * read with option flags, step through rows with EmailGetNextMessage and inspect values with
 * EmailReadMessageValue. Some tests open the IMAP store directly to prepare folders and flags or
 * to check the outcome.
 */
package com.nortetix.emailplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReadMailTest {
	/**
	 * GreenMailRule starts the servers before each test and stops them after it, so every test
	 * begins with empty mailboxes and new ports.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetup.dynamicPort(ServerSetupTest.ALL));
	/**
	 * TemporaryFolder is created before each test and deleted after it.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance per method, so each test gets its own host and plugin with
	 * no connection or read carried over.
	 */
	private final PluginHost host = new PluginHost();
	/**
	 * Used only to build the test messages below.
	 */
	private final Session session = Session.getInstance(System.getProperties());
	/**
	 * Kept so tests can compare Message-IDs and reuse the second message as content elsewhere.
	 */
	private MimeMessage first;
	private MimeMessage second;

	@Before
	public void deliverThreeMessages() throws Exception {
		// The login and password here are the ones every connect call passes.
		GreenMailUser bob = greenMail.setUser("bob@example.com", "bob", "secret");
		first = message("Ann <ann@example.com>", "First", "1/5/2026 10:00");
		first.setRecipients(Message.RecipientType.CC, "carl@example.com, dora@example.com");
		first.setReplyTo(new javax.mail.Address[] {new javax.mail.internet.InternetAddress("reply@example.com")});
		first.setHeader("X-Custom", "custom");
		first.setText("one\ntwo");
		second = message("carl@example.com", "Second", "2/5/2026 10:00");
		// The alternative multipart becomes the text half of a mixed multipart whose other half is
		// the attachment; tests expect its plain part as the body, its HTML part under html, and
		// the file name under attachments.
		MimeMultipart alternative = new MimeMultipart("alternative");
		alternative.addBodyPart(part("plain two", "plain"));
		alternative.addBodyPart(part("<b>two</b>", "html"));
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(alternative);
		MimeBodyPart attachment = part("DATA", "plain");
		attachment.setFileName("data.txt");
		attachment.setDisposition("attachment");
		MimeMultipart mixed = new MimeMultipart(text, attachment);
		second.setContent(mixed);
		MimeMessage third = message("ann@example.com", "Third", "3/5/2026 10:00");
		third.setText("third body");
		// saveChanges fills headers such as Message-ID before delivery, so the IDs read later from
		// the first and second messages match what the server stores.
		for (MimeMessage each : new MimeMessage[] {first, second, third}) {
			each.saveChanges();
			// Delivery order gives message numbers 1, 2 and 3, which is why readers list First,
			// Second, Third.
			bob.deliver(each);
		}
	}

	private MimeMessage message(String from, String subject, String date) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(from);
		message.setRecipients(Message.RecipientType.TO, "bob@example.com");
		message.setSubject(subject);
		// Month and day without leading zeros and a 24-hour time, the same order in which the
		// plugin reports dates, with seconds added on output.
		message.setSentDate(new SimpleDateFormat("M/d/yyyy H:mm").parse(date));
		return message;
	}

	private static MimeBodyPart part(String text, String subtype) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		// The subject argument picks text/plain or text/html, both in UTF-8.
		part.setText(text, "UTF-8", subtype);
		return part;
	}

	private String imap() {
		// The port is chosen at run time, so the address is built from the running server.
		return "127.0.0.1:" + greenMail.getImap().getPort();
	}

	private void connectImap() {
		// A result of 1 means the plugin is connected.
		assertEquals("1", host.call("EmailConnectIMAP", imap(), "bob", "secret"));
	}

	/** Reads with the flags and gives the subjects of the rows, comma-separated. */
	private String subjects(String... flags) {
		// Each flag becomes its own text argument; a successful read returns the URL of the
		// exported file.
		assertTrue(host.call("EmailReadMessages", (Object[]) flags).startsWith("file:/"));
		List<String> result = new ArrayList<String>();
		while (host.call("EmailGetNextMessage").equals("1")) result.add(host.call("EmailReadMessageValue", "subject"));
		// No rows give an empty string, which the uid=3 case expects.
		return String.join(",", result);
	}

	private Store store() throws Exception {
		// Opens the server's IMAP store outside the plugin, so setup and checks do not go through
		// the code under test.
		Store store = greenMail.getImap().createStore();
		store.connect("bob", "secret");
		return store;
	}

	@Test
	public void connectPopAndImapWithAndWithoutSsl() {
		// These JavaMail properties make the SSL stores accept any certificate, including the test
		// server's.
		System.setProperty("mail.pop3s.ssl.trust", "*");
		System.setProperty("mail.imaps.ssl.trust", "*");
		String local = "127.0.0.1:";
		assertEquals("1", host.call("EmailConnectPOP", local + greenMail.getPop3().getPort(), "bob", "secret"));
		// Each connection, plain or SSL, POP3 or IMAP, must see the same three messages in
		// delivery order.
		assertEquals("First,Second,Third", subjects());
		// The trailing "ssl=true" argument makes the plugin use the SSL form of the protocol on
		// the given port.
		assertEquals("1", host.call("EmailConnectPOP", local + greenMail.getPop3s().getPort(), "bob", "secret", "ssl=true"));
		assertEquals("First,Second,Third", subjects());
		connectImap();
		assertEquals("First,Second,Third", subjects());
		assertEquals("1", host.call("EmailConnectIMAP", local + greenMail.getImaps().getPort(), "bob", "secret", "ssl=true"));
		assertEquals("First,Second,Third", subjects());
	}

	@Test
	public void listMailboxes() throws Exception {
		Store store = store();
		Folder archive = store.getFolder("Archive");
		// Archive must hold folders so that a child can be created under it; the separator is
		// asked from the server rather than assumed.
		archive.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
		String year = "Archive" + archive.getSeparator() + "2025";
		store.getFolder(year).create(Folder.HOLDS_MESSAGES);
		store.close();
		connectImap();
		// Without arguments, only top-level mailboxes are listed, joined by carriage returns, so
		// the nested folder is absent.
		assertEquals("INBOX\rArchive", host.call("EmailListMailboxes"));
		// With a parent name, only that folder's children are listed.
		assertEquals(year, host.call("EmailListMailboxes", "Archive"));
		// A null parent with "1" as the second argument lists recursively, giving all three names.
		assertEquals("INBOX\rArchive\r" + year, host.call("EmailListMailboxes", null, "1"));
	}

	@Test
	public void readMessagesExportsOneRowPerMessage() throws Exception {
		connectImap();
		// The returned URL points at an XML export that the parser reads directly.
		String url = host.call("EmailReadMessages");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getNamespaceURI to return the root element's
		// namespace.
		factory.setNamespaceAware(true);
		Document xml = factory.newDocumentBuilder().parse(url);
		Element root = xml.getDocumentElement();
		assertEquals("http://www.filemaker.com/fmpxmlresult", root.getNamespaceURI());
		assertEquals("FMPXMLRESULT", root.getTagName());
		assertEquals("0", xml.getElementsByTagName("ERRORCODE").item(0).getTextContent());
		assertEquals("3", ((Element) xml.getElementsByTagName("DATABASE").item(0)).getAttribute("RECORDS"));
		NodeList fields = xml.getElementsByTagName("FIELD");
		// One FIELD per column, 19 in all; index 7 is the sent date typed as TIMESTAMP.
		assertEquals(19, fields.getLength());
		assertEquals("sentDate", ((Element) fields.item(7)).getAttribute("NAME"));
		assertEquals("TIMESTAMP", ((Element) fields.item(7)).getAttribute("TYPE"));
		NodeList rows = xml.getElementsByTagName("ROW");
		assertEquals(3, rows.getLength());
		// Row index 1 is the second message, and its DATA elements follow the field order: index 0
		// is the sender, 2 the empty CC, 6 the message number 2, and 10 the Message-ID saved
		// before delivery.
		NodeList data = ((Element) rows.item(1)).getElementsByTagName("DATA");
		assertEquals(19, data.getLength());
		assertEquals("carl@example.com", data.item(0).getTextContent());
		assertEquals("bob@example.com", data.item(1).getTextContent());
		assertEquals("", data.item(2).getTextContent());
		assertEquals("Second", data.item(5).getTextContent());
		assertEquals("2", data.item(6).getTextContent());
		// The sent time comes back in the month/day/year form with seconds appended.
		assertEquals("2/5/2026 10:00:00", data.item(7).getTextContent());
		// From the alternative body, the plain part fills the text column at index 9, while the
		// HTML part has its own column at index 18.
		assertEquals("plain two", data.item(9).getTextContent());
		assertEquals(second.getMessageID(), data.item(10).getTextContent());
		assertEquals("data.txt", data.item(11).getTextContent());
		assertEquals("2", data.item(17).getTextContent());
		assertEquals("<b>two</b>", data.item(18).getTextContent());
	}

	@Test
	public void readMessagesSelectsByMailboxRangeAndSearchKeys() throws Exception {
		Store store = store();
		Folder archive = store.getFolder("Archive");
		// Archive gets its own copy of the second message, so a mailbox filter can be told apart
		// from INBOX.
		archive.create(Folder.HOLDS_MESSAGES);
		archive.appendMessages(new Message[] {second});
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		// INBOX message 1 becomes seen, 2 flagged and 3 deleted; close(false) does not expunge, so
		// the deleted message stays readable.
		inbox.getMessage(1).setFlag(Flags.Flag.SEEN, true);
		inbox.getMessage(2).setFlag(Flags.Flag.FLAGGED, true);
		inbox.getMessage(3).setFlag(Flags.Flag.DELETED, true);
		inbox.close(false);
		store.close();
		connectImap();
		// reading a message's content marks it read on this server, so these come first
		assertEquals("First", subjects("read=1"));
		// After the loop the current row stays on the last match, so its values can still be read.
		assertEquals("1", host.call("EmailReadMessageValue", "read"));
		// viewed=0 keeps unseen messages, which excludes only the first one.
		assertEquals("Second,Third", subjects("viewed=0"));
		assertEquals("Second", subjects("mailbox=Archive"));
		// skip=1 drops the first match and max=1 keeps one, leaving the middle message.
		assertEquals("Second", subjects("skip=1", "max=1"));
		assertEquals("Second", subjects("from=carl@example.com"));
		assertEquals("First,Second,Third", subjects("to=bob@example.com"));
		// The subject matches on part of its text.
		assertEquals("Third", subjects("subject=Thi"));
		assertEquals("First", subjects("messageId=" + first.getMessageID()));
		assertEquals("Third", subjects("body=third"));
		// dateFrom accepts a date alone; only messages sent on or after it pass, dropping the
		// first one.
		assertEquals("Second,Third", subjects("dateFrom=2/1/2026"));
		// Both bounds together, one given with minutes and one with seconds, keep the first two
		// and drop the third.
		assertEquals("First,Second", subjects("dateFrom=1/1/2026 0:00", "dateTo=2/6/2026 0:00:00"));
		assertEquals("Second", subjects("flagged=1"));
		assertEquals("1", host.call("EmailReadMessageValue", "flagged"));
		// A word value such as "true" is accepted like 1.
		assertEquals("Third", subjects("deleted=true"));
		assertEquals("1", host.call("EmailReadMessageValue", "deleted"));
		// uid=1 gives the messages with UIDs 2 and 3, and uid=3 gives none, so only UIDs above the
		// given value are read.
		assertEquals("Second,Third", subjects("uid=1"));
		assertEquals("", subjects("uid=3"));
	}

	@Test
	public void readMessageValues() throws Exception {
		connectImap();
		host.call("EmailReadMessages");
		// count is available right after the read, before any row is chosen.
		assertEquals("3", host.call("EmailReadMessageValue", "count"));
		assertEquals("1", host.call("EmailGetNextMessage"));
		// Values come back as text: several addresses and line breaks become carriage returns, and
		// the display-name sender loses the space before its angle bracket. A "header:" prefix or
		// a bare header name in any case reads a single header, and an absent header gives empty.
		String[][] expected = {
			{"from", "Ann<ann@example.com>"}, {"to", "bob@example.com"}, {"cc", "carl@example.com\rdora@example.com"},
			{"bcc", ""}, {"replyto", "reply@example.com"}, {"subject", "First"}, {"messagenumber", "1"},
			{"date", "1/5/2026 10:00:00"}, {"messageid", first.getMessageID()}, {"attachments", ""},
			{"body", "one\rtwo"}, {"text", "one\rtwo"}, {"html", ""}, {"flagged", ""}, {"replied", ""},
			{"deleted", ""}, {"uid", "1"}, {"header:X-Custom", "custom"}, {"X-CUSTOM", "custom"}, {"X-None", ""}};
		// Each key doubles as the assertion message, so a failure names the key.
		for (String[] each : expected) {
			assertEquals(each[0], each[1], host.call("EmailReadMessageValue", each[0]));
		}
		// The received time depends on delivery, so only its shape is checked.
		assertTrue(host.call("EmailReadMessageValue", "received").matches("\\d+/\\d+/\\d{4} \\d+:\\d\\d:\\d\\d"));
		// headers gives the whole header block, with lines ending in carriage returns.
		assertTrue(host.call("EmailReadMessageValue", "headers").contains("\rSubject: First\r"));
		assertEquals("ERROR", host.call("EmailReadMessageValue", ""));
		assertEquals("Key cannot be empty", host.call("EmailLastError"));
		assertEquals("1", host.call("EmailGetNextMessage"));
		assertEquals("1", host.call("EmailGetNextMessage"));
		// The first step happened earlier, so this fourth step finds no row and gives 0.
		assertEquals("0", host.call("EmailGetNextMessage"));
	}

	@Test
	public void attachmentsAreSavedAndRead() throws Exception {
		connectImap();
		// attachments=true saves attachment files while reading; the subject filter picks the
		// second message.
		host.call("EmailReadMessages", "attachments=true", "subject=Second");
		host.call("EmailGetNextMessage");
		String path = host.call("EmailReadMessageValue", "attachments");
		// The saved path is a file: reference under the JVM temp directory, ending in the
		// attachment's name.
		assertTrue(path, path.startsWith("file:" + new File(System.getProperty("java.io.tmpdir")).getAbsolutePath()));
		assertTrue(path.endsWith("data.txt"));
		// EmailReadAttachment returns a binary, which call() would turn into text, so it is
		// invoked directly.
		FMBinary binary = (FMBinary) host.function("EmailReadAttachment").invoke(host.plugin, host, new FMData[] {new FMData(path)});
		assertArrayEquals("DATA".getBytes(), IOUtils.inputStreamAsBytes(binary.getBestInputStream()));
	}

	@Test
	public void forwardedMessageKeepsItsTextAndAttachments() throws Exception {
		MimeMessage forward = message("ann@example.com", "Fwd", "4/5/2026 10:00");
		MimeBodyPart forwarded = new MimeBodyPart();
		// The whole second message is nested as a message/rfc822 part.
		forwarded.setContent(second, "message/rfc822");
		forward.setContent(new MimeMultipart(part("see below", "plain"), forwarded));
		forward.saveChanges();
		// The setup's user is looked up again by login for this extra delivery.
		greenMail.getUserManager().getUser("bob").deliver(forward);
		// GreenMail's IMAP gives the parts of a forwarded message empty, so this reads over POP3
		host.call("EmailConnectPOP", "127.0.0.1:" + greenMail.getPop3().getPort(), "bob", "secret");
		host.call("EmailReadMessages", "attachments=true", "subject=Fwd");
		host.call("EmailGetNextMessage");
		// The outer message supplies the plain text; with no HTML of its own, the nested message's
		// HTML is used.
		assertEquals("see below", host.call("EmailReadMessageValue", "text"));
		assertEquals("<b>two</b>", host.call("EmailReadMessageValue", "html"));
		// Two saved files: the nested message's plain alternative first, holding its text, then
		// the nested attachment.
		String[] paths = host.call("EmailReadMessageValue", "attachments").split("\r");
		assertEquals(2, paths.length);
		assertArrayEquals("plain two".getBytes(), Files.readAllBytes(PluginUtils.fileForFMPath(paths[0]).toPath()));
		assertTrue(paths[1].endsWith("data.txt"));
	}

	@Test
	public void setFlagsOnTheServer() throws Exception {
		connectImap();
		host.call("EmailReadMessages");
		host.call("EmailGetNextMessage");
		// A default read is read-only, so changing a flag fails with this message.
		assertEquals("ERROR", host.call("EmailMessageSetFlag", "flagged"));
		assertEquals("You must specify readonly=false when fetching messages before setting flags", host.call("EmailLastError"));

		host.call("EmailReadMessages", "readonly=false");
		host.call("EmailGetNextMessage");
		// Each flag is set on the current row, which is message 1.
		for (String flag : new String[] {"deleted", "replied", "draft", "flagged", "seen"}) {
			assertEquals(flag, "1", host.call("EmailMessageSetFlag", flag));
		}
		// Flag names ignore case, and "0" clears the flag, so draft ends unset.
		assertEquals("1", host.call("EmailMessageSetFlag", "Draft", "0"));
		// An unknown flag name fails and is reported by name.
		assertEquals("ERROR", host.call("EmailMessageSetFlag", "urgent"));
		assertEquals("Unknown flag: urgent", host.call("EmailLastError"));
		host.call("EmailDisconnect");

		// The flags are checked through a separate store connection, after the plugin has
		// disconnected.
		Store store = store();
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		Flags flags = inbox.getMessage(1).getFlags();
		// "replied" is stored as ANSWERED and "seen" as SEEN.
		assertTrue(flags.contains(Flags.Flag.DELETED) && flags.contains(Flags.Flag.ANSWERED) && flags.contains(Flags.Flag.FLAGGED)
				&& flags.contains(Flags.Flag.SEEN) && !flags.contains(Flags.Flag.DRAFT));
		store.close();
	}

	@Test
	public void readWithoutCacheWithProgressAndAfterDisconnect() throws Exception {
		connectImap();
		// cache=false still exports the file but keeps no rows, so count and row stepping both
		// fail.
		assertTrue(host.call("EmailReadMessages", "cache=false").startsWith("file:/"));
		assertEquals("ERROR", host.call("EmailReadMessageValue", "count"));
		assertEquals("You must call EmailReadMessages with the cache on before reading the count", host.call("EmailLastError"));
		assertEquals("ERROR", host.call("EmailGetNextMessage"));
		// progress=true reads the same three messages.
		assertEquals("First,Second,Third", subjects("progress=true"));
		assertEquals("1", host.call("EmailDisconnect"));
		// After a disconnect no read remains, and stepping fails with a message naming
		// EmailReadSingleMessage.
		assertEquals("ERROR", host.call("EmailGetNextMessage"));
		assertEquals("You must call EmailReadMessages before calling EmailReadSingleMessage", host.call("EmailLastError"));
	}

	@Test
	public void moveCurrentMessageToImapFolders() throws Exception {
		connectImap();
		host.call("EmailReadMessages", "subject=Third");
		host.call("EmailGetNextMessage");
		// moveCurrentMessage is called on the model directly; Saved does not exist before this
		// call, yet after it holds the moved message.
		host.plugin.model.moveCurrentMessage("Saved");
		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Composed");
		// Once EmailCreate has run, the composed message is the current one, so it is stored
		// second.
		host.plugin.model.moveCurrentMessage("Saved");
		Store store = store();
		Folder saved = store.getFolder("Saved");
		saved.open(Folder.READ_ONLY);
		assertEquals("Third", saved.getMessage(1).getSubject());
		assertEquals("Composed", saved.getMessage(2).getSubject());
		store.close();

		// Over POP3 the same move raises FeedbackException instead.
		host.call("EmailConnectPOP", "127.0.0.1:" + greenMail.getPop3().getPort(), "bob", "secret");
		try {
			host.plugin.model.moveCurrentMessage("Saved");
			fail();
		} catch (FeedbackException e) {
			assertEquals("Moving messages is only supported by IMAP mailboxes", e.getMessage());
		}
	}

	@Test
	public void partExtractorPrintsAttachments() throws Exception {
		File file = tmp.newFile("second.eml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The second message is written out as a raw message file for PartExtractor to parse.
			second.writeTo(out);
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// PartExtractor reports on standard output, so System.out is swapped for a buffer; the
		// finally restores it even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			PartExtractor.main(new String[] {file.getPath()});
		} finally {
			System.setOut(out);
		}
		assertEquals("Got attachments: data.txt", printed.toString().trim());
	}

	@Test
	public void messageFromUrlEmbedsImages() throws Exception {
		Files.write(tmp.newFile("logo.png").toPath(), "PNG!".getBytes());
		File page = tmp.newFile("page.html");
		// The page has a relative image, a javascript link and a relative link whose name contains
		// "$1".
		Files.write(page.toPath(), "<p><img src=\"logo.png\"><a href=\"javascript:go()\">y</a><a href=\"price$1.html\">z</a></p>".getBytes(StandardCharsets.UTF_8));
		URL url = page.toURI().toURL();
		// With true, images are embedded: the related multipart holds the alternative body and one
		// image part, referenced as cid:resource1.
		MimeMultipart related = new MessageFromUrl().loadHtmlMessage(url, true);
		assertEquals(2, related.getCount());
		MimeMultipart alternative = (MimeMultipart) related.getBodyPart(0).getContent();
		// The relative link becomes absolute against the page URL, the javascript link is left
		// alone, and "$1" stays literal.
		assertEquals("<p><img src=\"cid:resource1\"><a href=\"javascript:go()\">y</a><a href=\"" + new URL(url, "price$1.html") + "\">z</a></p>",
				alternative.getBodyPart(1).getContent());
		assertEquals("<resource1>", ((MimeBodyPart) related.getBodyPart(1)).getContentID());
		assertArrayEquals("PNG!".getBytes(), IOUtils.inputStreamAsBytes(related.getBodyPart(1).getInputStream()));

		// With false, nothing is embedded: one part remains, and the image source becomes an
		// absolute URL.
		related = new MessageFromUrl().loadHtmlMessage(url, false);
		assertEquals(1, related.getCount());
		alternative = (MimeMultipart) related.getBodyPart(0).getContent();
		assertEquals("<p><img src=\"" + new URL(url, "logo.png") + "\"><a href=\"javascript:go()\">y</a><a href=\"" + new URL(url, "price$1.html") + "\">z</a></p>",
				alternative.getBodyPart(1).getContent());
	}
}

/*
 * Exercises the plugin's sending functions against a GreenMail server on dynamic ports. Each test
 * connects over SMTP, builds a message with EmailCreate and the setters, sends it, and inspects
 * what the server received. sendOne expects exactly one received copy and then purges the
 * mailboxes, so one test can send several times while the plugin keeps its current message between
 * sends. leaves flattens nested multiparts so parts can be checked by position, and file writes
 * helper files under the temporary folder.
 */
package com.nortetix.emailplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendMailTest {
	/**
	 * The servers start before each test and stop after it, so received mail never carries over.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetup.dynamicPort(ServerSetupTest.ALL));
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new instance per test, so each test starts with no connection or message.
	 */
	private final PluginHost host = new PluginHost();

	private String smtp() {
		// The SMTP port is chosen at run time.
		return "127.0.0.1:" + greenMail.getSmtp().getPort();
	}

	/** Connects to the SMTP server and creates a message from ann to bob with the subject. */
	private void create(String subject) {
		assertEquals("1", host.call("EmailConnectSMTP", smtp()));
		// The sender carries a display name, which the From header keeps exactly as given.
		assertEquals("1", host.call("EmailCreate", "Ann <ann@example.com>", "bob@example.com", subject));
	}

	private MimeMessage sendOne() throws Exception {
		assertEquals("1", host.call("EmailSend"));
		// The server keeps one copy per recipient, so this helper only fits single-recipient
		// messages.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		// Purging keeps the next sendOne's count at one.
		greenMail.purgeEmailFromAllMailboxes();
		return received[0];
	}

	/** Every leaf part of a message, in order. */
	private static List<Part> leaves(Part part) throws Exception {
		List<Part> result = new ArrayList<Part>();
		// Recursing depth-first returns parts in document order, for example the body before
		// inline and attached files.
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) result.addAll(leaves(multipart.getBodyPart(i)));
		} else {
			result.add(part);
		}
		return result;
	}

	private static byte[] bytes(Part part) throws Exception {
		return IOUtils.inputStreamAsBytes(part.getInputStream());
	}

	private File file(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// Parent folders are created so that names such as "site/page.html" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void versionRegisterAndLicenseInfo() {
		// The same version string appears in the X-Mailer header checked below.
		assertEquals("1.963", host.call("EmailVersion"));
		// An invalid key fails, and the plugin stays unregistered.
		assertEquals("ERROR", host.call("EmailRegister", "ABCD-1234", "Ann"));
		assertTrue(host.call("EmailLastError").startsWith("Invalid license key"));
		assertTrue(host.call("EmailLicenseInfo").contains("not registered"));
	}

	@Test
	public void connectSmtpWithAuthentication() throws Exception {
		greenMail.setUser("ann@example.com", "ann", "secret");
		// A wrong password fails with a fixed message, and a later correct login still works.
		assertEquals("ERROR", host.call("EmailConnectSMTP", smtp(), "ann", "wrong"));
		assertEquals("Authentication failed, please check authentication info.", host.call("EmailLastError"));
		assertEquals("1", host.call("EmailConnectSMTP", smtp(), "ann", "secret"));
		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Authenticated");
		assertEquals("Authenticated", sendOne().getSubject());
	}

	@Test
	public void connectSmtpOverSsl() throws Exception {
		// This JavaMail property makes the smtps transport accept the test server's certificate.
		System.setProperty("mail.smtps.ssl.trust", "*");
		// Null user and password connect without authentication.
		assertEquals("1", host.call("EmailConnectSMTP", "127.0.0.1:" + greenMail.getSmtps().getPort(), null, null, "ssl=true"));
		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Over SSL");
		assertEquals("Over SSL", sendOne().getSubject());
	}

	@Test
	public void olderConnect() throws Exception {
		// EmailConnect also sets up sending, like EmailConnectSMTP.
		assertEquals("1", host.call("EmailConnect", smtp()));
		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Older connect");
		assertEquals("Older connect", sendOne().getSubject());
	}

	@Test
	public void createSubjectAndHeaders() throws Exception {
		// The subject has a CR LF pair and grows to 1200 characters; each break character becomes
		// a space, giving "a  b", and the whole is cut to 997 characters.
		StringBuilder subject = new StringBuilder("a\r\nb");
		while (subject.length() < 1200) subject.append('x');
		create(subject.toString());
		MimeMessage message = sendOne();
		assertEquals(997, message.getSubject().length());
		assertTrue(message.getSubject().startsWith("a  bxx"));
		assertEquals("Ann <ann@example.com>", message.getHeader("From", null));
		assertTrue(message.getHeader("X-Mailer", null).contains("1.963"));

		// The message stays current after a send, so setters change it and it can be sent again.
		host.call("EmailSetSubject", "Second");
		host.call("EmailSetHeader", "X-Priority", "1");
		message = sendOne();
		assertEquals("Second", message.getSubject());
		assertEquals("1", message.getHeader("X-Priority", null));
		// An empty value removes the header.
		host.call("EmailSetHeader", "X-Priority", "");
		assertNull(sendOne().getHeader("X-Priority"));
	}

	@Test
	public void setBodyTypesAndCharacterSets() throws Exception {
		create("Bodies");
		// Without a type, the body is plain text in UTF-8.
		host.call("EmailSetBody", "Grüße");
		MimeMessage message = sendOne();
		assertTrue(message.getContentType().startsWith("text/plain; charset=UTF-8"));
		assertEquals("Grüße", message.getContent());

		// An explicit character set is named in the content type, and the text still decodes
		// correctly.
		host.call("EmailSetBody", "Grüße", "text/plain", "ISO-8859-1");
		message = sendOne();
		assertTrue(message.getContentType().contains("ISO-8859-1"));
		assertEquals("Grüße", message.getContent());

		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Xml");
		host.call("EmailSetBody", "<a/>", "text/xml");
		message = sendOne();
		assertTrue(message.getContentType(), message.getContentType().startsWith("text/xml;"));
		assertEquals("<a/>", message.getContent());
	}

	@Test
	public void mergeFieldsAndInlineContainers() throws Exception {
		host.fields.put("Contacts::Name", new FMData("Bob"));
		host.fields.put("Contacts::Logo", new FMData(FMBinary.fmBinaryForFile(file("logo.png", "PNG!"))));
		create("Merge");
		// Markers of the form <<table::field>> are filled from the host's fields, and a field the
		// host does not know is left as written.
		host.call("EmailSetBody", "Dear <<Contacts::Name>>, <<Contacts::Missing>>");
		assertEquals("Dear Bob, <<Contacts::Missing>>", sendOne().getContent());

		host.call("EmailCreate", "ann@example.com", "bob@example.com", "Html");
		// With text/html, merging happens the same way, and the content type follows the argument.
		host.call("EmailSetBody", "<p>Dear <<Contacts::Name>></p>", "text/html");
		MimeMessage message = sendOne();
		assertTrue(message.getContentType().startsWith("text/html"));
		assertEquals("<p>Dear Bob</p>", message.getContent());

		host.call("EmailCreate", "ann@example.com", "bob@example.com", "V1");
		// In HTML the markers may be entity-escaped; a container field inside an img src becomes
		// an inline part linked by a cid.
		host.call("EmailSetBody", "<img src=\"&lt;&lt;Contacts::Logo&gt;&gt;\">&lt;&lt;Contacts::Name&gt;&gt;", "text/html");
		List<Part> parts = leaves(sendOne());
		String html = (String) parts.get(0).getContent();
		// Pulls the generated content ID out of the src attribute.
		String cid = html.replaceAll(".*src=\"cid:([^\"]+)\".*", "$1");
		assertTrue(html, html.endsWith("\">Bob"));
		// The part's Content-ID header wraps the same ID in angle brackets.
		assertEquals("<" + cid + ">", ((MimeBodyPart) parts.get(1)).getContentID());
		assertEquals("image/png", parts.get(1).getContentType());
		assertArrayEquals("PNG!".getBytes(), bytes(parts.get(1)));
	}

	@Test
	public void setBodyFromFiles() throws Exception {
		file("site/logo.png", "PNG!");
		file("site/style.css", "p {}");
		String page = file("site/page.html", "<html><img src=\"logo.png\"><link rel=\"stylesheet\" href=\"style.css\">"
				+ "<a href=\"other.html\">x</a><a href=\"javascript:go()\">y</a><a href=\"price$1.html\">z</a></html>").toURI().toString();
		// The directory URL lets the test build the absolute links it expects.
		String dir = page.replace("page.html", "");
		create("Page");
		// "1" embeds referenced files: the image becomes cid:resource1 and the stylesheet
		// cid:resource2, while other links become absolute.
		assertEquals("1", host.call("EmailSetBodyFile", page, "1"));
		List<Part> parts = leaves(sendOne());
		assertEquals("<html><img src=\"cid:resource1\"><link rel=\"stylesheet\" href=\"cid:resource2\">"
				+ "<a href=\"" + dir + "other.html\">x</a><a href=\"javascript:go()\">y</a><a href=\"" + dir + "price$1.html\">z</a></html>",
				parts.get(0).getContent());
		assertEquals("<resource1>", ((MimeBodyPart) parts.get(1)).getContentID());
		assertArrayEquals("PNG!".getBytes(), bytes(parts.get(1)));
		assertArrayEquals("p {}".getBytes(), bytes(parts.get(2)));

		// "0" embeds nothing and rewrites the image to an absolute URL.
		assertEquals("1", host.call("EmailSetBodyFile", page, "0"));
		assertTrue(((String) sendOne().getContent()).startsWith("<html><img src=\"" + dir + "logo.png\">"));

		// An archived page: a related multipart whose image part is found by its Content-Location,
		// a URL with a query and parentheses that must match the src literally.
		MimeMultipart mht = new MimeMultipart("related");
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setText("<img src=\"http://example.com/a.png?v=(2)\">", "UTF-8", "html");
		MimeBodyPart image = new MimeBodyPart(new ByteArrayInputStream("Content-Location: http://example.com/a.png?v=(2)\r\n\r\nPNG!".getBytes()));
		mht.addBodyPart(htmlPart);
		mht.addBodyPart(image);
		MimeMessage archive = new MimeMessage(Session.getInstance(System.getProperties()));
		archive.setContent(mht);
		archive.saveChanges();
		File mhtFile = new File(tmp.getRoot(), "page.mht");
		try (FileOutputStream out = new FileOutputStream(mhtFile)) {
			archive.writeTo(out);
		}
		// Even with "0", the archive's own image part is carried across and linked by a cid.
		assertEquals("1", host.call("EmailSetBodyFile", mhtFile.toURI().toString(), "0"));
		parts = leaves(sendOne());
		String cid = ((MimeBodyPart) parts.get(1)).getContentID();
		// The src uses the Content-ID without its angle brackets.
		assertEquals("<img src=\"cid:" + cid.substring(1, cid.length() - 1) + "\">", parts.get(0).getContent());
		assertArrayEquals("PNG!".getBytes(), bytes(parts.get(1)));

		// A missing file fails, and the error names the full URL.
		assertEquals("ERROR", host.call("EmailSetBodyFile", dir + "missing.html", "1"));
		assertEquals("File not found: " + dir + "missing.html", host.call("EmailLastError"));
	}

	@Test
	public void recipients() throws Exception {
		create("Recipients");
		// A call without "1" replaces the recipients set by EmailCreate, and "1" appends to them;
		// the same holds for CC and BCC.
		host.call("EmailRecipients", "carl@example.com");
		host.call("EmailRecipients", "dora@example.com", "1");
		host.call("EmailCCRecipients", "eve@example.com");
		host.call("EmailCCRecipients", "fay@example.com", "1");
		host.call("EmailBCCRecipients", "gus@example.com");
		host.call("EmailBCCRecipients", "hal@example.com", "1");
		assertEquals("1", host.call("EmailSend"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		// Six recipients give six copies, and the To header lacks the recipient from EmailCreate.
		assertEquals(6, received.length);
		assertEquals("carl@example.com, dora@example.com", received[0].getHeader("To", ", "));
		assertEquals("eve@example.com, fay@example.com", received[0].getHeader("Cc", ", "));
		// BCC recipients receive a copy but never appear in a header.
		assertNull(received[0].getHeader("Bcc"));

		// After clearing, no recipient remains, so sending fails.
		assertEquals("1", host.call("EmailClearRecipients"));
		assertEquals("ERROR", host.call("EmailSend"));
		assertEquals("No recipients were specified in the message", host.call("EmailLastError"));
	}

	@Test
	public void attachFilesFoldersContainersAndInline() throws Exception {
		File notes = file("notes.txt", "some notes");
		file("docs/a.txt", "alpha");
		host.fields.put("Files::Photo", new FMData(FMBinary.fmBinaryForFile(file("photo.jpg", "JPEG"))));
		create("Attachments");
		host.call("EmailSetBody", "See the files.");
		assertEquals("1", host.call("EmailAttachFile", notes.getPath()));
		// A folder is attached as a zip named after the folder.
		assertEquals("1", host.call("EmailAttachFile", new File(tmp.getRoot(), "docs").getPath()));
		// A container FMData is passed as is, not as a path.
		assertEquals("1", host.call("EmailAttachFile", host.fields.get("Files::Photo")));
		// An inline attachment is addressed by a URL and given the content ID "note1".
		assertEquals("1", host.call("EmailAttachFileInline", notes.toURI().toString(), "note1"));
		// Order on arrival: the body, then the inline part, then attachments in the order they
		// were added.
		List<Part> parts = leaves(sendOne());
		assertEquals("See the files.", parts.get(0).getContent());
		assertEquals("<note1>", ((MimeBodyPart) parts.get(1)).getContentID());
		assertArrayEquals("some notes".getBytes(), bytes(parts.get(1)));
		assertEquals("notes.txt", parts.get(2).getFileName());
		assertArrayEquals("some notes".getBytes(), bytes(parts.get(2)));
		assertEquals("docs.zip", parts.get(3).getFileName());
		try (ZipInputStream zip = new ZipInputStream(parts.get(3).getInputStream())) {
			// The zip's top entry is the folder itself, ending in a slash.
			assertEquals("docs/", zip.getNextEntry().getName());
			assertEquals("docs/a.txt", zip.getNextEntry().getName());
			assertArrayEquals("alpha".getBytes(), IOUtils.inputStreamAsBytes(zip));
		}
		assertEquals("photo.jpg", parts.get(4).getFileName());
		// The content type is taken from the file extension.
		assertTrue(parts.get(4).getContentType().startsWith("image/jpeg"));
		assertArrayEquals("JPEG".getBytes(), bytes(parts.get(4)));
	}

	@Test
	public void attachmentsWithoutBodyAreMixed() throws Exception {
		create("Files");
		host.call("EmailAttachFile", file("notes.txt", "some notes").getPath());
		host.call("EmailAttachFile", file("pic.png", "PNG!").getPath());
		MimeMessage message = sendOne();
		// Without a body, the attachments alone form a multipart/mixed message.
		assertTrue(message.getContentType(), message.getContentType().startsWith("multipart/mixed"));
		assertEquals(2, leaves(message).size());
	}

	@Test
	public void sendAndOutgoingMessageId() throws Exception {
		create("Sent");
		// Before any send the outgoing ID is empty, and an error is recorded.
		assertEquals("", host.call("EmailOutgoingMessageId"));
		assertEquals("You must send a message before calling EmailOutgoingMessageId", host.call("EmailLastError"));
		MimeMessage message = sendOne();
		assertEquals(message.getMessageID(), host.call("EmailOutgoingMessageId"));
		assertEquals("", host.call("EmailLastError"));
	}

	@Test
	public void quickSendWithAndWithoutAttachment() throws Exception {
		host.call("EmailConnectSMTP", smtp());
		// Without an attachment, the quick-sent message is plain text.
		assertEquals("1", host.call("EmailQuickSend", "ann@example.com", "bob@example.com", "Quick", "Just text"));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("Quick", message.getSubject());
		assertEquals("Just text", message.getContent());
		greenMail.purgeEmailFromAllMailboxes();

		String path = file("report.txt", "report").getPath();
		// A fifth argument, a file path, is sent as an attachment after the text.
		assertEquals("1", host.call("EmailQuickSend", "ann@example.com", "bob@example.com", "Quick", "With file", path));
		List<Part> parts = leaves(greenMail.getReceivedMessages()[0]);
		assertEquals("With file", parts.get(0).getContent());
		assertEquals("report.txt", parts.get(1).getFileName());
	}

	@Test
	public void bodySubstituteStartsFromTheTemplateAfterASend() throws Exception {
		create("Substitute");
		host.call("EmailSetBody", "Hello [name], [NAME]!");
		// Matching ignores case, so both "[name]" and "[NAME]" are replaced, and "$1" in the
		// replacement stays literal.
		assertEquals("1", host.call("EmailBodySubstitute", "[Name]", "Carl $1"));
		assertEquals("Hello Carl $1, Carl $1!", sendOne().getContent());
		// After a send, substitution starts again from the body as set, so the placeholders are
		// back to be replaced.
		host.call("EmailBodySubstitute", "[name]", "Dora");
		assertEquals("Hello Dora, Dora!", sendOne().getContent());
	}

	@Test
	public void disconnectAndErrorsBeforeConnectOrWithoutSender() throws Exception {
		create("Disconnected");
		// After a disconnect, sending fails with a message asking for a connect first.
		assertEquals("1", host.call("EmailDisconnect"));
		assertEquals("ERROR", host.call("EmailSend"));
		assertEquals("You must call EmailConnectSMTP before using this function", host.call("EmailLastError"));
		// An empty sender is refused at creation, and no mail reaches the server.
		assertEquals("ERROR", host.call("EmailCreate", "", "bob@example.com", "No sender"));
		assertEquals("from address must not be empty.", host.call("EmailLastError"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void modelQuickSend() throws Exception {
		// Drives EmailerModel without the plugin: it connects without a login, then quick-sends
		// with an attachment read from a stream under the given file name.
		EmailerModel model = new EmailerModel();
		model.connectSMTP(smtp(), null, null, false);
		InputStream data = new ByteArrayInputStream("a,b".getBytes());
		model.quickSend("ann@example.com", "bob@example.com", "Model", "Body", data, "data.csv");
		List<Part> parts = leaves(greenMail.getReceivedMessages()[0]);
		assertEquals("Body", parts.get(0).getContent());
		assertEquals("data.csv", parts.get(1).getFileName());
		assertArrayEquals("a,b".getBytes(), bytes(parts.get(1)));
	}
}

/*
 * Builds a JavaMail MimeMessage from separately supplied plain text, HTML, other-typed text, file
 * attachments and inline resources, and chooses the MIME structure only when buildMimeMessage
 * runs. Body and attachment setters clear the cached build so the next call rebuilds, while
 * sender, subject, recipient and header setters write straight into the wrapped message. The first
 * text given to each text setter is kept as an original template and later text as an override,
 * which bodySubstitute uses for repeated search-and-replace passes; setDidSend(true) makes the
 * next substitution restart from the originals. setBodyFile loads HTML or MHTML from a URL and
 * turns referenced resources into inline parts addressed by Content-ID.
 */
package com.nortetix.emailplugin;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;

public class PluginMessage {
    private static final Logger log =
        Logger.getLogger(PluginMessage.class.getName());

    /**
     * Wrapped message that receives headers immediately and body content at build time;
     * buildMimeMessage returns this same object.
     */
    private MimeMessage mimeMessage;
    /**
     * Cache of the last build; null means body content or attachments changed since then. When set
     * it is the same object as mimeMessage.
     */
    private MimeMessage completeMessage;

    private MimeBodyPart plainTextPart;
    /**
     * Set only while still null, so it keeps the first text and serves as the template for
     * bodySubstitute.
     */
    private String plainTextOriginal;
    private String htmlTextOriginal;

    private MimeBodyPart htmlPart;
    private MimeBodyPart unknownPart;

    /**
     * attachments holds raw DataSource objects wrapped at build time, while inlineAttachments
     * holds finished MimeBodyPart objects that already carry a Content-ID.
     */
    private List attachments = new LinkedList();
    private List inlineAttachments = new LinkedList();
    /**
     * Applies to text parts created by later setter calls, and to single-part bodies at build
     * time, because those are re-encoded from getPlainText or getHtmlText.
     */
    private String characterSet = "UTF-8";

    /**
     * Latest text passed to the HTML and plain setters; the getters prefer these over the
     * originals.
     */
    private String htmlOverride;
    private String plaintextOverride;

    private boolean didSend = false;

    public PluginMessage( Session session ) {
        if ( session == null ) {
            throw new NullPointerException( "session must not be null." );
        }

        this.mimeMessage = new MimeMessage(session);
    }

    public String getPlainTextOriginal() {
        return plainTextOriginal;
    }

    public String getHtmlTextOriginal() {
        return htmlTextOriginal;
    }

    /**
     * A null argument drops the part but leaves the override and original, so getPlainText still
     * returns the old text. Unlike the HTML setter, an existing part object is reused.
     */
    public void setPlainText(String plainText) throws MessagingException {
        this.completeMessage = null;

        if ( plainText == null ) {
            this.plainTextPart = null;

        } else {
            if ( plainTextPart == null ) {
                plainTextPart = new MimeBodyPart();
            }

            plainTextPart.setText( plainText, characterSet );

            this.plaintextOverride = plainText;

            if ( plainTextOriginal == null ) {
                this.plainTextOriginal = plainText;
            }
        }
    }

    public String getPlainText() {
        return (plaintextOverride != null) ? plaintextOverride : plainTextOriginal;
    }


    /**
     * contentType is the text subtype handed to setText, so "xml" would yield a text/xml part;
     * each call replaces the previous unknown part.
     */
    public void setUnknownText(String unknownText, String contentType)  throws MessagingException {
        this.unknownPart = new MimeBodyPart();
        unknownPart.setText(unknownText, characterSet, contentType);
        this.completeMessage = null;
    }

    /**
     * A fresh part is built on every call, and the second and later calls only log, because the
     * original is already fixed.
     */
    public void setHtmlText(String htmlText)
        throws MessagingException {

        this.completeMessage = null;

        if ( htmlText == null ) {
            this.htmlPart = null;
        } else {
            this.htmlPart = new MimeBodyPart();

            this.htmlOverride = htmlText;
            htmlPart.setText( htmlText, characterSet, "html" );

            if ( htmlTextOriginal == null ) {
                this.htmlTextOriginal = htmlText;
            } else {
                log.log(Level.INFO, "Updated html text, new content type " + htmlPart.getContentType() );
            }
        }
    }

    public String getHtmlText() {
        return (htmlOverride != null) ? htmlOverride : htmlTextOriginal;
    }

    public void addAttachment(DataSource attachment) {
        this.attachments.add(attachment);
        this.completeMessage = null;
    }

    public void addInlineAttachment(String contentId, DataHandler attachment)
        throws MessagingException {

        MimeBodyPart inline = new MimeBodyPart();
        // The ID is wrapped in angle brackets as the Content-ID header requires, while HTML refers
        // to it as cid:contentId without them.
        inline.setContentID( "<"+contentId+">" );
        inline.setDataHandler( attachment );

        this.inlineAttachments.add(inline);
        this.completeMessage = null;
    }

    public void setFrom(InternetAddress from)
        throws MessagingException {

        encodePersonalName( from );

        mimeMessage.setFrom(from);
    }

    /**
     * Re-encodes the display name with UTF-8 so non-ASCII names survive in headers; if encoding
     * fails it logs and leaves the address unchanged.
     */
    private void encodePersonalName( InternetAddress address ) {
        if ( address.getPersonal() != null ) {
            try {
                address.setPersonal( address.getPersonal(), "UTF-8" );
            } catch ( UnsupportedEncodingException e ) {
                log.log( Level.WARNING,
                         "Unable to encode personal name '" + address.getPersonal() + "'" );
            }
        }
    }

    public void setSubject(String subject)
        throws MessagingException {

        mimeMessage.setSubject(subject, "UTF-8");
    }

    /**
     * HTML is detected by a short prefix test: the body must be longer than 10 characters and its
     * first 9, trimmed and lowercased, must start with "<html". For "  <HTML><body>" the window is
     * "  <HTML><", so it counts as HTML; five leading spaces push "<html" out of the window, so it
     * is treated as plain text.
     */
    public void setBody(String body) throws MessagingException {
        if ( body == null ) {
            this.setHtmlText( null );
            this.setPlainText( null );
        } else {
            if ( body.length() > 10 &&
                 body.substring( 0, 9 )
                 .trim()
                 .toLowerCase()
                 .startsWith( "<html" ) ) {
                this.setHtmlText( body );
            } else {
                this.setPlainText( body );
            }
        }
    }

    public Address[] getAllRecipients() throws MessagingException {
        return mimeMessage.getAllRecipients();
    }

    public void setRecipients(Message.RecipientType type,
                              String to)
        throws MessagingException {

        // Parses a comma-separated address list non-strictly, then re-encodes each display name
        // before replacing the recipients of that type.
        InternetAddress [] addrArray = InternetAddress.parse( to, false );
        for ( int i = 0; i < addrArray.length; i++ ) {
            InternetAddress eachAddr = addrArray[i];
            encodePersonalName( eachAddr );
        }

        mimeMessage.setRecipients(type, addrArray);
    }

    public void addRecipients(Message.RecipientType type,
                              String recipientList)
        throws MessagingException {

        InternetAddress [] addrArray = InternetAddress.parse( recipientList, false );
        for ( int i = 0; i < addrArray.length; i++ ) {
            InternetAddress eachAddr = addrArray[i];
            encodePersonalName( eachAddr );
        }

        mimeMessage.addRecipients(type, addrArray);
    }

    public void clearRecipients() throws MessagingException {
        // A zero-length array is set for each of TO, CC and BCC in turn, emptying all three.
        InternetAddress [] emptyRecipientList = new InternetAddress[0];

        mimeMessage.setRecipients(MimeMessage.RecipientType.TO, emptyRecipientList);
        mimeMessage.setRecipients(MimeMessage.RecipientType.CC, emptyRecipientList);
        mimeMessage.setRecipients(MimeMessage.RecipientType.BCC, emptyRecipientList);
    }

    public void setHeader(String name, String value)
        throws MessagingException {

        mimeMessage.setHeader(name, value);
    }

    public Message buildMimeMessage()
        throws MessagingException, IOException {

        // Returns the cached build unless a body or attachment setter has cleared it since.
        if (this.completeMessage != null) {
            return this.completeMessage;
        }

        // bodyCount counts the plain, HTML and unknown parts that are present, from 0 to 3, and
        // together with the two attachment lists selects one of four layouts.
        int bodyCount = 0;
        if (plainTextPart != null) {
            bodyCount++;
        }

        if (htmlPart != null) {
            bodyCount++;
        }

        if (unknownPart != null) {
            bodyCount++;
        }

        if (bodyCount == 0 &&
            attachments.isEmpty() &&
            inlineAttachments.isEmpty() ) {
            // With no bodies and no attachments, the message gets an empty text body rather than
            // no content.
            this.mimeMessage.setText("");

        } else if (attachments.isEmpty() &&
                   inlineAttachments.isEmpty() &&
                   bodyCount == 1) {

            // With exactly one body and no attachments, the content goes on the message itself
            // with no multipart, using the current characterSet.
            if (plainTextPart != null) {
                mimeMessage.setText(getPlainText(), characterSet);

            } else if (htmlPart != null) {
                mimeMessage.setText(getHtmlText(), characterSet, "html");

            } else {
                this.mimeMessage.setContent(unknownPart.getContent(), unknownPart.getDataHandler().getContentType());
            }

        } else if (inlineAttachments.isEmpty()) {
            // Used when there are file attachments but no inline ones, or at least two bodies:
            // "mixed" for at most one body, otherwise "alternative". For plain, HTML and one
            // attachment, bodyCount is 2, so the outer part is alternative, holding the plain part
            // and then a nested multipart with the HTML part and the attachment.
            MimeMultipart multipart =
                new MimeMultipart((bodyCount <= 1) ? "mixed" : "alternative");
            mimeMessage.setContent(multipart);

            if (plainTextPart != null) {
                multipart.addBodyPart(plainTextPart);
            }

            // Whenever an HTML or unknown part appears alongside attachments, those parts and the
            // attachments go into a nested multipart stored in its own body part, and multipart is
            // redirected there.
            if ((htmlPart != null || unknownPart != null) && !attachments.isEmpty()) {

                // Can only contain one or the other, so create a sub
                // part to contain the alternative
                MimeMultipart tmpMulti = new MimeMultipart();
                MimeBodyPart part = new MimeBodyPart();
                part.setContent( tmpMulti );
                multipart.addBodyPart( part );
                multipart = tmpMulti;
            }

            if (htmlPart != null) {
                multipart.addBodyPart(htmlPart);
            }

            if (unknownPart != null) {
                multipart.addBodyPart(unknownPart);
            }

            for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
                DataSource eachDataSource = (DataSource) iterator.next();
                MimeBodyPart part = new MimeBodyPart();
                // Each attachment gets a new body part whose file name is the DataSource name.
                part.setDataHandler(new DataHandler(eachDataSource));
                part.setFileName(eachDataSource.getName());
                multipart.addBodyPart(part);
            }

        } else {
            // mixed( related( alternative( text parts ), inline resources ), attachments )
            MimeMultipart attachmentAndContent = new MimeMultipart("mixed");
            MimeMultipart textAndInlineAttachments = new MimeMultipart("related");
            MimeMultipart textParts = new MimeMultipart("alternative");

            // Only the plain and HTML parts are placed in the alternative group in this layout.
            if (plainTextPart != null)
                textParts.addBodyPart(plainTextPart);
            if (htmlPart != null)
                textParts.addBodyPart(htmlPart);

            // If neither text part exists, a single-space body is added so the alternative group
            // is not empty.
            if ( textParts.getCount() == 0 ) {

                MimeBodyPart blankBody = new MimeBodyPart();
                blankBody.setText( " " );
                textParts.addBodyPart( blankBody );
            }

            MimeBodyPart mbpBody = new MimeBodyPart();
            mbpBody.setContent(textParts);
            textAndInlineAttachments.addBodyPart(mbpBody);

            MimeBodyPart textAndInlineBodyPart = new MimeBodyPart();
            textAndInlineBodyPart.setContent( textAndInlineAttachments );
            attachmentAndContent.addBodyPart( textAndInlineBodyPart );

            // Inline resources follow the text body inside the related group, so cid: references
            // in the HTML resolve to them.
            for ( Iterator iterator = inlineAttachments.iterator(); iterator.hasNext(); ) {
                MimeBodyPart eachResourcePart = (MimeBodyPart) iterator.next();

                textAndInlineAttachments.addBodyPart( eachResourcePart );
            }

            for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
                DataSource eachDataSource = (DataSource) iterator.next();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(eachDataSource));
                part.setFileName(eachDataSource.getName());
                attachmentAndContent.addBodyPart(part);
            }

            this.mimeMessage.setContent( attachmentAndContent );
        }

        // Caches the result until the next body or attachment change.
        this.completeMessage = mimeMessage;
        return mimeMessage;
    }

    public void removeHeader(String header) throws MessagingException {
        this.mimeMessage.removeHeader( header );
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public void setBodyFile(URL url, boolean embedResources) throws IOException, MessagingException {
        // The extension test is case-insensitive, so ".MHT" also selects the MHTML path; every
        // other extension is read as HTML.
        String pathLower = url.getPath().toLowerCase();

        if ( pathLower.endsWith( ".mhtml" ) ||
             pathLower.endsWith( ".mht" ) ) {

            setBodyFileMHTML( url );

        } else {
            setBodyFileHTML( url,  embedResources );
        }
    }

    private void setBodyFileMHTML( URL url )
        throws IOException, MessagingException {

        // Parses the stream as a MIME message, treats the first part as the HTML page, and turns
        // each later part with a Content-Location into an inline attachment, appending to any
        // existing ones.
        InputStream asStream = url.openStream();
        try {
            MimeMessage tmpMessage =
                new MimeMessage(Session.getDefaultInstance(System.getProperties()), asStream);
            MimeMultipart tmpContent = (MimeMultipart) tmpMessage.getContent();

            BodyPart mainBodyPart = tmpContent.getBodyPart( 0 );
            String html = (String) mainBodyPart.getContent();
            // strip off anything preceding the first tag
            html = html.replaceAll( "^[^<]*", "" );

            for ( int i = 1; i < tmpContent.getCount(); i++ ) {
                BodyPart part = tmpContent.getBodyPart( i );

                String [] contentLocationHeader = part.getHeader( "Content-Location" );
                if ( contentLocationHeader == null || contentLocationHeader.length == 0 ) {
                    continue;
                }

                DataSource ds = new MimePartDataSource( (MimePart) part );
                DataHandler dh = new DataHandler( ds );

                // A content ID built from the current time and a random number, so repeated loads
                // are unlikely to collide.
                String contentId = String.valueOf( System.currentTimeMillis() ) +
                    "." + Math.random();

                addInlineAttachment( contentId, dh );

                // Every literal occurrence of the location in the HTML is rewritten to
                // cid:contentId, pointing at the new inline part.
                html = html.replace( contentLocationHeader[0],
                                        "cid:" + contentId );
            }

            setHtmlText( html );

        } finally {
            // The stream is closed even when parsing or casting fails.
            asStream.close();
        }
    }

    private void setBodyFileHTML(URL url, boolean embedResources)
        throws IOException, MessagingException {

        // Fetches the page, rewrites each double-quoted src or href attribute, and either embeds
        // the resource or turns the reference into an absolute URL.
        String html = IOUtils.getUrlContents( url.toString() );
        // Group 1 is the tag up to and including the opening quote, group 2 the attribute value
        // and group 3 the closing quote; single-quoted or unquoted values do not match.
        Matcher matcher =
            Pattern.compile( "(<[^>]+src=\"|<[^>]+href=\")([^\"]+)(\")",
                             Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
                             ).matcher( html );

        // The buffer starts 10% larger than the page to leave room for longer rewritten URLs.
        StringBuffer sb = new StringBuffer( (int) ( html.length() * 1.1 ) );
        List resources = new LinkedList();

        while ( matcher.find() ) {
            String location = matcher.group( 2 );

            URL absoluteResourceUrl;
            try {
                absoluteResourceUrl = new URL( url, location );
            } catch ( MalformedURLException e ) {
                // a link whose scheme has no URL handler (such as javascript:) is left as written
                continue;
            }

            boolean didEmbed = false;

            if ( embedResources && isEmbeddable( matcher.group() ) ) {

                try {
                    log.log( Level.INFO,
                             "Fetching HTML page resource " + location +
                             " from tag " + matcher.group() );

                    // get the content into our message
                    String contentId = "resource" + (resources.size() + 1);
                    MimeBodyPart resourcePart = new MimeBodyPart();
                    resourcePart.setContentID("<"+contentId+">");
                    resourcePart.setDisposition( "inline" );
                    resourcePart.setDataHandler( new DataHandler( absoluteResourceUrl ) );
                    resources.add(resourcePart);

                    // rewrite the reference to point to this
                    matcher.appendReplacement( sb, "$1cid:" + contentId + "$3" );

                    didEmbed = true;

                } catch (Throwable e) {
                    log.log( Level.WARNING,
                             "Could not get content for message resource " + matcher.group() );
                }
            }

            // Runs when embedding was not requested, not allowed, or failed; quoteReplacement
            // keeps any '$' or '\' in the URL literal.
            if ( ! didEmbed ) {
                // convert to a fully qualified uri.
                matcher.appendReplacement( sb, "$1" + Matcher.quoteReplacement( absoluteResourceUrl.toString() ) + "$3" );
            }
        }

        // Copies the text after the last match, which appendReplacement does not include.
        matcher.appendTail( sb );

        // Clearing the original makes the new page become the template rather than only an
        // override.
        this.htmlTextOriginal = null;  // make sure it's not old text
        this.setHtmlText( sb.toString() );

        // Replaces the whole list, so inline attachments added earlier are discarded in favor of
        // this page's resources.
        this.inlineAttachments = resources;
    }

    /**
     * These tests are case-sensitive, unlike the regex, so "<IMG src=...>" is not embedded; a link
     * counts only if it contains "stylesheet" in double quotes.
     */
    private boolean isEmbeddable( String s ) {
        if ( s.startsWith( "<img " ) ) {
            return true;
        }

        if ( s.startsWith( "<link " ) &&
             s.indexOf( "\"stylesheet\"" ) > 0 ) {

            return true;
        }

        return false;
    }

    public void bodySubstitute( String searchString, String replaceString ) throws MessagingException {
        // \Q...\E makes the search text a literal, matched case-insensitively.
        Pattern p = Pattern.compile( "\\Q" + searchString + "\\E", Pattern.CASE_INSENSITIVE );

        // need to escape any '\' and '$'
        replaceString = replaceString.replaceAll( "\\\\", "\\\\\\\\" ).replaceAll( "\\$", "\\\\\\$" );

        // After a send, overrides are cleared so the next substitution starts from the original
        // template. For an original "Hi NAME": replacing "name" with "Ann" gives "Hi Ann"; after
        // setDidSend(true), replacing "name" with "Bob" gives "Hi Bob".
        if ( this.didSend ) {
            this.htmlOverride = null;
            this.plaintextOverride = null;
            this.didSend = false;
        }

        if ( this.htmlTextOriginal != null )  {
            log.log( Level.INFO, "Replacing '" + searchString +
                     "' with '" + replaceString + "' " +
                     "in HTML part" );

            // Without a send in between, substitutions apply to the previous override, so several
            // placeholders can be filled one call at a time.
            String templateToUse =
                (this.htmlOverride == null)
                ? this.htmlTextOriginal
                : this.htmlOverride;

            this.setHtmlText( p.matcher( templateToUse ).replaceAll( replaceString ) );
        }

        if ( this.plainTextOriginal != null ) {
            log.log( Level.INFO, "Replacing '" + searchString +
                     "' with '" + replaceString + "' " +
                     "in plaintext part" );


            String templateToUse =
                (this.plaintextOverride == null)
                ? this.plainTextOriginal 
                : this.plaintextOverride;

            // setPlainText stores the result as the new override and clears the cached build.
            this.setPlainText( p.matcher( templateToUse ).replaceAll( replaceString ) );
        }
    }

    /**
     * Marks that the current text was sent, so the next bodySubstitute resets the overrides first.
     */
    public void setDidSend( boolean yn ) {
        this.didSend = yn;
    }
}

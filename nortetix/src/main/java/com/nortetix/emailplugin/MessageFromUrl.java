package com.nortetix.emailplugin;

import com.nortetix.fmkit.FeedbackException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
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
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Builds a "related" multipart from the HTML page at a URL, rewriting every quoted src/href value
 * to an absolute URL or, for embedded images and stylesheets, to a cid: reference.
 */
public class MessageFromUrl
{
    private static final Logger log = Logger.getLogger(MessageFromUrl.class.getName());
    
    public MimeMultipart loadHtmlMessage(URL htmlUrl, boolean embedResources) throws IOException, MessagingException
    {
        // get the HTML (or at least fetch it)
        String html = IOUtils.getUrlContents(htmlUrl.toString());
        
        // process all the URLs to make them absolute
        // if they point to an embeddable resource, then attach it
        Matcher matcher = Pattern.compile("(<[^>]+src=\"|<[^>]+href=\")([^\"]+)(\")", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(html);
        // Sized 10% above the page because rewritten URLs usually grow the text; a 10,000-char
        // page starts with 11,000 chars of capacity.
        StringBuffer sb = new StringBuffer((int) (html.length() * 1.1));
        List resources = new LinkedList();
        while (matcher.find())
        {
            String location = matcher.group(2);
            URL absoluteResourceUrl;
            try
            {
                absoluteResourceUrl = new URL(htmlUrl, location);
            }
            catch (MalformedURLException e)
            {
                // a link whose scheme has no URL handler (such as javascript:) is left as written
                continue;
            }
            boolean didEmbed = false;
            if (embedResources && isEmbeddable(matcher.group()))
            {
                try
                {
                    log.log(Level.INFO, "Fetching HTML page resource " + location + " from tag " + matcher.group());
                    // Content IDs count up from 1 in the order resources are added: resource1,
                    // resource2, ...
                    String contentId = "resource" + (resources.size() + 1);
                    MimeBodyPart resourcePart = new MimeBodyPart();
                    // The Content-ID header carries angle brackets; the HTML refers to the same id
                    // as "cid:resourceN" without them.
                    resourcePart.setContentID("<" + contentId + ">");
                    resourcePart.setDisposition("inline");
                    resourcePart.setDataHandler(new DataHandler(absoluteResourceUrl));
                    
                    resources.add(resourcePart);
                    
                    // $1 and $3 keep the tag prefix and closing quote, so only the URL inside the
                    // quotes changes.
                    matcher.appendReplacement(sb, "$1cid:" + contentId + "$3"); 
                    didEmbed = true;
                }
                catch (Throwable e)
                {
                    // if we were unable to embed the resource, not a big deal since the URL is absolute
                    // so it should still be usable
                    log.log(Level.WARNING, "Could not get content for message resource " + matcher.group());
                }
            }
            // One appendReplacement per resolved match: if embedding failed before the replacement,
            // the absolute URL is written instead.
            if (!didEmbed)
            {
                matcher.appendReplacement(sb, "$1" + Matcher.quoteReplacement(absoluteResourceUrl.toString()) + "$3");
            }
        }
        // Copies the text after the last match; without it the rest of the page would be lost.
        matcher.appendTail(sb);
        
        // attach html + any resources as a related mime multipart
        MimeMultipart multipart = new MimeMultipart("related");
        
        // html and plain-text alternate in an alternative multipart
        MimeMultipart body = new MimeMultipart("alternative");
        {
            // In an "alternative" multipart the last part is the preferred one, so the placeholder
            // text goes first and the HTML last.
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setContent("This is a multipart message", "text/plain");
            body.addBodyPart(plainTextPart);
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(sb.toString(), "text/html");
            body.addBodyPart(htmlPart);
        }
        MimeBodyPart mbpBody = new MimeBodyPart();
        // The alternative multipart is wrapped in a body part so it is the first part, the root,
        // of the related multipart.
        mbpBody.setContent(body);
        multipart.addBodyPart(mbpBody);
        
        // now we can add any resources that were embedded to the related multipart
        for (Iterator iterator = resources.iterator(); iterator.hasNext();)
        {
            MimeBodyPart eachResourcePart = (MimeBodyPart) iterator.next();
            multipart.addBodyPart(eachResourcePart);
        }
        
        return multipart;
    }

    /**
     * Tests the whole matched tag text: only "<img " tags, or "<link " tags that contain the
     * quoted word "stylesheet".
     */
    private boolean isEmbeddable(String s)
    {
        if (s.startsWith("<img "))
        {
            return true;
        }
        else if (s.startsWith("<link ") && s.indexOf("\"stylesheet\"") > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static void main(String[] args) throws MessagingException, FeedbackException, IOException
    {
        MessageFromUrl messageFromUrl = new MessageFromUrl();
        EmailerModel model = new EmailerModel();
        try
        {
            model.connectSMTP("mail.company.example:27", null, null, false);

            MimeMultipart page = messageFromUrl.loadHtmlMessage(new URL("http://www.company.example/products/"), false);
            
            model.create("sender@company.example", "recipient@company.example", "testing loadHtmlMessage");
            // send uses the built message as it stands, so the page is its content
            model.getPluginMessage().buildMimeMessage().setContent(page);
            model.send();
        }
        finally
        {
            // Runs in finally so the SMTP connection is closed even when loading or sending
            // throws.
            model.disconnect();
        }
    }
}

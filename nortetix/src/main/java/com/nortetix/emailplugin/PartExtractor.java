/*
 * Walks a MIME part tree and sorts its leaf parts into plain text, rich or HTML text, and
 * attachments. extract recurses through multiparts and nested parts, and sends string parts marked
 * as attachments, every plain-text part after the first, and stream content to handleAttachment.
 * handleAttachment writes the data into the download directory when one was given and records the
 * file's path, or records only the file name when no directory was given. Results build up in
 * instance fields, so one instance serves one message, and the getters are read after extract
 * returns.
 */
package com.nortetix.emailplugin;

import com.nortetix.fmkit.PluginUtils;
import com.nortetix.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public class PartExtractor
{
    private static final Logger log = Logger.getLogger(PartExtractor.class.getName());
    
    /**
     * When null, attachment writing is off and handleAttachment records only file names.
     */
    private File downloadDir;
    /**
     * Holds one entry per attachment, separated by newlines, in the order the parts were met.
     */
    private StringBuffer attachmentUrls = new StringBuffer();
    private String plainText;
    /**
     * Numbers generated names and grows only when a part has no usable file name.
     */
    private int attachmentCount;
    /**
     * Takes the last string part that is neither an attachment nor plain text, so a later part
     * overwrites an earlier one.
     */
    private String richText;
    /**
     * Set only when that part's content type contains "html", so it keeps the last HTML part even
     * if a later non-HTML part replaces richText.
     */
    private String html;

    public PartExtractor(File downloadDir)
    {
        this.downloadDir = downloadDir;

        if (downloadDir != null)
        {
            // mkdirs returning false means the directory could not be created, so no attachments
            // could be saved.
            if (!downloadDir.exists() && !downloadDir.mkdirs())
            {
                throw new RuntimeException("Could not create temporary directory to download attachments to.  " + 
                        "Please ensure that the directory is writeable: " + downloadDir);
            }
            
            // delete all files that exist in the download directory at creation time
            // so that old attachments don't build up
            downloadDir.listFiles(new FileFilter() {
                public boolean accept(File pathname)
                {
                    if (pathname.isFile())
                    {
                        log.log(Level.INFO, "Deleting old file " + pathname);
                        pathname.delete();
                    }
                    // Returning false keeps the listing empty; the filter only deletes top-level
                    // regular files, and subdirectories are left alone.
                    return false;
                }
            });
        }
    }

    public void extract(MimePart part) throws MessagingException, IOException, InterruptedException
    {
        Object content = part.getContent();
        
        // An empty string is handled like null content.
        if (content == null || (content instanceof String && "".equals(content)))
        {
            // no content--read the raw part and use everything after the first blank line
            String partEncoding = "ISO-8859-1";
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            part.writeTo(stream);
            // The raw part bytes include the headers, so the body is the text after the first
            // blank line; ISO-8859-1 maps every byte to a character, so decoding cannot fail.
            content = readContentFromStream(new ByteArrayInputStream(stream.toByteArray()), partEncoding);
        }
        
        String contentType = part.getContentType();
        String contentDisposition = firstHeader(part.getHeader("content-disposition"));
        if (contentType != null)
        {
            // Locale.US lowercasing keeps the prefix and substring checks below independent of the
            // default locale.
            contentType = contentType.toLowerCase(Locale.US);
        }
        
        if (content instanceof String)
        {
            // The disposition is checked first, so a text/plain part marked as an attachment never
            // becomes plainText.
            if (contentDisposition != null
                    && contentDisposition.toLowerCase().indexOf("attachment") != -1)
            {
                handleAttachment(part, content, contentType);
            }
            else if (contentType != null
                    && contentType.toLowerCase().startsWith("text/plain"))
            {
                // The first plain-text part wins; in a message with two text/plain parts, the
                // second is stored as an attachment.
                if (plainText == null)
                {
                    plainText = (String) content;
                }
                else
                {
                    // another plain text part--attach it to the parent message
                    handleAttachment(part, content, contentType);
                }
            }
            else
            {
                richText = (String) content;
                if (contentType != null && contentType.indexOf("html") != -1)
                {
                    html = richText;
                }
            }
        }
        else if (content instanceof MimeMultipart)
        {
            MimeMultipart mmp = (MimeMultipart) content;
            for (int i = 0; i < mmp.getCount(); i++)
            {
                BodyPart eachPart = mmp.getBodyPart(i);
                try
                {
                    // A failure in one sub-part is logged and its siblings are still processed.
                    extract((MimePart) eachPart);
                }
                catch (Exception e)
                {
                    // we should try other parts, even if this one fails
                    log.log(Level.WARNING, "Could not extract message part for " + eachPart + ": " + e.toString(), e);
                }
            }
        }
        else if (content instanceof MimePart)
        {
            extract((MimePart) content);
        }
        else if (content instanceof InputStream)
        {
            // Stream content is treated as binary data and saved byte for byte.
            handleAttachment(part, content, contentType);
        }
        else
        {
            log.log(Level.WARNING, "Unknown content type: " + content + " (" + content.getClass().getName() + ")");
        }
    }


    /**
     * Joins every line after the first empty line with LF, keeping later empty lines.
     * "H: v\n\nab\n\ncd" gives "ab\n\ncd"; input with no blank line gives "".
     */
    private String readContentFromStream(InputStream in, String encoding) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        String line;
        boolean restIsContent = false;
        StringBuilder content = new StringBuilder();
        String delim = "";
        while ((line = reader.readLine()) != null)
        {
            if (!restIsContent && "".equals(line))
            {
                restIsContent = true;
                continue;
            }
            
            if (restIsContent)
            {
                content.append(delim).append(line);
                // The separator stays empty until the first content line, so there is no leading
                // newline; readLine drops the CR and LF, so line endings become LF.
                delim = "\n";
            }
        }
        
        return content.toString();
    }

    private String firstHeader(String[] header)
    {
        // Only the first value of a repeated header is used.
        return header == null || header.length == 0 ? null : header[0]; 
    }

    private void handleAttachment(MimePart part, Object content, String contentType) throws MessagingException, InterruptedException, IOException
    {
        // skip AppleDouble metadata parts
        if (contentType != null && contentType.toLowerCase().contains("applefile"))
        {
            // Skipped parts are neither written nor added to attachmentUrls.
            return;
        }
        
        String fileName = part.getFileName();

        if (fileName == null || fileName.length() == 0)
        {
            // Falls back to the Content-Type header line and uses everything after "name=" up to
            // the end of that line.
            Enumeration enumeration = part.getAllHeaderLines();
            while (enumeration.hasMoreElements())
            {
                String eachHeaderLine = (String) enumeration.nextElement();
                
                if (eachHeaderLine == null || ! eachHeaderLine.toLowerCase().startsWith("content-type"))
                {
                    continue;
                }
                
                int index = eachHeaderLine.indexOf("name=");
                if (index != -1)
                {
                    fileName = MimeUtility.decodeText(eachHeaderLine.substring(index + "name=".length()));
                    break;
                }
            }
            
            if (fileName == null || fileName.length() == 0)
            {
                String suffix = "unknown";
                // Unnamed parts become "attachment1.unknown", "attachment2.unknown" and so on,
                // counted across the whole extraction.
                fileName = "attachment" + (++attachmentCount) + "." + suffix;
            }
        }

        // Removes <, >, /, \, :, *, ? and |, so "a/b:c.txt" becomes "abc.txt".
        fileName = cleanupFilename(fileName);

        // Checked before any file is written, so a cancelled extraction creates no further files.
        if (isCancelled())
        {
            throw new InterruptedException("Cancelled");
        }
        
        if (downloadAttachmentsEnabled())
        {
            File f = new File(downloadDir, fileName);
            // The name returned by IOUtils.ensureUniqueFilename is the one both written and
            // reported.
            f = IOUtils.ensureUniqueFilename(f);
            log.log(Level.INFO, "Downloading attachment to " + f);
            FileOutputStream out = new FileOutputStream(f);
            try
            {
                if (content instanceof InputStream)
                {
                    IOUtils.writeInputToOutput((InputStream) content, out, 1024);
                }
                else if (content instanceof String)
                {
                    // String content is saved as UTF-8 bytes.
                    out.write(String.valueOf(content).getBytes("UTF-8"));
                }
            }
            finally
            {
                // Closed in finally, so the stream is released even when the copy throws.
                IOUtils.closeQuietly(out);
            }
            
            // The path recorded for a saved file is the one built by PluginUtils.fmPathForFile,
            // not the local file path.
            String fmPath = PluginUtils.fmPathForFile(f);
            log.log(Level.INFO, "Attachment is available at " + fmPath);
            append(fmPath);
        }
        else
        {
            append(fileName);
        }

    }

    /**
     * A hook for subclasses; the default never cancels.
     */
    protected boolean isCancelled()
    {
        return false;
    }

    static String cleanupFilename(String fileName)
    {
        // Null passes through as null.
        return fileName == null ? null : fileName.replaceAll("[<>/\\\\:\\*\\?\\|]", "");
    }

    private boolean downloadAttachmentsEnabled()
    {
        return downloadDir != null;
    }

    private void append(String url)
    {
        // separated by new lines to make them easy to parse
        if (attachmentUrls.length() != 0) attachmentUrls.append("\n");
        attachmentUrls.append(url);            
    }

    public String getAttachmentUrls()
    {
        return attachmentUrls.toString();
    }

    public String getPlainText()
    {
        return plainText;
    }

    public static void main(String[] args) throws IOException, MessagingException, InterruptedException
    {
        if (args.length == 0)
        {
            System.out.println("Usage: PartExtractor /path/to/email/data");
            System.exit(0);
        }

        String path = args[0];
        MimeMessage mimeMessage = new MimeMessage(Session.getDefaultInstance(System.getProperties()),
                new FileInputStream(path));
        
        // A null directory means attachments are only listed by name and nothing is written to
        // disk.
        PartExtractor partExtractor = new PartExtractor(null);
        partExtractor.extract(mimeMessage);
        String attachmentUrls = partExtractor.getAttachmentUrls();

        System.out.println("Got attachments: " + attachmentUrls);
    }

    public String getHtml()
    {
        return html;
    }
}

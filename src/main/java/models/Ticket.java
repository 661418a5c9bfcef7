/*
 * Builds a support ticket from a reply-to e-mail address, a message and a list of files, and
 * uploads it. getZip appends the reply-to address to the message. It then stages a temporary
 * directory holding an installation.properties file, a comments file with the message, and copies
 * of the listed files taken from filesDir. It packs that directory into a zip. The static send
 * method posts any file as a multipart upload to TICKETS_URL and waits up to 20 seconds for the
 * response.
 */
package models;

import com.google.common.collect.Lists;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSRequestHolder;
import play.libs.ws.WSResponse;

@Getter
@Setter
public class Ticket {

    private static final Logger log = LoggerFactory.getLogger(Ticket.class);

    /**
     * Public, static and not final, so send posts to whatever value this holds when it is called.
     */
    public static String TICKETS_URL = "http://update.example/license-server/tickets/";

    public String email;
    public String message;
    /**
     * Only each file's name is used: getZip looks the name up in filesDir. Two entries with the
     * same name end up as a single copy in the zip.
     */
    public List<File> files;

    public Ticket() {
        message = "Is this reproducible? What are the steps to reproduce?\n" +
                "\n" +
                "What is the expected behavior?\n" +
                "\n" +
                "What is the actual behavior?\n" +
                "\n" +
                "Any additional information that you find relevant.";
        files = Lists.newArrayList();
    }

    /**
     * Each call first changes the stored message through beforeSend, so calling getZip twice puts
     * the reply-to line in twice.
     */
    public File getZip(String filesDir) throws IOException {
        beforeSend();
        File directory = FileUtil.getTempDir();
        try {
            makeProperties(directory);

            File commentsFile = new File(directory, "comments");
            FileUtils.writeStringToFile(commentsFile, getMessage());

            for (File file : getFiles()) {
                FileUtils.copyFileToDirectory(new File(filesDir, file.getName()), directory);
            }

            return FileUtil.pack(directory);
        } finally {
            // Only the staging directory is removed, also when a step fails. The caller owns the
            // returned zip and must delete it.
            FileUtils.deleteQuietly(directory);
        }
    }

    private File makeProperties(File dir) throws IOException {
        File out = new File(dir, "installation.properties");

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(out);

            Properties properties = new Properties();

            // Name and organization come from the stored activation data, not from this ticket.
            ActivationData data = ActivationStore.loadAndValidate();
            properties.put("name", data.getFullName());
            properties.put("organization", data.getCompany());
            // Properties rejects null values, so a missing e-mail is stored as an empty string.
            properties.put("email", getEmail() == null ? "" : getEmail());
            properties.put("version", Version.getVersion());

            properties.store(outputStream, "");
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return out;
    }

    /**
     * The whole multipart body is written into memory before posting, so the attachment must fit
     * in the heap.
     */
    public static WSResponse send(File attachment) throws IOException {
        MultipartEntity entity = new MultipartEntity();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileBody body = new FileBody(attachment, "attachment", "application/octet-stream", null);

        entity.addPart("attachment", body);

        entity.writeTo(baos);

        ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());

        // The entity's content type carries the multipart boundary; without this header the server
        // cannot split the body into parts.
        WSRequestHolder request = WS.url(TICKETS_URL).setHeader(entity.getContentType().getName(), entity.getContentType().getValue());
        // An IOException failure makes this return null instead of a response; any other failure
        // is rethrown. get waits 20000 ms.
        return request.post(in).recover(new F.Function<Throwable, WSResponse>() {
            @Override
            public WSResponse apply(Throwable throwable) throws Throwable {
                log.error("Unable to connect to Northwind.", throwable.getCause());
                if (throwable instanceof IOException) {
                    return null;
                } else {
                    throw throwable;
                }
            }
        }).get(20000);
    }

    /**
     * A null e-mail is written into the message as the text "null".
     */
    private void beforeSend() {
        setMessage(getMessage() + "\n\n(reply-to e-mail address : " + getEmail() + ")");
    }

    @Override
    public String toString() {
        // The files list is left out of the text.
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("email", getEmail()).append("message", getMessage()).toString();
    }
}

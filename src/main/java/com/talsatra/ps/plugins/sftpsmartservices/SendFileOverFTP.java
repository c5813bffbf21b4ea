package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "scsExternalSystemKey", "usePerUserCredentials", "ServerHost", "Port", "RemoteDirPath",
        "Document" })
public class SendFileOverFTP extends TalsatraSmartService {

    private static final Logger LOG = Logger.getLogger(SendFileOverFTP.class);
    private final SmartServiceContext smartServiceCtx;
    private final SecureCredentialsStore scs;
    private String scsExternalSystemKey;
    private boolean usePerUserCredentials;
    private String serverHost;
    private Long port;
    private String remoteDirPath;
    private Long document;
    private String status;
    private String error;
    private ContentService contentService;

    // Default FTP control port, used when Port is null or zero.
    private final int PORT_NUMBER = 21;
    private final String STATUS_FAILED = "FAILED";
    private final String STATUS_SUCCESS = "SUCCESS";

    // Only the key, per-user flag, username and password of this config are used here; no SFTP
    // connection is opened.
    private SFTPConfig config = new SFTPConfig();

    // Keys to get from SCS
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String NO_SCS_FIELD = "missing.scs.field";
    private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.SendFileOverFTP";
    // Holds the localized message for a missing store field; it becomes the exception text and so
    // the Error output.
    private String result;

    @Override
    public void run() throws SmartServiceException {

        // Set sever username and password from the SCS if needed
        scsExternalSystemKey = config.getScsExternalSystemKey();
        usePerUserCredentials = config.getUsePerUserCredentials();

        // A null or empty key skips the store lookup, so sendFile gets the config's username and
        // password as they stand.
        if (StringUtils.isNotEmpty(scsExternalSystemKey)) {
            try {
                Map<String, String> valuesMap = usePerUserCredentials
                        ? scs.getUserSecuredValues(scsExternalSystemKey)
                        : scs.getSystemSecuredValues(scsExternalSystemKey);

                // Username is checked first, so when both fields are missing the message names
                // only the username.
                if (!valuesMap.containsKey(KEY_USERNAME)) {
                    result = getMessageForCode(NO_SCS_FIELD, KEY_USERNAME, scsExternalSystemKey);
                    throw new Exception(result);
                } else if (!valuesMap.containsKey(KEY_PASSWORD)) {
                    result = getMessageForCode(NO_SCS_FIELD, KEY_PASSWORD, scsExternalSystemKey);
                    throw new Exception(result);
                } else {
                    config.setUsername(valuesMap.get(KEY_USERNAME));
                    config.setPassword(valuesMap.get(KEY_PASSWORD));
                }

            } catch (Exception e) {
                LOG.error("Unable to retrieve credentials from SCS", e);
                // Returning here skips sendFile, so no upload is tried without credentials.
                error = e.getMessage();
                status = STATUS_FAILED;
                return;
            }
        }

        /* Call to send the file */
        try {
            sendFile(config.getUsername(), config.getPassword(), serverHost, port, remoteDirPath,
                    document);
            // Reached only when sendFile returns without throwing.
            status = STATUS_SUCCESS;
        } catch (Exception e) {
            LOG.error("Error sending file", e);
            error = e.getMessage();
            status = STATUS_FAILED;
        }
    }

    public SendFileOverFTP(SmartServiceContext smartServiceCtx, ContentService contentService,
            SecureCredentialsStore scs) {

        this.scs = scs;
        this.smartServiceCtx = smartServiceCtx;
        this.contentService = contentService;
    }

    private void sendFile(String username, String password, String serverHost, Long portNo,
            String remoteDirPath, Long document) throws Exception {

        Document[] documents = null;
        try {
            // Only the first returned document is used below; exceptions go up unchanged so run
            // records their message.
            documents = contentService.download(document, ContentConstants.VERSION_CURRENT, false);
            LOG.debug("Talsatra document Id " + documents);

        } catch (Exception e) {
            throw e;

        }

        String fileURL = documents[0].getInternalFilename();

        LOG.debug("Talsatra document URL " + fileURL);

        File file = new File(fileURL);
        InputStream is = new FileInputStream(file);
        long length = file.length();
        // The whole file is held in one array, whose size is an int, so longer files are refused.
        if (length > Integer.MAX_VALUE) {
            LOG.error("File too large");
            throw new IOException("File too large");
        }
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so offset advances until the array is full or
        // read returns -1; a 10,000-byte file might arrive as 8,192 then 1,808 bytes.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            LOG.error("Count not complete reading file");
        }
        is.close();

        // Used only for logging; the remote name comes from the display name below.
        String remoteFilename = documents[0].getName() + "." + documents[0].getExtension();
        LOG.debug("Remote filename : " + remoteFilename);

        // The document's display name becomes the file name on the server.
        String finalPath = documents[0].getDisplayName();
        // Null or zero falls back to 21; a port of 2121 is kept as is.
        if (portNo == null || portNo.intValue() == 0) {
            portNo = new Long(PORT_NUMBER);
        }
        int port = portNo.intValue();
        // An omitted remote directory means the login directory
        String remoteDir = remoteDirPath == null ? "" : remoteDirPath;
        // Credentials and the file name are encoded, so that characters such as '@', ':', '/' or
        // '#' in them keep their meaning
        String remoteLocation = "ftp://" + encode(username) + ":" + encode(password) + "@" + serverHost + ":" + port
                + remoteDir + "/" + encode(finalPath);
        // The password is masked here, unlike the real URL.
        LOG.debug("URL for File transfer : ftp://" + username + ":****@" + serverHost + ":" + port
                + remoteDir + "/" + finalPath);

        // The JDK resolves the ftp scheme itself; writing to this connection's output stream
        // stores the bytes at the URL's path.
        URLConnection urlConnection = new URL(remoteLocation).openConnection();

        LOG.debug("URL connection : " + urlConnection.getClass().getName());

        // All bytes are written at once; closing the stream finishes the transfer.
        OutputStream os = urlConnection.getOutputStream();
        os.write(bytes);
        os.flush();
        os.close();

    }

    // URLEncoder does form encoding, which turns spaces into '+'; replacing them with %20 keeps
    // spaces in a URL path, so "my file.pdf" becomes "my%20file.pdf", while a literal '+' is
    // already %2B and stays intact.
    private static String encode(String part) throws IOException {
        return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
    }

    // Uses the user's locale, else the primary locale; a missing bundle or key is logged and
    // yields an empty string.
    protected String getMessageForCode(String code, Object... messageArgs) {
        Locale locale = smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale()
                : smartServiceCtx.getUserLocale();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(PLUGIN_KEY, locale);
            return MessageFormat.format(bundle.getString(code), messageArgs);
        } catch (Exception e) {
            LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
        }
        return "";
    }

    // Inputs
    @Input(required = Required.ALWAYS)
    @Name("ServerHost")
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    // Optional; sendFile applies the default port when null.
    @Input(required = Required.OPTIONAL)
    @Name("Port")
    public void setPort(Long port) {
        this.port = port;
    }

    @Input(required = Required.ALWAYS)
    @Name("scsExternalSystemKey")
    public void setExternalSystemKey(String scsExternalSystemKey) {
        // Stored only in config; run reads it back from there.
        config.setScsExternalSystemKey(scsExternalSystemKey);
    }

    @Input(required = Required.ALWAYS, defaultValue = "false")
    @Name("usePerUserCredentials")
    public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
        config.setUsePerUserCredentials(usePerUserCredentials);
    }

    @Input(required = Required.OPTIONAL)
    @Name("RemoteDirPath")
    public void setRemoteDirPath(String remoteDirPath) {
        this.remoteDirPath = remoteDirPath;
    }

    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType
    public void setDocument(Long document) {
        this.document = document;
    }

    // Outputs
    @Name("Status")
    public String getStatus() {
        return status;
    }

    @Name("Error")
    public String getError() {
        return error;
    }
}

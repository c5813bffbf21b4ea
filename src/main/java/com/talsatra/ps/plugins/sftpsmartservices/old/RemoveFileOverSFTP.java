/*
 * Deletes a single file on an SFTP server. The setters place host, port, credential key and
 * per-user flag in an SFTPConfig. run() connects through it, removes remoteFilePath with one rm
 * call and then disconnects. A failed connection or removal is logged and rethrown as a
 * SmartServiceException keyed by error.sftp_conn or error.file_remove. The service declares no
 * outputs.
 */
package com.talsatra.ps.plugins.sftpsmartservices.old;

import com.talsatra.ps.plugins.sftpsmartservices.SFTPConfig;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * This smart service removes a file from a remote SFTP server.
 */

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#",
        palette = "#Deprecated#")
@Order({"scsExternalSystemKey", "usePerUserCredentials", "serverHostName",
        "serverPort", "remoteFilePath"})
public class RemoveFileOverSFTP extends TalsatraSmartService {

    private static final Logger LOG = Logger.getLogger(RemoveFileOverSFTP.class);
    private final SmartServiceContext smartServiceCtx;
    private ContentService cs;
    private final SecureCredentialsStore scs;
    // Connection settings written by the setters and used for the one session opened in run().
    private SFTPConfig config = new SFTPConfig();
    // Base name of the resource bundle that getMessageForCode reads.
    private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.RemoveFileOverSFTPwithSCSUsernameAndPassword";

    // Passed to rm exactly as given, with no separator conversion.
    private String remoteFilePath;

    public RemoveFileOverSFTP(SecureCredentialsStore scs,
                              SmartServiceContext smartServiceCtx, ContentService cs) {
        this.cs = cs;
        this.scs = scs;
        this.smartServiceCtx = smartServiceCtx;
    }

    @Override
    public void run() throws SmartServiceException {
        try {
            // A connection failure is reported under error.sftp_conn, with the cause's message as
            // its argument.
            config.connect(this.cs, this.scs);
        } catch (Exception e) {
            LOG.error("Error connecting to SFTP server", e);
            throw createException(e, "error.sftp_conn", e.getMessage());
        }

        try {
            config.getSftpChannel().rm(remoteFilePath);
        } catch (Exception e) {
            LOG.error("Error removing file", e);
            // Disconnects before throwing, so the session is closed on this failure path as well
            // as after a successful removal below.
            config.disconnect();
            throw createException(e, "error.file_remove", e.getMessage());
        }

        config.disconnect();
    }

    // Looks up a message key in the user's locale, or the primary locale when the user has none,
    // and formats it with args. Any error is logged and an empty message is returned.
    protected String getMessageForCode(String code, Object... args) {
        Locale locale = (this.smartServiceCtx.getUserLocale() == null) ? this.smartServiceCtx
                .getPrimaryLocale() : this.smartServiceCtx.getUserLocale();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(PLUGIN_KEY, locale);
            return MessageFormat.format(bundle.getString(code), args);
        } catch (Exception e) {
            LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
        }
        return "";
    }

    // Wraps the cause with this class, a user message key and that key's arguments.
    private SmartServiceException createException(Throwable e, String message, Object... args) {
        return new SmartServiceException.Builder(getClass(), e).userMessage(message, args).build();
    }

    @Name("serverHostName")
    @Input(required = Required.ALWAYS)
    public void setServerHostName(String hostName) {
        this.config.setServerHostname(hostName);
    }

    @Name("serverPort")
    @Input(required = Required.ALWAYS, defaultValue = "22")
    public void setServerPort(Long port) {
        this.config.setServerPort(port);
    }

    @Input(required = Required.ALWAYS)
    @Name("scsExternalSystemKey")
    public void setExternalSystemKey(String key) {
        this.config.setScsExternalSystemKey(key);
    }

    @Input(required = Required.ALWAYS, defaultValue = "false")
    @Name("usePerUserCredentials")
    public void setUsePerUserCredentials(Boolean usePerUser) {
        this.config.setUsePerUserCredentials(usePerUser);
    }

    @Name("remoteFilePath")
    @Input(required = Required.ALWAYS)
    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }
}

/*
 * Lists one directory on an SFTP server and splits its entries into two output arrays:
 * subdirectory names and all other names. The input setters put host, port, credential key and
 * per-user flag into a shared SFTPConfig. run() then connects through it, lists the directory,
 * sorts the entries and disconnects in a finally block. The arrays are meant to be read through
 * the getters after run() returns normally; on failure run() throws a SmartServiceException keyed
 * by an error code and never assigns them.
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
import com.jcraft.jsch.ChannelSftp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Get directory contents on an SFTP server
 */

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#",
        palette = "#Deprecated#")
@Order({"scsExternalSystemKey", "usePerUserCredentials", "serverHostName",
        "serverPort", "sftpServerRemoteDirectory"})
public class GetRemoteDirectoryContentsOverSFTP extends TalsatraSmartService {

    private static final Logger LOG = Logger.getLogger(GetRemoteDirectoryContentsOverSFTP.class);
    private final SmartServiceContext smartServiceCtx;
    private ContentService cs;
    private final SecureCredentialsStore scs;
    private String sftpServerRemoteDirectory;
    // Output arrays, assigned only at the end of a successful run(); until then they hold null.
    private String[] directories, files;
    // Connection settings written by the setters and used for the one session that run() opens and
    // closes.
    private SFTPConfig config = new SFTPConfig();
    // Base name of the resource bundle that getMessageForCode reads; it is used as given, not
    // parsed.
    private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.GetRemoteDirectoryContentsOverSFTPwithSCSUsernameAndPassword";

    public GetRemoteDirectoryContentsOverSFTP(SmartServiceContext smartServiceCtx,
                                              ContentService cs, SecureCredentialsStore scs) {
        this.cs = cs;
        this.scs = scs;
        this.smartServiceCtx = smartServiceCtx;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() throws SmartServiceException {
        ArrayList<String> directories;
        ArrayList<String> filesList;
        try {
            // A connection failure is rethrown under error.sftp_conn with the cause's message as
            // its argument; the outer finally still calls disconnect.
            try {
                config.connect(this.cs, this.scs);
            } catch (Exception e) {
                LOG.error("Error connecting to SFTP server", e);
                throw createException(e, "error.sftp_conn", e.getMessage());
            }

            Vector<ChannelSftp.LsEntry> entries;
            try {
                // A listing failure, for example a path that cannot be read, is reported under
                // error.remote_path.
                entries = config.getSftpChannel().ls(this.sftpServerRemoteDirectory);
            } catch (Exception e) {
                LOG.error("Error listing remote directory contents", e);
                throw createException(e, "error.remote_path", e.getMessage());
            }

            directories = new ArrayList<String>();
            filesList = new ArrayList<String>();

            // capacity() is never below size(), so each list is sized for the case where every
            // entry lands in it; trimToSize below gives the spare room back.
            directories.ensureCapacity(entries.capacity());
            filesList.ensureCapacity(entries.capacity());

            for (int i = 0; i < entries.size(); i++) {
                ChannelSftp.LsEntry entry = entries.get(i);
                // A directory is recognised by the first character of the long listing line, so a
                // line starting "drwxr-xr-x" counts as one. For entries ".", "..", "logs" and
                // "a.txt", directories becomes [logs] and files becomes [a.txt], because "." and
                // ".." are dropped.
                if (entry.getLongname().charAt(0) == 'd') { //It's a dir
                    if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                        directories.add(entry.getFilename());
                    }
                } else if (!entry.getFilename().equals("..")) {
                    filesList.add(entry.getFilename());
                }
            }

            directories.trimToSize();
            filesList.trimToSize();
        } finally {
            config.disconnect();
        }

        // This is reached only when the try block finished, so the outputs are never set from a
        // partial listing.
        this.directories = directories.toArray(new String[directories.size()]);
        this.files = filesList.toArray(new String[filesList.size()]);
    }

    // Looks up a message key in the bundle for the user's locale, or the primary locale when the
    // user has none, and formats it with args. Any lookup or formatting error is logged, and an
    // empty message is returned in its place.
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

    @Input(required = Required.ALWAYS)
    @Name("serverHostName")
    public void setServerHostName(String hostName) {
        this.config.setServerHostname(hostName);
    }

    @Input(required = Required.ALWAYS, defaultValue = "22")
    @Name("serverPort")
    public void setServerPort(Long port) {
        this.config.setServerPort(port);
    }

    @Input(required = Required.OPTIONAL)
    @Name("sftpServerRemoteDirectory")
    public void setSftpServerRemoteDirectory(String sftpServerRemoteDirectory) {
        this.sftpServerRemoteDirectory = sftpServerRemoteDirectory;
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

    @Name("directories")
    public String[] getDirectories() {
        return this.directories;
    }

    @Name("files")
    public String[] getFiles() {
        return this.files;
    }

    // Wraps the cause with this class, a user message key and that key's arguments.
    private SmartServiceException createException(Throwable e, String message, Object... args) {
        return new SmartServiceException.Builder(getClass(), e).userMessage(message, args).build();
    }
}

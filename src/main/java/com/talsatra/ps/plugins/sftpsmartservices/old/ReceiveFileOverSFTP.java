/*
 * Pulls one file from an SFTP server into the content store, or into a new version of an existing
 * document. validate() first checks that exactly one destination is given and that any name
 * supplied matches the target's extension. run() then connects, derives the document name and
 * extension, and creates the document or version. Next it writes the downloaded bytes straight to
 * that item's internal file and records the size. Each failure in run() disconnects and throws a
 * SmartServiceException keyed by an error code.
 */
package com.talsatra.ps.plugins.sftpsmartservices.old;

import com.talsatra.ps.plugins.sftpsmartservices.SFTPConfig;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.knowledge.FolderDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#",
        palette = "#Deprecated#")
@Order({"scsExternalSystemKey", "usePerUserCredentials", "serverHostName",
        "serverPort", "remoteFilePath", "destinationFolder",
        "destinationDocument", "documentName", "documentDescription"})
public class ReceiveFileOverSFTP extends TalsatraSmartService {

    // Receiving copies one remote file into a new Talsatra document or a new version of an existing
    // one, then optionally deletes the remote file.
    private static final Logger LOG = Logger.getLogger(ReceiveFileOverSFTP.class);
    private final SmartServiceContext smartServiceCtx;
    private final ContentService contentService;
    private final SecureCredentialsStore scs;
    // Input names that validate() attaches its errors to.
    private static String INPUT_DESTINATION_FOLDER = "destinationFolder";
    private static String INPUT_DESTINATION_DOCUMENT = "destinationDocument";
    private SFTPConfig config = new SFTPConfig();
    // Base name of the resource bundle that getMessageForCode reads.
    private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.ReceiveFileOverSFTPwithSCSUsernameAndPassword";

    private String remoteFilePath;

    private Long destinationFolder;

    private Long destinationDocument;

    private String documentName;

    private String documentDescription;

    private Boolean deleteAfterReceive;

    // Output document id, assigned only as the last step of a successful run().
    private Long newDocument;

    public ReceiveFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx,
                      ContentService cs) {
        this.scs = scs;
        this.smartServiceCtx = smartServiceCtx;
        this.contentService = cs;
    }

    @Override
    public void run() throws SmartServiceException {

        try {
            // A connection failure is reported under error.sftp_conn before any document is
            // created.
            config.connect(this.contentService, this.scs);
        } catch (Exception e) {
            LOG.error("Error connecting to SFTP server", e);
            throw createException(e, "error.sftp_conn", e.getMessage());
        }

        String documentExtension;
        // Backslashes become slashes, so the split below works with either separator. For example,
        // "in\reports\q1.csv" becomes "in/reports/q1.csv" and remoteName becomes "q1.csv". With no
        // slash at all, lastIndexOf gives -1 and the whole path is the name.
        remoteFilePath = remoteFilePath.replace('\\', '/');
        String remoteName = remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1);
        // A missing or empty name falls back to the remote file name with its extension, and the
        // next step strips that extension off.
        if (documentName == null || documentName.length() == 0) {
            documentName = remoteName;
        }
        String remoteExtension = "";
        if (remoteName.lastIndexOf('.') != -1)
            remoteExtension = remoteName.substring(remoteName.lastIndexOf('.') + 1);

        documentExtension = "";
        // Only the last dot splits the name, so "a.b.csv" gives the name "a.b" and the extension
        // "csv".
        if (documentName.lastIndexOf('.') != -1) {
            int dotIndex = documentName.lastIndexOf('.');
            documentExtension = documentName.substring(dotIndex + 1);
            documentName = documentName.substring(0, dotIndex);
        }

        // A name with no extension takes the remote one, so "summary" for "q1.csv" becomes summary
        // + csv. If both extensions are present and differ, as with "summary.txt" for "q1.csv",
        // the named "txt" is kept and only a warning is logged. Two empty extensions compare
        // equal, so nothing is logged.
        if (StringUtils.isBlank(documentExtension) && StringUtils.isNotBlank(remoteExtension))
            documentExtension = remoteExtension;
        else if (!documentExtension.equalsIgnoreCase(remoteExtension))
            LOG.warn("Attempting to transfer file with extension '" + remoteExtension
                    + "' to Document with extension '" + documentExtension + "'");
        if (StringUtils.isBlank(documentDescription))
            documentDescription = "Transferred via SFTP";

        Long documentId;
        String internalPath;
        try {
            // validate() requires exactly one of destinationFolder and destinationDocument, so a
            // null document here means a new document is created in the folder.
            if (null == destinationDocument) {
                final Document document = new Document(destinationFolder, documentName, documentExtension);
                document.setDescription(documentDescription);
                document.setState(127);
                documentId = this.contentService.create(document, ContentConstants.UNIQUE_NONE);
            } else {
                final Document version = (Document) this.contentService.getVersion(destinationDocument,
                        ContentConstants.VERSION_CURRENT);
                // Requests a freshly allocated file-system id for the new version; the first id
                // returned by createVersion is used from here on.
                version.setFileSystemId(ContentConstants.ALLOCATE_FSID);
                documentId = this.contentService.createVersion(version, ContentConstants.UNIQUE_NONE).getId()[0];
            }
            // This is the internal file path of the new document or version, with separators
            // turned into slashes for the split below.
            internalPath = this.contentService.getInternalFilename(documentId).replace('\\', '/');
        } catch (Exception e) {
            LOG.error("Error creating Talsatra document", e);
            config.disconnect();
            throw createException(e, "error.file_create", e.getMessage());
        }

        // For example, "/store/12/345.csv" gives the directory "/store/12/" (trailing slash kept)
        // and the name "345.csv", which are joined again when the file is opened.
        String internalName = internalPath.substring(internalPath.lastIndexOf('/') + 1);
        String internalDir = internalPath.substring(0, internalPath.lastIndexOf('/') + 1);

        try {
            // The storage directory may not exist yet, so it is created together with any missing
            // parents.
            File dir = new File(internalDir);
            if (!dir.exists())
                dir.mkdirs();
        } catch (Exception e) {
            LOG.error("Error creating Talsatra document", e);
            config.disconnect();
            throw createException(e, "error.file_create", e.getMessage());
        }

        try { //do the actual data transfer
            // Bytes stream straight into the internal file instead of passing through the content
            // service.
            InputStream in = config.getSftpChannel().get(remoteFilePath);

            File file = new File(internalDir + internalName);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[32768];
            int read;
            // The loop copies up to 32768 bytes per read until read returns -1 at the end of the
            // stream. For example, a 70000-byte file can arrive as reads of 32768, 32768 and 4464
            // bytes.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);

            out.flush();
            out.close();
            in.close();

            // Called after the output is flushed and closed, so the size recorded for the version
            // covers the whole file on disk.
            this.contentService.setSizeOfDocumentVersion(documentId);
        } catch (Exception e) {
            LOG.error("Error transferring file", e);
            config.disconnect();
            // The document or version made for the file goes too, so a failed transfer leaves
            // nothing behind.
            try {
                this.contentService.delete(documentId, false);
            } catch (Exception deleteError) {
                LOG.error("Error removing Talsatra document", deleteError);
            }
            throw createException(e, "error.file_transfer", e.getMessage());
        }

        // Runs only once the document holds the full copy, so the remote file is never removed
        // before it was received. A failed removal is reported under error.file_transfer, and the
        // new document is left in place.
        if (this.deleteAfterReceive) {
            try {
                LOG.info("Removing file from remote server at " + remoteFilePath);
                config.getSftpChannel().rm(remoteFilePath);
            } catch (Exception e) {
                LOG.error("Error removing file", e);
                config.disconnect();
                throw createException(e, "error.file_transfer", e.getMessage());
            }
        }

        // Every failure path above disconnects before it throws.
        config.disconnect();

        // Set last, so a run that throws never exposes an id.
        newDocument = documentId;
    }

    // Wraps the cause with this class, a user message key and that key's arguments.
    private SmartServiceException createException(Throwable e, String message, Object... args) {
        return new SmartServiceException.Builder(getClass(), e).userMessage(message, args)
                .build();
    }

    // Looks up a message key in the user's locale, or the primary locale when none is set, and
    // formats it with args. On any error it logs the problem and returns an empty message.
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

    @Override
    public void validate(MessageContainer container) {
        if (null == this.destinationFolder && null == this.destinationDocument)
            container.addError(INPUT_DESTINATION_FOLDER,
                    "error.missing_folder_or_doc", new Object[0]);
        if (null != this.destinationFolder && null != this.destinationDocument)
            container.addError(INPUT_DESTINATION_FOLDER,
                    "error.only_specify_folder_or_doc", new Object[0]);

        // This check applies only when a new version is requested under an explicit name. The text
        // after the name's last dot must equal the current version's extension, ignoring case:
        // "report.PDF" passes for a pdf document and "report.txt" fails.
        if (null != this.destinationDocument
                && StringUtils.isNotBlank(this.documentName))
            try {
                final Document document = (Document) this.contentService.getVersion(this.destinationDocument,
                        ContentConstants.VERSION_CURRENT);
                final String extension = document.getExtension();
                // With no dot in the name, dotIndex is -1 and the whole name is compared as the
                // extension.
                final int dotIndex = this.documentName.lastIndexOf('.');
                if (!extension.equalsIgnoreCase(this.documentName.substring(dotIndex + 1)))
                    container.addError(INPUT_DESTINATION_DOCUMENT,
                            "error.extension_mismatch", new Object[0]);
            } catch (Exception e) {
                // Any failure while reading the current version is reported as a permission error
                // on the destinationDocument input.
                container
                        .addError(INPUT_DESTINATION_DOCUMENT,
                                "error.insufficient_permission", new Object[0]);
            }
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

    @Input(required = Required.ALWAYS)
    @Name("remoteFilePath")
    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    @Input(required = Required.OPTIONAL)
    @Name("destinationFolder")
    @FolderDataType
    public void setDestinationFolder(Long destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    @Input(required = Required.OPTIONAL)
    @Name("destinationDocument")
    @DocumentDataType
    public void setDestinationDocument(Long destinationDocument) {
        this.destinationDocument = destinationDocument;
    }

    @Input(required = Required.OPTIONAL)
    @Name("documentName")
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    @Input(required = Required.OPTIONAL)
    @Name("documentDescription")
    public void setDocumentDescription(String documentDescription) {
        this.documentDescription = documentDescription;
    }

    @Input(required = Required.OPTIONAL, defaultValue = "false")
    @Name("deleteAfterReceive")
    public void setDeleteAfterReceive(Boolean deleteAfterReceive) {
        this.deleteAfterReceive = deleteAfterReceive;
    }

    @Name("newDocument")
    @DocumentDataType
    public Long getNewDocument() {
        return newDocument;
    }

}

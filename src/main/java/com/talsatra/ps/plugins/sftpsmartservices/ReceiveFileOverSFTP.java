/*
 * Downloads one file over SFTP into Talsatra, either as a new document in a folder or as a new
 * version of an existing document, and can remove the remote file afterwards. The setters fill a
 * shared SFTPConfig with host, port, key and credential settings. run connects through it, derives
 * the document name and extension from the remote path, creates the document, streams the remote
 * file into the document's internal file, records its size and disconnects. Each failure after
 * connecting closes the connection, and a failure while streaming also deletes the document or
 * version just made. validate checks that exactly one destination is given and that an existing
 * document's extension matches the name.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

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
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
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

@Order({"scsExternalSystemKey", "usePerUserCredentials","privateKey","knownHosts", "serverHostName", "serverPort", "remoteFilePath", "destinationFolder", "destinationDocument", "documentName", "documentDescription"})
@ConnectivityServices
public class ReceiveFileOverSFTP extends TalsatraSmartService {
	private final static Logger LOG = Logger.getLogger(ReceiveFileOverSFTP.class);

	private final SmartServiceContext smartServiceCtx;
	private final ContentService      contentService;
	/**************************/
	/*****    Members     *****/
	/**************************/
	private final SecureCredentialsStore scs;

	private static String INPUT_DESTINATION_FOLDER = "destinationFolder";
	private static String INPUT_DESTINATION_DOCUMENT = "destinationDocument";
	// Holds the settings passed to the setters and, after connect, the channel that run reads
	// from; run must call disconnect on every path out.
	private SFTPConfig config = new SFTPConfig();
	// Base name of the resource bundle that getMessageForCode reads localised texts from.
	private final static String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.ReceiveFileOverSFTPwithSCSUsernameAndPasswordV2";
	private String remoteFilePath;
    private Long destinationFolder;
    private Long destinationDocument;
    private String documentName;
    private String documentDescription;
    // Decides whether run removes the remote file after a successful copy; the input defaults to
    // false.
    private Boolean deleteAfterReceive;
    // Output id, assigned only at the end of run, so it stays null whenever run throws.
    private Long newDocument;
    /*************************/
	/*****    Methods    *****/
	/*************************/
    public ReceiveFileOverSFTP(SecureCredentialsStore scs,
    						   SmartServiceContext smartServiceCtx,
    						   ContentService contentService) {
    	super();
    	this.scs = scs;
    	this.smartServiceCtx = smartServiceCtx;
    	this.contentService = contentService;
    }

    @Override
    public void run() throws SmartServiceException {
    	// Initialize variables
    	String remoteFileName      = null;
    	// Starts empty rather than null, so the extension comparisons below work for names without
    	// a dot.
    	String remoteFileExt       = "";
    	String localFilePath     = null;
    	String localFileName       = null;

    	// Connect to SFTP server
    	try {
    		// Connection and authentication happen before any document is created, so a connection
    		// failure leaves nothing behind in Talsatra.
    		this.config.connect(this.contentService, this.scs);
    	} catch (Exception e) {
    		// The connection failure's own message is passed into error.sftp_conn.
    		LOG.error("Error connecting to SFTP server", e);
    		throw createException(e, "error.sftp_conn", e.getMessage());
    	}

    	// Get remote file name and extension from remoteFilePath
    	// Path separators are normalised to '/' independently of the local OS
    	remoteFilePath = remoteFilePath.replace('\\', '/');
    	// Keeps the text after the last '/', so 'out/data/report.csv' gives 'report.csv'.
    	remoteFileName = this.remoteFilePath.substring(this.remoteFilePath.lastIndexOf('/') + 1);

    	// If no documentName then use remote name
    	if (this.documentName == null || this.documentName.length() == 0) {
    		// Only a null or empty name falls back to the remote name; a name made only of spaces
    		// is kept as given.
    		this.documentName = remoteFileName;
    	}

    	// Get remote file's extension
		if (remoteFileName.lastIndexOf('.') != -1) {
			// Only the last dot counts: 'a.tar.gz' gives 'gz'.
			remoteFileExt = remoteFileName.substring(remoteFileName.lastIndexOf('.') + 1);
		}

		// Check documentName's extension
		String docExt = "";
		// Splits the chosen name at its last dot, so 'report.csv' becomes name 'report' and
		// extension 'csv'.
		if (documentName.lastIndexOf('.') != -1) {
			int dotIndex = this.documentName.lastIndexOf('.');
			docExt = this.documentName.substring(dotIndex + 1);
			this.documentName = this.documentName.substring(0, dotIndex);
		}

		// If no specified extension use remote file else log a warning
		if (StringUtils.isBlank(docExt) && StringUtils.isNotBlank(remoteFileExt)) {
			docExt = remoteFileExt;
		} else if (!docExt.equalsIgnoreCase(remoteFileExt)) {
			// A mismatch such as 'x.txt' for remote 'x.csv' only warns, and the transfer
			// continues.
			LOG.warn("Attempting to transfer file with extension '" + remoteFileExt + "' to Document with extension '" + docExt + "'");
		}

		// Default description
		if (StringUtils.isBlank(this.documentDescription)) {
			this.documentDescription = "Transferred via SFTP";
		}

		// Create new Document object in Talsatra
		Long newDoc = null;
		String internalFilename = null;
		Document talsatraDoc = null;

		try {
			// With no destination document, a new document is created in the folder; otherwise a
			// new version of the given document is made.
			if (null == this.destinationDocument) {
				talsatraDoc = new Document(this.destinationFolder, this.documentName, docExt);
				talsatraDoc.setDescription(this.documentDescription);
				talsatraDoc.setState(127);
				newDoc = contentService.create(talsatraDoc, ContentConstants.UNIQUE_NONE);
			} else {
				talsatraDoc = (Document)contentService.getVersion(this.destinationDocument, ContentConstants.VERSION_CURRENT);
				// Requests a newly allocated file system id for the version before it is created.
				talsatraDoc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
				// The first id of the created version is the one written to, cleaned up on failure
				// and returned.
				newDoc = contentService.createVersion(talsatraDoc, ContentConstants.UNIQUE_NONE).getId()[0];
			}
			// Normalises separators to '/' so the split below can find the directory part.
			internalFilename = contentService.getInternalFilename(newDoc).replace('\\', '/');
		} catch (Exception e) {
			LOG.error("Error creating Talsatra document", e);
			// The connection opened earlier is closed before leaving by exception.
			this.config.disconnect();
			throw createException(e, "error.file_create", e.getMessage());
		}

		// Get local file name and create directories if necessary
		localFileName = internalFilename.substring(internalFilename.lastIndexOf('/') + 1);
		localFilePath = internalFilename.substring(0, internalFilename.lastIndexOf('/') + 1);
		try {
			File localFilePathFile = new File(localFilePath);
			// Creates the directory chain for the internal file when it does not yet exist.
			if (!localFilePathFile.exists()) {
				localFilePathFile.mkdirs();
			}
		} catch (Exception e) {
			LOG.error("Error creating Talsatra document", e);
			this.config.disconnect();
			throw createException(e, "error.file_create", e.getMessage());
		}

		// Transfer file from remote server to local server
		try {
			// Opens a stream on the remote file through the channel that connect set up.
			InputStream in = this.config.getSftpChannel().get(this.remoteFilePath);
			File outputFile = new File(localFilePath + localFileName);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
			int bytesRead;
			// Copies in 32 KiB chunks until read returns 0 or less, where -1 marks the end of the
			// stream.
			byte[] buffer = new byte[4096 * 8];
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			// Flushing and closing before the size update writes the buffered bytes to the file
			// that is then measured.
			out.flush();
			out.close();
			in.close();
			// Kept inside this try, so a failed size update also removes the new document or
			// version.
			contentService.setSizeOfDocumentVersion(newDoc);
		} catch (Exception e) {
			LOG.error("Error transferring file", e);
			this.config.disconnect();
			// The document or version made for the file goes too, so a failed transfer leaves nothing behind
			try {
				// Cleanup is best effort: a delete error is only logged, so the transfer error is
				// still the one thrown.
				contentService.delete(newDoc, false);
			} catch (Exception deleteError) {
				LOG.error("Error removing Talsatra document", deleteError);
			}
			throw createException(e, "error.file_transfer", e.getMessage());
		}

		// Delete?
		if (deleteAfterReceive) {
			try {
				LOG.info("Removing file from remote server at "+remoteFilePath);
				// A failed removal is reported as a transfer error, though the received document
				// is kept.
				this.config.getSftpChannel().rm(this.remoteFilePath);
			} catch (Exception e) {
				LOG.error("Error transferring file", e);
				this.config.disconnect();
				throw createException(e, "error.file_transfer", e.getMessage());
			}
		}
		// Disconnect
		this.config.disconnect();

		// Set output parameter
		this.newDocument = newDoc;
    }

    // Wraps the cause in a SmartServiceException whose user message is built from code and args.
    private SmartServiceException createException(Throwable thrown, String code, Object... args) {
		return new SmartServiceException.Builder(this.getClass(), thrown).userMessage(code, args).build();
	}

    // Fetches the text for code from the bundle for the user's locale, or for the primary locale
    // when the user has none, and fills its placeholders from args; on failure it logs and returns
    // an empty string.
    protected String getMessageForCode(String code, Object... args) {
		Locale locale = (smartServiceCtx.getUserLocale() == null) ? smartServiceCtx.getPrimaryLocale()
				: smartServiceCtx.getUserLocale();
		try {
			return MessageFormat.format(ResourceBundle.getBundle(
					PLUGIN_KEY, locale).getString(code), args);
		} catch (Exception e) {
			LOG.error("Error getting message for code "+ code + " from bundle " + PLUGIN_KEY, e);
			return "";
		}
	}

    // Exactly one destination must be set, and both error cases are attached to the folder input.
    public void validate(MessageContainer messages) {
    	// Make sure either destinationFolder OR destinationDocument is specified
    	if (null == this.destinationFolder && null == this.destinationDocument) {
    		messages.addError(INPUT_DESTINATION_FOLDER, "error.missing_folder_or_doc");
    	}

    	// Make sure not both destinationFolder AND destinationDocument is specified
    	if (null != this.destinationFolder && null != this.destinationDocument) {
    		messages.addError(INPUT_DESTINATION_FOLDER, "error.only_specify_folder_or_doc");
    	}

    	// Pick up error on existing documents
    	if (null != this.destinationDocument && StringUtils.isNotBlank(this.documentName)) {
    		try {
	    		String documentExt = ((Document)contentService.getVersion(this.destinationDocument, ContentConstants.VERSION_CURRENT)).getExtension();
	    		int dotIndex  = this.documentName.lastIndexOf('.');
	    		if (!documentExt.equalsIgnoreCase(this.documentName.substring(dotIndex + 1))) {
	    			messages.addError(INPUT_DESTINATION_DOCUMENT, "error.extension_mismatch");
	    		}
    		} catch (Exception e) {
    			// Any lookup failure is reported as a permission error on the document input.
    			messages.addError(INPUT_DESTINATION_DOCUMENT, "error.insufficient_permission");
    		}
    	}
    }

    /******************************/
    /*****  Inputs / Outputs  *****/
    /******************************/
    @Input(required= Required.ALWAYS)
    @Name ("scsExternalSystemKey")
    public void setExternalSystemKey(String key) {config.setScsExternalSystemKey(key);}

    @Input(required= Required.ALWAYS, defaultValue = "false")
    @Name ("usePerUserCredentials")
    public void setUsePerUserCredentials(Boolean usePerUserCredentials) { config.setUsePerUserCredentials(usePerUserCredentials);}

    @Input(required = Required.OPTIONAL)
    @Name("privateKey")
    @DocumentDataType
    public void setPrivateKeyFile(Long id) {
    	// Only the document id is stored; config is given the content service when connect is
    	// called.
    	this.config.setPrivateKeyFileId(id);
    }

    @Input(required = Required.OPTIONAL)
    @Name("knownHosts")
    @DocumentDataType
    public void setKnownHostsFile(Long id) {
    	this.config.setKnownHostsFileId(id);
    }

    @Input(required = Required.ALWAYS)
    @Name("serverHostName")
    public void setServerHostName(String serverHostName) {
    	// Host and port go into config instead of fields, because connect reads them from there.
    	this.config.setServerHostname(serverHostName);
    }

    @Input(required = Required.ALWAYS, defaultValue="22")
    @Name("serverPort")
    public void setServerPort(Long serverPort) {
        this.config.setServerPort(serverPort);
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

    @Input(required = Required.OPTIONAL, defaultValue="false")
    @Name("deleteAfterReceive")
    public void setDeleteAfterReceive(Boolean deleteAfterReceive) {
        this.deleteAfterReceive = deleteAfterReceive;
    }


    @DocumentDataType
    @Name("newDocument")
    public Long getNewDocument() {
        // Id of the created document or version, or null until run succeeds.
        return newDocument;
    }
}

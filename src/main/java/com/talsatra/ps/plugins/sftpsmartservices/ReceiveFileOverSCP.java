/*
 * Fetches one file from a remote host by SCP and stores it in Talsatra, either as a new document
 * in a folder or as a new version of an existing document. The annotated setters fill the inputs,
 * and the credentials key and per-user flag go into a shared SFTPConfig. validate checks the
 * destination choice. run reads the username and password from the secure credentials store into
 * that config, derives the document name and extension from the remote path, creates the document,
 * hands its internal file path to TransferUtils for the copy, and then records the size. The new
 * document or version id is exposed through getNewDocument once run succeeds.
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

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Order({"serverHostName", "serverPort", "username", "password", "remoteFilePath", "destinationFolder", "destinationDocument", "documentName", "documentDescription"})
@ConnectivityServices
public class ReceiveFileOverSCP extends TalsatraSmartService {
	private final static Logger LOG = Logger.getLogger(ReceiveFileOverSCP.class);
	private static final String INPUT_DESTINATION_FOLDER = "destinationFolder";
	private static final String INPUT_DESTINATION_DOCUMENT = "destinationDocument"; // Long type
	private final SmartServiceContext smartServiceCtx;
	private ContentService contentService;
	private final SecureCredentialsStore scs;
	private String scsExternalSystemKey;
	private boolean usePerUserCredentials;
	private String serverHostName;
	private Long serverPort;
	private String remoteFilePath;
	private Long destinationFolder;
	private Long destinationDocument; // Long type
	private String documentName;
	private String documentDescription;
	// Output id, assigned only at the end of run, so it stays null whenever run throws.
	private Long newDocument;
	// Holds the credentials key and per-user flag from the setters, and the username and password
	// once run has read them from the store.
	private SFTPConfig config = new SFTPConfig();
	private final static String KEY_USERNAME = "username";
	private final static String KEY_PASSWORD = "password";
	private final static String NO_SCS_FIELD = "missing.scs.field";
	// Base name of the resource bundle that getMessageForCode reads localised texts from.
	private final static String PLUGIN_KEY="com.appiancorp.a2.process.runtime.activities.sftp.ReceiveFileOverFTP";
	// Keeps the message built for a missing credentials field, so the thrown exception carries the
	// same text.
	private String result;

	@Override
	public void run() throws SmartServiceException {
		// Get credentials from Secure Credentials Store
		scsExternalSystemKey = config.getScsExternalSystemKey();
		usePerUserCredentials = config.getUsePerUserCredentials();
		// With no key the store is not consulted, and the username and password in config stay as
		// they are.
		if (StringUtils.isNotEmpty(scsExternalSystemKey)) {
			try {
				// The flag chooses between the user-level and the system-level secured values
				// stored under the key.
				Map<String, String> scsValues = (usePerUserCredentials)
						? scs.getUserSecuredValues(scsExternalSystemKey)
						: scs.getSystemSecuredValues(scsExternalSystemKey);
				// Both fields must be present; a missing one raises a plain exception, which the
				// catch below turns into an error.scp_conn failure carrying that message.
				if (!scsValues.containsKey(KEY_USERNAME)) {
					result = getMessageForCode(NO_SCS_FIELD, KEY_USERNAME, scsExternalSystemKey);
					throw(new Exception(result));
				}
				if (!scsValues.containsKey(KEY_PASSWORD)) {
					result = getMessageForCode(NO_SCS_FIELD, KEY_PASSWORD,scsExternalSystemKey);
					throw(new Exception(result));
				}
				config.setUsername(scsValues.get(KEY_USERNAME));
				config.setPassword(scsValues.get(KEY_PASSWORD));
			} catch (Exception e) {
				// Every failure in this block, including a lookup error from the store itself,
				// becomes the same connection error.
				LOG.error("Unable to retrieve credentials from SCS", e);
				throw (TransferUtils.createException(this.getClass(), e,
						"error.scp_conn", e.getMessage()));
			}
		}
		// Default description
		if (StringUtils.isBlank(documentDescription)) {
			documentDescription = "Transferred via SCP";
		}

		// Separate remote file path and name and remote file extension
		// Path separators are normalised to '/' independently of the local OS
		remoteFilePath = remoteFilePath.replace('\\', '/');
		// Keeps everything after the last '/', so 'in/data/report.csv' gives 'report.csv'; with no
		// '/' the index is -1 and the whole path is kept.
		String file = remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1);

		String fileExtension = "";
		// Only the last dot counts: 'a.tar.gz' gives 'gz', and a name with no dot leaves the
		// extension empty.
		if (file.lastIndexOf('.') != -1) {
			fileExtension = file.substring(file.lastIndexOf('.') + 1);
		}
		// If document name is not specified set to remote file name
		// Check for specified extension and get remote file extension
		if (StringUtils.isBlank(documentName)) {
			documentName = file;
		}
		String documentExt  = "";
		// Splits the chosen name at its last dot, so 'report.csv' becomes name 'report' and
		// extension 'csv', which the Document takes separately.
		if (documentName.lastIndexOf('.') != -1) {
			int dotIndex = documentName.lastIndexOf('.');
			documentExt = documentName.substring(dotIndex + 1);
			documentName = documentName.substring(0, dotIndex);
		}

		// If no specified extension use remote file else log a warning
		if (StringUtils.isBlank(documentExt) && StringUtils.isNotBlank(fileExtension)) {
			documentExt = fileExtension;
		} else if (!documentExt.equalsIgnoreCase(fileExtension)) {
			// A mismatch, such as document 'x.txt' for remote file 'x.csv', only logs this warning
			// and the transfer still goes ahead.
			LOG.warn("Attempting to transfer file with extension '" + fileExtension + "' to Document with extension '" + documentExt + "'");
		}

		// Initialize return parameter
		Long newDoc = null;
		String internalFilename = null;

		// Create new Document object in Talsatra
		Document talsatraDoc = null;
		try {
			// With no destination document, a new document is created in the destination folder;
			// otherwise a new version of the given document is made.
			if (null == destinationDocument) {
				talsatraDoc = new Document(destinationFolder, documentName, documentExt);
				talsatraDoc.setDescription(documentDescription);
				talsatraDoc.setState(127);
				newDoc = contentService.create(talsatraDoc, ContentConstants.UNIQUE_NONE);
			} else {
				talsatraDoc = (Document)contentService.getVersion(destinationDocument, ContentConstants.VERSION_CURRENT);
				// Requests a newly allocated file system id for the version before it is created.
				talsatraDoc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
				// The first id of the created version is used from here on for the copy target,
				// any cleanup and the output.
				newDoc = contentService.createVersion(talsatraDoc, ContentConstants.UNIQUE_NONE).getId()[0];
			}
			// Normalises the internal path separators to '/' before the path is passed as the
			// local target of the copy.
			internalFilename = contentService.getInternalFilename(newDoc).replace('\\', '/');
		} catch (Exception e) {
			LOG.error("Error creating Talsatra document", e);
			throw (TransferUtils.createException(this.getClass(), e, "error.file_create"));
		}

		// Transfer file from remote server to new document; a failed transfer removes the document
		// or version made for it
		try {
			// Uses the credentials that the lookup above stored in config.
			TransferUtils.receiveFileOverSCP(serverHostName, serverPort,
									   config.getUsername(), config.getPassword(),
									   remoteFilePath, internalFilename,
									   this.getClass());
		} catch (SmartServiceException e) {
			// Cleanup is best effort: a delete error is only logged, so the original transfer
			// exception still reaches the caller.
			try {
				contentService.delete(newDoc, false);
			} catch (Exception deleteError) {
				LOG.error("Error removing Talsatra document", deleteError);
			}
			throw e;
		}

		// Update doc size
		try {
			// Runs only after the copy, so the size recorded is that of the received file.
			contentService.setSizeOfDocumentVersion(newDoc);
		} catch (Exception e) {
			LOG.error("Error setting document size", e);
			throw (TransferUtils.createException(this.getClass(), e, "error.insufficient_permission"));
		}

		this.newDocument = newDoc;
	}

	// The context is used only for the locale lookup in getMessageForCode.
	public ReceiveFileOverSCP(SecureCredentialsStore theScs,
							  SmartServiceContext theSmartServiceCtx,
							  ContentService theContentService) {
		this.scs = theScs;
		this.smartServiceCtx = theSmartServiceCtx;
		this.contentService = theContentService;
	}

	@Override
	public void validate(MessageContainer theMessageContainer) {
    	// Make sure either destinationFolder OR destinationDocument is specified
    	if (null == destinationFolder && null == destinationDocument) {
    		theMessageContainer.addError(INPUT_DESTINATION_FOLDER, "error.missing_folder_or_doc");
    	}

    	// Make sure not both destinationFolder AND destinationDocument is specified
    	if (null != destinationFolder && null != destinationDocument) {
    		theMessageContainer.addError(INPUT_DESTINATION_FOLDER, "error.only_specify_folder_or_doc");
    	}

		// Pick up error on existing documents
		String file = remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1);
		if (null != destinationDocument && StringUtils.isNotBlank(file)) {
			try {
				Document doc = (Document)contentService.getVersion(destinationDocument, ContentConstants.VERSION_CURRENT);
				if (!(doc.getExtension().equalsIgnoreCase(file.substring(file.lastIndexOf('.') + 1)))) {
					theMessageContainer.addError(INPUT_DESTINATION_DOCUMENT, "error.extension_mismatch");
				}
			} catch (Exception e) {
				LOG.error("Error getting current document", e);
				theMessageContainer.addError(INPUT_DESTINATION_DOCUMENT, "error.insufficient_permission");
			}
		}
	}

	// Fetches the text for code from the bundle for the user's locale, or for the primary locale
	// when the user has none, and fills {0}, {1} and so on from args; any failure is logged and an
	// empty string is returned.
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
    /******************************/
    /*****  Inputs / Outputs  *****/
    /******************************/
	@Input(required = Required.ALWAYS)
	@Name("serverHostName")
	public void setServerHostName(String serverHostName) {
		this.serverHostName = serverHostName;
	}

	@Input(required = Required.ALWAYS, defaultValue="22")
	@Name("serverPort")
	public void setServerPort(Long serverPort) {
		this.serverPort = serverPort;
	}

	// Stored in config, where run reads it back to decide whether to consult the store.
	@Input(required = Required.ALWAYS)
	@Name ("scsExternalSystemKey")
	public void setExternalSystemKey(String key) {
		config.setScsExternalSystemKey(key);
	}

	@Input(required=Required.ALWAYS, defaultValue = "false")
	@Name ("usePerUserCredentials")
	public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
		config.setUsePerUserCredentials(usePerUserCredentials);
	}

	@Input(required = Required.ALWAYS)
	@Name("remoteFilePath")
	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}

	@Input(required = Required.OPTIONAL)
	@Name("destinationFolder")
	@FolderDataType
	public void setTargetFolder(Long destFolder) {
		this.destinationFolder = destFolder;
	}

	@Input(required = Required.OPTIONAL)
	@Name("destinationDocument")
	@DocumentDataType
	public void setTargetDocument(Long destDoc) {
		this.destinationDocument = destDoc;
	}

	@Input(required = Required.OPTIONAL)
	@Name("documentName")
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	@Input(required = Required.OPTIONAL)
	@Name("documentDescription")
	public void setDocumentDescription(String description) {
		this.documentDescription = description;
	}

    @DocumentDataType
    @Name("newDocument")
    public Long getNewDocument() {
        return newDocument;
    }
}

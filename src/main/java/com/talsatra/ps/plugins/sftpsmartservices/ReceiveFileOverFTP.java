/*
 * Downloads one file from an FTP server into a new document in a chosen folder, and reports the
 * result through the Status, Error and doc outputs instead of throwing. The SCS key and per-user
 * flag setters write into an SFTPConfig; run reads them back, looks up username and password in
 * the secure credentials store, stores them in that config and then calls ftpTransfer. ftpTransfer
 * logs in, chooses file type and connection mode, creates an empty document and writes the
 * downloaded bytes to that document's internal file path. It then keeps the document or deletes it
 * depending on the size of what arrived, and each failure path sets Status to FAILED with Error
 * taken from the exception or server reply.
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
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "scsExternalSystemKey", "usePerUserCredentials", "ServerHost", "Port", "RemoteFileUrl", "FolderToSave",
		"EnterLocalActiveMode", "BinaryFileType" })
public class ReceiveFileOverFTP extends TalsatraSmartService {

	/** The logger. */
	private static final Logger LOG = Logger.getLogger(ReceiveFileOverFTP.class);

	private final SmartServiceContext smartServiceCtx;
	private final SecureCredentialsStore scs;

	private ContentService cs;

	// Input
	private String scsExternalSystemKey;
	private boolean usePerUserCredentials;
	private String serverHost;
	private Long port;
	private String remoteFileUrl;
	private Long folderToSave;
	private Boolean enterLocalActiveMode;
	private Boolean binaryFileType;

	// Output
	private Long doc;
	private String status;
	private String error;
	private Document document;

	// Configurable properties
	private String STATUS_SUCCESS = "SUCCESS";
	private String STATUS_FAILED = "FAILED";
	private String STATUS_FILE_NOT_FOUND = "FILE_NOT_FOUND";
	private String PORT_NUMBER = "21";

	// Carries only the SCS key, the per-user flag, and the username and password looked up from
	// SCS; host, port and paths stay in this class's own fields.
	private SFTPConfig config = new SFTPConfig();

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	// Message code resolved with two parameters: the missing field name and the external system
	// key.
	private static final String NO_SCS_FIELD = "missing.scs.field";
	private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.ReceiveFileOverFTP";

	private String result;

	public ReceiveFileOverFTP(SmartServiceContext smartServiceCtx, ContentService cs,
			SecureCredentialsStore scs) {
		// Use SCS for username and password
		this.scs = scs;
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;

	} // Constructor

	@Override
	public void run() throws SmartServiceException {

		// Get scs creds first and save them to config
		scsExternalSystemKey = config.getScsExternalSystemKey();
		usePerUserCredentials = config.getUsePerUserCredentials();

		// With an empty or null key the lookup is skipped, and ftpTransfer receives whatever
		// username and password config already holds.
		if (StringUtils.isNotEmpty(scsExternalSystemKey)) {

			try {

				// Retrieve the secure values from SCS based on the access level
				// the user has selected
				Map<String, String> values = this.usePerUserCredentials
						? this.scs.getUserSecuredValues(this.scsExternalSystemKey)
						: this.scs.getSystemSecuredValues(this.scsExternalSystemKey);

				// throw exception if username missing
				if (!values.containsKey(KEY_USERNAME)) {
					// If the bundle or code cannot be loaded, getMessageForCode returns "", so
					// Error ends up empty for this failure.
					result = getMessageForCode(NO_SCS_FIELD, new Object[] { KEY_USERNAME, this.scsExternalSystemKey });

					throw new Exception(result);
				}

				// throw exception if password missing
				if (!values.containsKey(KEY_PASSWORD)) {
					result = getMessageForCode(NO_SCS_FIELD, new Object[] { KEY_PASSWORD, this.scsExternalSystemKey });

					throw new Exception(result);
				}

				config.setUsername(values.get(KEY_USERNAME));
				config.setPassword(values.get(KEY_PASSWORD));

			}

			catch (Exception e) {

				LOG.error("Unable to retrieve credentials from SCS", e);

				// Default outputs
				status = STATUS_FAILED;
				error = e.getMessage();

				// Returning here leaves doc null and makes no connection attempt.
				return;
			}

		}

		try {

			// Transfer file using FTP
			ftpTransfer(serverHost, config.getUsername(), config.getPassword(), remoteFileUrl, binaryFileType,
					enterLocalActiveMode);
		}

		catch (Exception e) {

			LOG.error("Error transferring file", e);

			// Set status to failed
			status = STATUS_FAILED;
			error = e.getMessage();

		}

	} // run

	// The remote path used is the remoteFileUrl field, which this method rewrites in place; every
	// stage's exception ends in the outer catch, so failures surface through status and error and
	// a false return.
	private boolean ftpTransfer(String host, String user, String pwd, String remoteUrl, Boolean isBinaryTransfer,
			Boolean isLocalActive) throws Exception {

		try {

			FTPClient ftp = new FTPClient();

			// Writes the default back into the port field, so a Port of 0 becomes 21 for this and
			// any later run.
			if (port == null || port == 0) {
				port = new Long(PORT_NUMBER);
			}

			ftp.connect(host, port.intValue());
			LOG.debug("FTPClient " + ftp.toString());

			// A refused login keeps the server's reply text as Error, then logs out and closes the
			// connection.
			if (!ftp.login(user, pwd)) {
				LOG.error("Login failed" + user);
				this.error = ftp.getReplyString().trim();
				this.status = STATUS_FAILED;
				ftp.logout();
				ftp.disconnect();
				return false;
			}

			int reply = ftp.getReplyCode();
			LOG.debug("FTP Reply code : " + reply);

			// Positive completion means a 2xx reply, such as 230 after a login; any other code
			// ends the transfer with the reply text as Error.
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOG.error("Bad FTP reply code. Failed");
				this.error = ftp.getReplyString().trim();
				this.status = STATUS_FAILED;
				ftp.disconnect();
				return false;
			}

			// Only Boolean.FALSE selects ASCII type or passive mode, so a null input for either
			// option means binary type and local active mode.
			LOG.debug("Binary Transfer Mode : " + isBinaryTransfer);

			// Binary unless explicitly disabled
			if (!Boolean.FALSE.equals(isBinaryTransfer)) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
			} else {
				ftp.setFileType(FTP.ASCII_FILE_TYPE);
			}

			LOG.debug("Local active mode : " + isLocalActive);

			// Active mode unless explicitly disabled
			if (!Boolean.FALSE.equals(isLocalActive)) {
				ftp.enterLocalActiveMode();
			} else {
				ftp.enterLocalPassiveMode();
			}

			// Turns backslashes into slashes so the split below handles both separators, e.g.
			// "in\\daily/report.final.csv" becomes "in/daily/report.final.csv" with name
			// "report.final.csv".
			remoteFileUrl = remoteFileUrl.replace('\\', '/');

			String remoteFileName = remoteFileUrl.substring(remoteFileUrl.lastIndexOf('/') + 1);
			String remoteFileExtn = "";

			// The last dot separates name from extension, so "report.final.csv" gives
			// "report.final" and "csv", while "README" keeps its name and gets an empty extension.
			if (remoteFileName.lastIndexOf('.') != -1) {
				int dotIndex = remoteFileName.lastIndexOf('.');
				remoteFileExtn = remoteFileName.substring(dotIndex + 1);
				remoteFileName = remoteFileName.substring(0, dotIndex);
			}

			LOG.debug("Remote File URL : " + remoteFileUrl);
			LOG.debug("Remote File Name : " + remoteFileName);
			LOG.debug("Remote File Extension : " + remoteFileExtn);

			document = new Document(folderToSave, remoteFileName, remoteFileExtn);
			document.setDescription("Transferred via FTP");
			document.setState(127);

			LOG.debug("Talsatra Document " + document.getDisplayName());
			LOG.debug("Talsatra Document " + document.getInternalFilename());

			// Creating the document first yields the id and internal file path that the download
			// is written to, and gives a later failure an id to delete.
			Long docid = cs.create(document, ContentConstants.UNIQUE_NONE);
			String contentUrl = cs.getInternalFilename(docid).replace('\\', '/');
			LOG.debug("Internal File Path - Friendly URL " + contentUrl);

			// Splits at the last slash, so "a/b/c.csv" gives name "c.csv" and folder "a/b/"; the
			// trailing slash is kept so plain concatenation rejoins them.
			String internalName = contentUrl.substring(contentUrl.lastIndexOf('/') + 1);
			String internalPath = contentUrl.substring(0, contentUrl.lastIndexOf('/') + 1);

			LOG.debug("Internal File Name " + internalName);
			LOG.debug("Internal File Path " + internalPath);

			try {
				File internalFolder = new File(internalPath);

				// A new document's storage folder may not exist yet, so it is created along with
				// any missing parents before the file is opened.
				if (!internalFolder.exists()) {
					internalFolder.mkdirs();
				}

			} catch (Exception e) {
				LOG.error("Error creating folder path", e);
				this.error = e.getMessage();
				this.status = STATUS_FAILED;
				throw e;
			}

			try {
				FileOutputStream output = new FileOutputStream(internalPath + internalName);
				LOG.debug("File Output Stream " + output.toString());

				// Uses a 4096-byte buffer; once the stream is closed, setSizeOfDocumentVersion
				// records the written file's size on the document.
				ftp.setBufferSize(1024 * 4);
				ftp.retrieveFile(remoteFileUrl, output);
				output.close();
				ftp.noop();
				cs.setSizeOfDocumentVersion(docid);
			}

			catch (Exception e) {
				LOG.error("Error receiving file", e);
				this.error = e.getMessage();
				this.status = STATUS_FAILED;
				// The document made for the file goes too, so a failed transfer leaves nothing behind
				try {
					cs.delete(docid, false);
				} catch (Exception deleteError) {
					LOG.error("Error deleting temporary document", deleteError);
				}
				throw e;
			}

			ftp.logout();
			ftp.disconnect();

			try {

				// The local file length decides the outcome: when retrieveFile fetched nothing the
				// file is zero-length, and that case, like a genuinely empty remote file, is
				// reported as FILE_NOT_FOUND and the document is deleted.
				File f = new File(internalPath + internalName);
				LOG.debug("File size : " + f.length());
				LOG.debug("Document size in k : " + document.getSizeInKB());
				LOG.debug("Document : " + document);
				LOG.debug("Document Id : " + docid);

				if (f.length() <= 0) {
					this.status = STATUS_FILE_NOT_FOUND;
					cs.delete(docid, false);
					LOG.debug("Temp Talsatra document deleted " + document.getExternalFilename());
				}

				else {
					this.status = STATUS_SUCCESS;
					// doc is assigned only here, so it stays null for every status other than
					// SUCCESS.
					this.doc = docid;
				}

				return true;
			} catch (Exception e) {
				LOG.error("Error deleting temporary document", e);
				this.error = e.getMessage();
				this.status = STATUS_FAILED;
				return false;
			}

		} catch (Exception e) {
			// Receives the rethrown failures from connecting, document creation, folder creation
			// and the download, after Status and Error were already set.
			LOG.error("Error while receiving file", e);
			this.error = e.getMessage();
			this.status = STATUS_FAILED;
		}

		return false;

	} // ftpTransfer

	// Picks the user's locale, else the primary one, and formats the bundle string with params;
	// any lookup failure is logged and returns an empty string.
	protected String getMessageForCode(String code, Object... params) {
		Locale locale = smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale()
				: smartServiceCtx.getUserLocale();
		try {
			return MessageFormat.format(ResourceBundle.getBundle(PLUGIN_KEY, locale).getString(code), params);
		} catch (Exception e) {
			LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
			return "";
		}
	}

	@Input(required = Required.ALWAYS)
	@Name("ServerHost")
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	// Required, yet a null or 0 value still falls back to port 21 in ftpTransfer.
	@Input(required = Required.ALWAYS)
	@Name("Port")
	public void setPort(Long port) {
		this.port = port;
	}

	@Input(required = Required.ALWAYS)
	@Name("scsExternalSystemKey")
	public void setExternalSystemKey(String scsExternalSystemKey) {
		config.setScsExternalSystemKey(scsExternalSystemKey);
	}

	@Input(required = Required.ALWAYS, defaultValue = "false")
	@Name("usePerUserCredentials")
	public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
		config.setUsePerUserCredentials(usePerUserCredentials);
	}

	@Input(required = Required.ALWAYS)
	@Name("RemoteFileUrl")
	public void setRemoteFileUrl(String remoteFileUrl) {
		this.remoteFileUrl = remoteFileUrl;
	}

	@Input(required = Required.ALWAYS)
	@Name("FolderToSave")
	@FolderDataType
	public void setFolderToSave(Long folderToSave) {
		this.folderToSave = folderToSave;
	}

	@Input(required = Required.OPTIONAL)
	@Name("EnterLocalActiveMode")
	public void setEnterLocalActiveMode(Boolean enterLocalActiveMode) {
		this.enterLocalActiveMode = enterLocalActiveMode;
	}

	@Input(required = Required.OPTIONAL)
	@Name("BinaryFileType")
	public void setBinaryFileType(Boolean binaryFileType) {
		this.binaryFileType = binaryFileType;
	}

	@Name("doc")
	@DocumentDataType
	public Long getDoc() {
		return doc;
	}

	@Name("Status")
	public String getStatus() {
		return status;
	}

	@Name("Error")
	public String getError() {
		return error;
	}

}

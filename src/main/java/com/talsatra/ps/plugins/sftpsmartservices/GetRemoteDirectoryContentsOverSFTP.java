/*
 * Lists one remote directory over SFTP and returns its entries as separate directory and file name
 * arrays. The input setters write host, port, credentials key and key-file ids into a shared
 * SFTPConfig. run connects through that config using the content service and credentials store,
 * calls ls on the requested path, sorts each entry by the first character of its long listing, and
 * disconnects in a finally block. Connection and listing failures are logged and rethrown as
 * SmartServiceException, so the outputs are assigned only when a listing completes.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.jcraft.jsch.ChannelSftp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

@Order({ "scsExternalSystemKey", "usePerUserCredentials", "privateKey", "knownHosts", "serverHostName", "serverPort",
		"sftpServerRemoteDirectory" })
@ConnectivityServices
public class GetRemoteDirectoryContentsOverSFTP extends TalsatraSmartService {

	private static final Logger LOG = Logger.getLogger(GetRemoteDirectoryContentsOverSFTP.class);

	private final SmartServiceContext smartServiceCtx;
	private final ContentService cs;
	private final SecureCredentialsStore scs;

	private String sftpServerRemoteDirectory;

	// OUTPUTS
	private String[] directories;
	private String[] files;

	// Collects every connection setting from the setters, so all required inputs must be set
	// before run calls connect; it also supplies the channel used for ls and closes it in
	// disconnect.
	private SFTPConfig config = new SFTPConfig();

	// Base name of the resource bundle that getMessageForCode loads for the caller's locale.
	private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.GetRemoteDirectoryContentsOverSFTPwithSCSUsernameAndPasswordV2";

	public GetRemoteDirectoryContentsOverSFTP(SmartServiceContext smartServiceCtx, ContentService cs,
			SecureCredentialsStore scs) {
		this.cs = cs;
		this.scs = scs;
		this.smartServiceCtx = smartServiceCtx;
	}

	@Override
	public void run() throws SmartServiceException {

		Vector list = null;
		ArrayList<String> directoryList;
		ArrayList<String> fileList;

		try {

			// Connect to SFTP server and get session and channel objects
			try {
				// Any exception here, including one caused by bad settings, is reported under
				// error.sftp_conn with the cause's message as its parameter.
				config.connect(cs, scs);
			}

			catch (Exception e) {
				LOG.error("Error connecting to SFTP server", e);
				throw createException(e, "error.sftp_conn", e.getMessage());
			}

			// Get list of objects in the provided directory
			try {

				list = config.getSftpChannel().ls(sftpServerRemoteDirectory);

			} catch (Exception e) {
				LOG.error("Error listing remote directory contents", e);
				throw createException(e, "error.remote_path", e.getMessage());
			}

			// Break up list into directories and files
			directoryList = new ArrayList<>();
			fileList = new ArrayList<>();
			// Presizes both lists to the Vector's capacity, which is never below its size, so
			// adding entries never regrows them; trimToSize later drops the unused slots.
			directoryList.ensureCapacity(list.capacity());
			fileList.ensureCapacity(list.capacity());

			for (int i = 0; i < list.size(); i++) {

				// Entries whose long listing does not start with 'd' go to the file list, so a
				// symbolic link listed as "lrwxrwxrwx" is reported as a file.
				ChannelSftp.LsEntry item = (ChannelSftp.LsEntry) list.get(i);

				// If first char of longname is for directory type (e.g.
				// "drwxrwxrwx" vs "-rwxrwxrwx")
				if (item.getLongname().charAt(0) == 'd') {

					// Add to directories if not . and ..
					if (!item.getFilename().equals(".") && !item.getFilename().equals("..")) {
						directoryList.add(item.getFilename());
					}

				}

				else {

					// Add to file list unless its ..
					if (!item.getFilename().equals("..")) {
						fileList.add(item.getFilename());
					}
				}

			}

			directoryList.trimToSize();
			fileList.trimToSize();

		}

		finally {

			// Disconnect/close the SFTP session/channel
			config.disconnect();
		}

		// Convert output list into string arrays
		this.directories = directoryList.toArray(new String[directoryList.size()]);
		// Arrays are sized from the trimmed lists, so a directory holding only "." and ".." yields
		// two zero-length arrays rather than null.
		this.files = fileList.toArray(new String[fileList.size()]);

	} // Run

	// Uses the user's locale, falling back to the primary locale when it is null, and fills the
	// message's placeholders from params with MessageFormat; a missing bundle or code is logged
	// and yields an empty string.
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
	@Name("serverHostName")
	public void setServerHostName(String serverHostName) {
		config.setServerHostname(serverHostName);
	}

	@Input(required = Required.ALWAYS, defaultValue = "22")
	@Name("serverPort")
	public void setServerPort(Long serverPort) {
		config.setServerPort(serverPort);
	}

	// Optional, so the path passed to ls is null when no value is mapped.
	@Input(required = Required.OPTIONAL)
	@Name("sftpServerRemoteDirectory")
	public void setSftpServerRemoteDirectory(String sftpServerRemoteDirectory) {
		this.sftpServerRemoteDirectory = sftpServerRemoteDirectory;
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

	@Input(required = Required.OPTIONAL)
	@Name("privateKey")
	@DocumentDataType
	public void setPrivateKeyFile(Long privateKeyDocId) {
		config.setPrivateKeyFileId(privateKeyDocId);
	}

	@Input(required = Required.OPTIONAL)
	@Name("knownHosts")
	@DocumentDataType
	public void setKnownHostsFile(Long knownHostsDocId) {
		config.setKnownHostsFileId(knownHostsDocId);
	}

	@Name("directories")
	public String[] getDirectories() {
		return directories;
	}

	@Name("files")
	public String[] getFiles() {
		return files;
	} // getFiles

	// Keeps the original exception as the cause and attaches the message key and its parameters as
	// the user-facing message.
	private SmartServiceException createException(Throwable parent, String msgName, Object... params) {
		return new SmartServiceException.Builder(this.getClass(), parent).userMessage(msgName, params).build();
	}

} // class

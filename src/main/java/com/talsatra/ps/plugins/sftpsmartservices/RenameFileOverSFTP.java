/*
 * Renames or moves one file on an SFTP server. Connection settings are gathered in an SFTPConfig
 * by the annotated setters, and the two paths are held here. run asks the config to connect,
 * passing it the content service and the credentials store. It then calls rename on the config's
 * channel with the old and new paths and disconnects. Connection failures are logged and rethrown
 * with code error.sftp_conn, and rename failures with error.file_rename, after disconnecting.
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

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "scsExternalSystemKey", 
	  	 "usePerUserCredentials", 
	  	 "privateKey", 
	  	 "knownHosts", 
	  	 "serverHostName", 
	  	 "serverPort", 
	  	 "oldRemoteFilePath", 
	  	 "newRemoteFilePath"})
public class RenameFileOverSFTP extends TalsatraSmartService{

	private static final Logger LOG = Logger.getLogger(RenameFileOverSFTP.class);

	private final SmartServiceContext smartServiceCtx;
	private final SecureCredentialsStore scs;
	private final ContentService cs;
	// Each connection setter stores its value here rather than in a field of this class; only the
	// two paths are kept locally.
	private SFTPConfig config = new SFTPConfig();
	// Base name of the resource bundle read by getMessageForCode.
	private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.RenameFileOverSFTPwithSCSUsernameAndPasswordV2";

	private String oldRemoteFilePath;
	private String newRemoteFilePath;

	public RenameFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx,ContentService cs){
		this.scs = scs;
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;
	}



	@Override
	public void run() throws SmartServiceException{
		try {
			config.connect(this.cs,this.scs);
		} catch (Exception ex) {
			LOG.error("Error connecting to SFTP server", ex);
			// The underlying error's message is passed as the only message argument.
			throw createException(ex, "error.sftp_conn", new Object[] {ex.getMessage()});
		}
		try {			
			// Both paths go to rename exactly as given; a new path in another directory moves the
			// file as well as renaming it.
			config.getSftpChannel().rename(this.oldRemoteFilePath,this.newRemoteFilePath);
		} catch (Exception ex){
			LOG.error("Error renaming file", ex);
			// Disconnects here because the disconnect after this block is skipped once the
			// exception is thrown.
			config.disconnect();
			throw createException(ex, "error.file_rename", new Object[] {ex.getMessage()});
		}
		// Reached only after a successful rename.
		config.disconnect();
	}

	protected String getMessageForCode(String messageCode, Object... messageArgs)
	{
		// Prefers the user's locale and falls back to the primary locale when the user has none.
		Locale locale = smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale() : smartServiceCtx.getUserLocale();
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle(PLUGIN_KEY, locale);
			String message = bundle.getString(messageCode);
			// Placeholders such as {0} are replaced by the arguments in order: "Could not rename
			// {0}" with "a.txt" gives "Could not rename a.txt".
			message = MessageFormat.format(message, messageArgs);
			return message;
		} catch (Exception ex)
		{
			LOG.error("Error getting message for code " + messageCode + " from bundle " + PLUGIN_KEY,ex);
			// Any lookup or formatting failure is logged and returns an empty string, so callers
			// never see an exception from here.
			return "";
		}
	}
	
	// Wraps the error in a SmartServiceException for this class, with the user message given by
	// code and arguments.
	private SmartServiceException createException(Throwable error, String messageCode, Object... messageArguments) {
	    return new SmartServiceException.Builder(getClass(), error)
	        .userMessage(messageCode, messageArguments)
	        .build();
	}


	/*
	 * ==================================================================
	 * Inputs - Rename File
	 * 
	 * ==================================================================
	 */

	@Name("serverHostName")
	@Input(required = Required.ALWAYS)
	public void setServerHostName(String serverHostName) {
		config.setServerHostname(serverHostName);
	}

	@Name("serverPort")
	@Input(required = Required.ALWAYS, defaultValue="22")
	public void setServerPort(Long serverPort) {
		// Defaults to 22 when no port is given; the value is stored on the config.
		config.setServerPort(serverPort);
	}

	@Input(required=Required.ALWAYS)
	@Name("scsExternalSystemKey")
	public void setExternalSystemKey(String externalSystemKey) {
		config.setScsExternalSystemKey(externalSystemKey);
	}

	@Input(required=Required.ALWAYS,defaultValue="false")
	@Name("usePerUserCredentials")
	public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
		// Defaults to false and is handed to the config unchanged.
		config.setUsePerUserCredentials(usePerUserCredentials);
	}
	
	@Input(required=Required.OPTIONAL)
	@Name("privateKey")
	@DocumentDataType
	public void setPrivateKeyFile(Long privateKeyFileId){
		// Optional document id, stored on the config as given, null included.
		config.setPrivateKeyFileId(privateKeyFileId);
	}

	@Input(required=Required.OPTIONAL)
	@Name("knownHosts")
	@DocumentDataType
	public void setKnownHostsFile(Long knownHostsFileId){
		config.setKnownHostsFileId(knownHostsFileId);
	}
	
	@Name("oldRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setOldRemoteFilePath(String oldRemoteFilePath) {
		// The current path of the file, given to rename as its source.
		this.oldRemoteFilePath = oldRemoteFilePath;
	}

	@Name("newRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setNewRemoteFilePath(String newRemoteFilePath) {
		// The target path, given to rename as its destination.
		this.newRemoteFilePath = newRemoteFilePath;
	}
}

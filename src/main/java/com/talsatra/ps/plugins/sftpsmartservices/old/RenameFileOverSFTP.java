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

/*
 * Rename a file on an SFTP server by connecting to the server, and execute
 * the rename command.
 */
@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({"scsExternalSystemKey", "usePerUserCredentials", "serverHostName", "serverPort", "oldRemoteFilePath", "newRemoteFilePath"})
public class RenameFileOverSFTP extends TalsatraSmartService 
{
	private static final Logger LOG = Logger.getLogger(RenameFileOverSFTP.class);
	// SmartServiceContext object provided by Talsatra when task is run
	private final SmartServiceContext smartServiceCtx;
	
	// ContentService object passed to the SFTP connection
	private ContentService contentService;
	
	// SecureCredentialsStore for getting username and password from SCS
	@SuppressWarnings("PMD.SingularField")
	private final SecureCredentialsStore scs;

	@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
	private SFTPConfig config = new SFTPConfig();
 
	// Used for finding messages in custom properties file
	private static final String PLUGIN_KEY="com.appiancorp.a2.process.runtime.activities.sftp.RenameFileOverSFTPwithSCSUsernameAndPassword";
	
	// Task input parameters
	private String oldRemoteFilePath;
	private String newRemoteFilePath;
	/* constructor */
	public RenameFileOverSFTP (SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService contentService) {
		this.contentService = contentService;
		this.scs = scs;
		this.smartServiceCtx = smartServiceCtx;		
	}
	
    /* 
     * Main executor of this smart service
	 * Connects to the SFTP server, and renames file
	 */	
	@Override
	public void run() throws SmartServiceException
	{
		// Connect to the SFTP server
		try
		{
			// Connection must succeed before the channel is used below; a failure here ends the
			// task before any rename is attempted.
			config.connect(contentService, scs);
		} catch (Exception e)
		{
			LOG.error("Error connecting to SFTP server", e);
			// The connection failure's message text is passed as the first argument to the
			// "error.sftp_conn" user message, so the key's text may reference it as {0}.
			throw createException(e, "error.sftp_conn", e.getMessage());
		} 

	    // Rename the file using the SFTP channel
		try
		{
		    // Both paths are used as given, relative paths resolve against the server session's
		    // starting directory.
		    config.getSftpChannel().rename(oldRemoteFilePath, newRemoteFilePath);
		} catch(Exception e)
		{
			LOG.error("Error renaming file", e);
			config.disconnect();
			// The rename failure's message text is passed to "error.file_rename" so the user
			// message can show why the server refused.
			throw createException(e, "error.file_rename", e.getMessage());
		}
		// disconnect from the sftp server
		config.disconnect();
	}

	/* Method used to get messages from properties file for exceptions
	 */
	protected String getMessageForCode(String code, Object... args) {

	    // use the user's locale, falling back to the primary locale
	    Locale locale = smartServiceCtx.getUserLocale() == null
	            ? smartServiceCtx.getPrimaryLocale()
	            : smartServiceCtx.getUserLocale();

	    try {
	      // The bundle is looked up by PLUGIN_KEY and the chosen locale, and the text is filled
	      // with args by MessageFormat, so "{0}" in the text becomes args[0].
	      return MessageFormat.format(ResourceBundle.getBundle(PLUGIN_KEY, locale).getString(code), args);
	    } catch (Exception e) {
	      LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
	      // Any lookup or format failure is logged and yields an empty message instead of
	      // throwing, so building an error message never raises a second error.
	      return "";
	    }
	}	
	
	/*
	 * Wraps an exception in a SmartServiceException for the smart service framework
	 */
	private SmartServiceException createException(Throwable cause, String messageKey, Object... messageKeyArgs)
	{
		// The message key and its arguments go to the builder rather than being resolved here,
		// leaving the framework to produce the user-facing text.
		return new SmartServiceException.Builder(getClass(), cause).userMessage(messageKey, messageKeyArgs).build();
	}	
	
	/* set SFTP server hostname */
	@Name("serverHostName")
	@Input(required = Required.ALWAYS)
	public void setServerHostName(String serverHostName)
	{
		config.setServerHostname(serverHostName);
	}
	
	/* set SFTP server port */
	@Name("serverPort")
	@Input(required = Required.ALWAYS, defaultValue="22")
	public void setServerPort(Long serverPort)
	{
		// The input defaults to 22 when the designer leaves it unset.
		config.setServerPort(serverPort);
	}

	/* set SecureCredentialStore External System Key */
	@Input(required = Required.ALWAYS)
	@Name("scsExternalSystemKey")
	public void setExternalSystemKey(String externalSystemKey)
	{
		config.setScsExternalSystemKey(externalSystemKey);
	}

	/* set SFTP use SCS per-user credentials */
	@Input(required = Required.ALWAYS, defaultValue="false")
	@Name("usePerUserCredentials")
	public void setUsePerUserCredentials(Boolean usePerUserCredentials)
	{
		// Defaults to false; the flag is handed to SFTPConfig, which decides how SCS credentials
		// are read.
		config.setUsePerUserCredentials(usePerUserCredentials);
	}

	/* set old file path */
	@Name("oldRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setOldRemoteFilePath(String oldRemoteFilePath)
	{
		this.oldRemoteFilePath = oldRemoteFilePath;
	}
		
	/* set new file path */
	@Name("newRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setNewRemoteFilePath(String newRemoteFilePath)
	{
		this.newRemoteFilePath = newRemoteFilePath;
	}
}

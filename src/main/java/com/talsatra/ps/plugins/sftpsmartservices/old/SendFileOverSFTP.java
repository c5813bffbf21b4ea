package com.talsatra.ps.plugins.sftpsmartservices.old;

import com.talsatra.ps.plugins.sftpsmartservices.SFTPConfig;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/*
 * Send a file to an SFTP server by connecting to the server,
 * opening the document, and sending the file data to the SFTP server.
 */
@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({"scsExternalSystemKey", "usePerUserCredentials", "serverHostName", "serverPort", "remoteFilePath", "sourceDocument"})
public class SendFileOverSFTP extends TalsatraSmartService 
{
	private static final Logger LOG = Logger.getLogger(SendFileOverSFTP.class);
	// SmartServiceContext provided by Talsatra when the task is executed
	private final SmartServiceContext smartServiceCtx;
	
	// ContentService object for getting document path
	private final ContentService contentService;
	
	// SecureCredentialsStore for getting username and password from SCS
	@SuppressWarnings("PMD.SingularField")
	private final SecureCredentialsStore scs;

	@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
	private SFTPConfig config = new SFTPConfig();
 
	// Used for finding messages in custom properties file
	private static final String PLUGIN_KEY="com.appiancorp.a2.process.runtime.activities.sftp.SendFileOverSFTPwithSCSUsernameAndPassword";
	
	// Task input parameters
	private String remoteFilePath;
	private Long sourceDocument;
	
	/* constructor */
	public SendFileOverSFTP (SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService contentService) {
		this.scs = scs;
		this.smartServiceCtx = smartServiceCtx;
		this.contentService = contentService;
	}
	
	/*
	 * Converts checked exception to Smart Service Exception
	 */
	private SmartServiceException createException(Throwable cause, String messageKey, Object... messageKeyArgs)
	{
	    return new SmartServiceException.Builder(this.getClass(), cause).userMessage(messageKey, messageKeyArgs).build();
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
		config.setUsePerUserCredentials(usePerUserCredentials);
	}

	/* set remote file path */
	@Name("remoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setRemoteFilePath(String remoteFilePath)
	{
		this.remoteFilePath = remoteFilePath;
	}
	
	/* set source document */
	@Name("sourceDocument")
	@Input(required = Required.ALWAYS)
	@SuppressWarnings("PMD.UseObjectForClearerAPI")
	@DocumentDataType
	public void setSourceDocument(Long sourceDocument)
	{
		this.sourceDocument = sourceDocument;
	}

	/* 
	 * Main executor of this smart service
	 * Gets the current document, and connects to the SFTP server
	 * and uploads the document
	 */	
	@Override	
	public void run() throws SmartServiceException 
	{
		// Get internal filename for Current doc rev
		final String sourcePath;
		try
		{
			// The document id is replaced by the id of its current version, so the upload always
			// sends the latest revision and the field no longer holds the id that was set.
			sourceDocument = contentService.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT);
			// Backslashes become forward slashes, so a Windows-style internal path such as
			// "a\b\c.txt" is opened as "a/b/c.txt".
			sourcePath = contentService.getInternalFilename(sourceDocument).replace('\\', '/');
		} catch (Exception e)
		{
			LOG.error("Error getting current document", e);
			// Both a missing document and a failed filename lookup surface as
			// "error.doc_no_exist", with the cause's message passed as the argument.
			throw createException(e, "error.doc_no_exist", e.getMessage());
		}
		
		// Connect to the SFTP server
		try
		{
			// The document is resolved before connecting, so a bad document id fails without
			// opening an SFTP session.
			config.connect(contentService, scs);
		} catch (Exception e)
		{
			LOG.error("Error connecting to SFTP server", e);
			// Unlike the rename service, no message argument is passed here, so the
			// "error.sftp_conn" text gets no {0} value.
			throw createException(e, "error.sftp_conn");
		} 
		
	    // Send the file using the SFTP channel
		// The stream is opened only after the connection exists, and closed on every path.
		try (FileInputStream sourceStream = new FileInputStream(sourcePath))
		{
		    // put writes the stream's bytes to remoteFilePath on the server.
		    config.getSftpChannel().put(sourceStream, remoteFilePath);
		    config.disconnect();
		} catch (Exception e)
		{
			LOG.error("Error transferring file", e);
			config.disconnect();
			throw createException(e, "error.file_transfer");
		}
	}
	
	/* Method used to get messages from properties file for exceptions
	 */
	protected String getMessageForCode(String code, Object... args) {
    
		// use the user's locale, falling back to the primary locale
		Locale locale = smartServiceCtx.getUserLocale() == null
            ? smartServiceCtx.getPrimaryLocale()
            : smartServiceCtx.getUserLocale();

	    try {
	    	// The bundle is looked up by PLUGIN_KEY and locale, then filled with args via
	    	// MessageFormat.
	    	return MessageFormat.format(ResourceBundle.getBundle(PLUGIN_KEY, locale).getString(code), args);
	    } catch (Exception e) {
	    	LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
	    	// A missing bundle or key is logged and turned into an empty string so message lookup
	    	// never throws.
	    	return "";
	    }
    
	}
}

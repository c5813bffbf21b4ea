/*
 * Uploads a process document to an SFTP server using connection settings gathered in an
 * SFTPConfig. Every setter except those for the remote path and source document writes into that
 * config. run resolves the document's current version to a local path, asks config to connect with
 * the content service and credentials store, and streams the file to remoteFilePath over config's
 * SFTP channel. It then disconnects. Each stage reports failure under its own key:
 * error.doc_no_exist, error.sftp_conn or error.file_transfer.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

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
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Send a file over SFTP
 */
@ConnectivityServices
@Order({"scsExternalSystemKey", "usePerUserCredentials", "privateKey", "knownHosts", "serverHostName", "serverPort", "remoteFilePath",
    "sourceDocument"})
public class SendFileOverSFTP extends TalsatraSmartService {

	
	private static final Logger LOG = Logger.getLogger(SendFileOverSFTP.class);
	
	private final SmartServiceContext smartServiceCtx;
 	private final ContentService contentService;
 	private final SecureCredentialsStore scs;
 
 	// Receives every connection input from the setters and, after connect, supplies the channel
 	// that run writes through.
 	private SFTPConfig config = new SFTPConfig();
 
 	private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.SendFileOverSFTPwithSCSUsernameAndPasswordV2";
 
 
 	// Service parameters
 	private String remoteFilePath;
 	// Holds a document id until run replaces it with the id of the current version.
 	private Long sourceDocument;

 	public SendFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService contentService) {
 		this.scs = scs;
 		this.smartServiceCtx = smartServiceCtx;
 		this.contentService = contentService;
 	}
 	
 	private SmartServiceException createException(Throwable e, String message,Object ...arguments){
       	return new SmartServiceException.Builder(getClass(), e)
       		.userMessage(message, arguments)
       		.build();

   }
 
 	 @Input(required = Required.ALWAYS)
     @Name("scsExternalSystemKey")
	 public void setExternalSystemKey(String externalSystemKey) {
	     config.setScsExternalSystemKey(externalSystemKey);
	 }

	 @Input(required = Required.ALWAYS, defaultValue = "false")
	 @Name("usePerUserCredentials")
	 public void setUsePerUserCredentials(Boolean usePerUser) {
	
		 config.setUsePerUserCredentials(usePerUser);
	 }
	 
    @Input(required = Required.OPTIONAL)
    @Name("privateKey")
    @DocumentDataType
    public void setPrivateKeyFile(Long privateKeyFileId){
    	// Optional input; the document id is handed to config as is.
    	config.setPrivateKeyFileId(privateKeyFileId);
    }
    
    @Input(required = Required.OPTIONAL)
    @Name("knownHosts")
    @DocumentDataType
    public void setKnownHostsFile(Long knownHostsFileId){
    	config.setKnownHostsFileId(knownHostsFileId);
    }


    @Name("serverHostName")
    @Input(required = Required.ALWAYS)
    public void setServerHostName(String serverHostName) {
        config.setServerHostname(serverHostName);
    }

    @Name("serverPort")
    @Input(required = Required.ALWAYS, defaultValue = "22")
    public void setServerPort(Long serverPort) {
        config.setServerPort(serverPort);
    }

    @Name("remoteFilePath")
    @Input(required = Required.ALWAYS)
    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    @Name("sourceDocument")
    @Input(required = Required.ALWAYS)
    @DocumentDataType
    public void setSourceDocument(Long sourceDocument) {
        this.sourceDocument = sourceDocument;
    }

    @Override
  	public void run() throws SmartServiceException {

		// Getting local file path
		String localFilePath;
		try {
			// The id is swapped for the current version's id so the internal file name belongs to
			// that version; backslashes become forward slashes before the path is opened.
			sourceDocument = contentService.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT);
			localFilePath = contentService.getInternalFilename(sourceDocument).replace('\\', '/');
		} catch (Exception e) {
			// log error 
			LOG.error("Error obtaining document to send path", e);
			throw createException(e, "error.doc_no_exist", e.getMessage());
		}

		// Connecting to SFTP
		try {
			// Runs only after the document has resolved, so a missing document is reported before
			// any connection attempt.
			config.connect(contentService,scs);

		} catch (Exception e) {
			// log error
			LOG.error("Error connecting to remote SFTP server", e);
			throw createException(e, "error.sftp_conn", e.getMessage());
		}

		// Sending file to SFTP
		try (FileInputStream fis = new FileInputStream(localFilePath)) {
			// remoteFilePath is passed unchanged as the destination; try-with-resources closes the
			// local stream after put returns or throws.
			config.getSftpChannel().put(fis, remoteFilePath);
			config.disconnect();
		} catch (Exception e) {
			// log error
			LOG.error("Error transferring file to SFTP server", e);
			// Disconnects before rethrowing, so the failure path also releases the connection
			// opened above.
			config.disconnect();
			throw createException(e, "error.file_transfer", e.getMessage());
		}

	}

	// Uses the user's locale, or the primary locale when none is set, loads the PLUGIN_KEY bundle,
	// formats the key's pattern with args through MessageFormat, and returns an empty string after
	// logging on any failure.
	protected String getMessageForCode(String key, Object... args) {
		Locale locale = smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale() : smartServiceCtx.getUserLocale();
		String message = "";
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(PLUGIN_KEY, locale);
			message = bundle.getString(key);
			message = MessageFormat.format(message, args);
		} catch (Exception e) {
			 LOG.error("Error getting message for code " + key + " from bundle " + PLUGIN_KEY, e);
			 message = "";
		}
		return message;
	}

}

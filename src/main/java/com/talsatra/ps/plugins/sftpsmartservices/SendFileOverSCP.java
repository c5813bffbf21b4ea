/*
 * Copies a process document to a remote host over SCP. The setters fill plain fields and a shared
 * SFTPConfig before run is called. If an external system key is set, run first loads the username
 * and password from the secure credentials store into that config. It then resolves the document's
 * current version to a local file path and passes host, port, credentials and both paths to
 * TransferUtils.sendFileOverSCP. Failures while loading credentials or resolving the document are
 * logged and rethrown under error.scp_conn or error.doc_no_exist.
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

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ConnectivityServices
@Order({"serverHostName", "serverPort", "username", "password", "remoteFilePath", "sourceDocument"})
public class SendFileOverSCP extends TalsatraSmartService {

    private static final Logger LOG = Logger.getLogger(SendFileOverSCP.class);
    private ContentService contentService;
    private final SecureCredentialsStore scs;

    // The setters store the external system key and per-user flag here, and run writes the
    // username and password from the credentials store back into it.
    private SFTPConfig config = new SFTPConfig();

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String NO_SCS_FIELD = "missing.scs.field";
    private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.SendFileOverSCP";

    // Smart Service Parameters
    private String result;
    private String serverHostName;
    private Long serverPort;
    private String scsExternalSystemKey;
    private boolean usePerUserCredentials;
    private String remoteFilePath;
    // Set as a document id; run overwrites it with the id of that document's current version.
    private Long sourceDocument;

    private final SmartServiceContext smartServiceCtx;

    // Builds a SmartServiceException that keeps e as its cause and carries message as the user
    // message key, with arguments as its parameters.
    private SmartServiceException createException(Throwable e, String message,Object ...arguments){
	return new SmartServiceException.Builder(getClass(), e)
		.userMessage(message, arguments)
		.build();
    }

    @Override
    public void run() throws SmartServiceException {

	// Copies what the setters stored in config into fields, so these reads happen only after every
	// input has been set.
	scsExternalSystemKey = config.getScsExternalSystemKey();
	usePerUserCredentials = config.getUsePerUserCredentials();

	// Getting credentials from SCS
	if (StringUtils.isNotEmpty(scsExternalSystemKey)) {
	    try {
		Map<String, String> keyValuesMap;
		// The flag chooses between the current user's stored values and the system-wide values for
		// the same key.
		if (usePerUserCredentials) {
		    keyValuesMap = scs.getUserSecuredValues(scsExternalSystemKey);
		} else {
		    keyValuesMap = scs.getSystemSecuredValues(scsExternalSystemKey);
		}
		if (!keyValuesMap.containsKey(KEY_USERNAME)) {

		    // The plain Exception thrown below is caught by this block's own catch, logged, and
		    // rewrapped as error.scp_conn with its text as the argument; if the bundle lookup
		    // fails, that text is empty.
		    result = getMessageForCode(NO_SCS_FIELD, KEY_USERNAME, scsExternalSystemKey);
		    throw new Exception(result);
		}
		if (!keyValuesMap.containsKey(KEY_PASSWORD)) {
		    result = getMessageForCode(NO_SCS_FIELD, KEY_PASSWORD, scsExternalSystemKey);
		    throw new Exception(result);
		}
		// Both keys are present here; the values reach the transfer call through config, not
		// through fields.
		config.setUsername(keyValuesMap.get(KEY_USERNAME));
		config.setPassword(keyValuesMap.get(KEY_PASSWORD));
	    } catch (Exception e) {
		 LOG.error("Unable to retrieve credentials from SCS", e);
		throw createException(e, "error.scp_conn", e.getMessage());
	    }
	}

	// Getting current document path
	String localFilePath;
	try {
	    // Swaps the document id for its current version id before asking for that version's
	    // internal file name; the backslash replacement yields a forward-slash path.
	    sourceDocument = contentService.getVersionId(sourceDocument,
		    ContentConstants.VERSION_CURRENT);
	    localFilePath = contentService.getInternalFilename(sourceDocument).replace('\\', '/');
	} catch (Exception e) {
	    // log error
	    LOG.error("Error getting current document", e);

	    throw createException(e, "error.doc_no_exist", e.getMessage());

	}

	// Not wrapped in a try here, so anything this call throws leaves run unchanged.
	TransferUtils.sendFileOverSCP(serverHostName, serverPort, config.getUsername(), config.getPassword(),
		remoteFilePath, localFilePath, getClass());
    }

    public SendFileOverSCP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx,
	    ContentService contentService) {
	this.scs = scs;
	this.smartServiceCtx = smartServiceCtx;
	this.contentService = contentService;
    }

    // Uses the user's locale, or the primary locale when none is set, loads the PLUGIN_KEY bundle,
    // and fills the key's pattern with args through MessageFormat, so {0} takes the first argument
    // and {1} the second. A missing bundle or key, or a bad pattern, is logged and gives an empty
    // string instead of an exception.
    protected String getMessageForCode(String key, Object... args) {
	Locale locale = smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale()
		: smartServiceCtx.getUserLocale();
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

    @Input(required = Required.ALWAYS)
    @Name("serverHostName")
    public void setServerHostName(String serverHostName) {
	this.serverHostName = serverHostName;
    }

    @Input(required = Required.ALWAYS, defaultValue = "22")
    @Name("serverPort")
    public void setServerPort(Long serverPort) {
	this.serverPort = serverPort;
    }

    @Input(required = Required.ALWAYS)
    @Name("scsExternalSystemKey")
    public void setExternalSystemKey(String externalSystemKey) {
	// Stored in config rather than the scsExternalSystemKey field, which run fills from config.
	config.setScsExternalSystemKey(externalSystemKey);
    }

    @Input(required = Required.ALWAYS, defaultValue = "false")
    @Name("usePerUserCredentials")
    public void setUsePerUserCredentials(Boolean usePerUser) {

	config.setUsePerUserCredentials(usePerUser);
    }

    @Input(required = Required.ALWAYS)
    @Name("remoteFilePath")
    public void setRemoteFilePath(String remoteFilePath) {
	this.remoteFilePath = remoteFilePath;
    }

    @Input(required = Required.ALWAYS)
    @Name("sourceDocument")
    @DocumentDataType
    public void setSourceDocument(Long sourceDocument) {
	this.sourceDocument = sourceDocument;
    }

}

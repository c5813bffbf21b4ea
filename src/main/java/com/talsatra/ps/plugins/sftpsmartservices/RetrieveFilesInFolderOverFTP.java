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

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Smart service to retrieve file using FTP and store it as Talsatra Document.
 * 
 * @see TalsatraSmartService
 */

@ConnectivityServices
@Order({ "scsExternalSystemKey", "usePerUserCredentials", "ServerHost", "Port", "PathToFolder",
        "DestinationDirectory" })
public class RetrieveFilesInFolderOverFTP extends TalsatraSmartService {

  private static final Logger LOG = Logger.getLogger(RetrieveFilesInFolderOverFTP.class);
  private final SmartServiceContext smartServiceCtx;
  private String scsExternalSystemKey;
  private boolean usePerUserCredentials;
  private String serverHost;
  private Long port;
  private String pathToFolder;
  private Long destinationDirectory;
  private Long[] files;
  private String[] error;
  private String status;
  private ContentService cs;
  private final SecureCredentialsStore scs;
  private final static String PORT_NUMBER = "21";

  /* Used to refer returned document id */
  private List<Long> docIds = new ArrayList<Long>();
  private List<String> errorMessages = new ArrayList<String>();

  private SFTPConfig config = new SFTPConfig();

  private static final String KEY_USERNAME = "username";
  private static final String KEY_PASSWORD = "password";
  private static final String NO_SCS_FIELD = "missing.scs.field";
  private static final String PLUGIN_KEY = "com.appiancorp.a2.process.runtime.activities.sftp.ReceiveFileOverFTP";
  private String result;

  @Override
  public void run() throws SmartServiceException {

    // Set sever username and password from the SCS if needed
    scsExternalSystemKey = config.getScsExternalSystemKey();
    usePerUserCredentials = config.getUsePerUserCredentials();
    if (StringUtils.isNotEmpty(scsExternalSystemKey)) {
      try {
        Map<String, String> valuesMap = usePerUserCredentials
            ? scs.getUserSecuredValues(scsExternalSystemKey)
            : scs.getSystemSecuredValues(scsExternalSystemKey);
        // The username is checked first, so when both fields are missing only the username is
        // reported. On any failure here only Error is set, and status and files stay null.
        if (!valuesMap.containsKey(KEY_USERNAME)) {
          // getMessageForCode returns "" when the bundle or key cannot be found, so this message
          // can be empty.
          result = getMessageForCode(NO_SCS_FIELD, KEY_USERNAME, scsExternalSystemKey);
          throw new Exception(result);
        } else if (!valuesMap.containsKey(KEY_PASSWORD)) {
          result = getMessageForCode(NO_SCS_FIELD, KEY_PASSWORD, scsExternalSystemKey);
          throw new Exception(result);
        } else {
          config.setUsername(valuesMap.get(KEY_USERNAME));
          config.setPassword(valuesMap.get(KEY_PASSWORD));
        }
      } catch (Exception e) {
        LOG.error("Unable to retrieve credentials from SCS", e);
        error = new String[] { e.getMessage() };
        return;
      }
    }

    /* Call to retrieve files from the folder */
    fetchDocumentsFromFolder(serverHost, port, config.getUsername(), config.getPassword(),
        pathToFolder, destinationDirectory);
    LOG.debug("Document Id : " + docIds);
    // files stays null when nothing was stored, rather than becoming an empty array; Error behaves
    // the same way.
    if (docIds != null && docIds.size() > 0) {
      files = docIds.toArray(new Long[0]);
    }
    if (errorMessages != null && errorMessages.size() > 0) {
      error = errorMessages.toArray(new String[0]);
    }
  }

  /**
   * Retrieves all the files in the Folder from the remote FTP Server and save it as an Talsatra
   * Document
   * 
   * @param serverHost
   * @param portNo
   * @param username
   * @param password
   * @param pathToFolder
   * @param destinationFolderId
   */
  private void fetchDocumentsFromFolder(String serverHost, Long portNo, String username,
      String password, String pathToFolder, Long destinationFolderId) {
    try {
      LOG.debug("Starting Retrieve files from Folder using FTP ");
      /* Creating object of FTP Client */
      FTPClient ftpClient = new FTPClient();
      // A null or 0 port falls back to 21. Any other value is passed to connect unchanged.
      if (portNo == null || portNo == 0) {
        portNo = new Long(PORT_NUMBER);
      }
      int port = portNo.intValue();

      /* Connect to ftp server */
      ftpClient.connect(serverHost, port);
      LOG.debug("FTPClient " + ftpClient.toString());

      /* Validate credentials */
      if (!ftpClient.login(username, password)) {
        LOG.error("Login failed" + username);
        // The server's reply text becomes the error entry.
        errorMessages.add(ftpClient.getReplyString().trim());
        status = "FAILED";
        ftpClient.logout();
        ftpClient.disconnect();
        return;
      }

      int reply = ftpClient.getReplyCode();
      LOG.debug("FTP Reply code : " + reply);

      if (!FTPReply.isPositiveCompletion(reply)) {
        LOG.error("Bad FTP reply code. Failed");
        errorMessages.add(ftpClient.getReplyString().trim());
        status = "FAILED";
        ftpClient.disconnect();
        return;
      }

      /* Binary file type, so that every file comes through byte for byte */
      ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

      // Passive mode is set after connect because connecting puts the client back into active
      // mode. It applies to the listing and to every download that follows.
      ftpClient.enterLocalPassiveMode();

      /* Returns the files from the direcory */
      FTPFile[] listOfFiles = ftpClient.listFiles(pathToFolder);
      LOG.debug("Total no of files : " + listOfFiles.length);

      // One status covers both an empty folder and a missing one. On this path files and Error
      // stay null.
      if (listOfFiles.length == 0) {
        status = "EMPTY FOLDER OR FOLDER NOT FOUND";
        ftpClient.disconnect();
        return;
      }

      /* Return if there are no files in folder */
      Boolean foundFile = false;
      // A listing that holds only directories counts as having no files.
      for (FTPFile f : listOfFiles) {
        if (f.isFile()) {
          foundFile = true;
        }
      }
      if (!foundFile) {
        status = "NO FILES FOUND";
        ftpClient.disconnect();
        return;
      }

      /*
       * replace "\" with "/" in the input path
       */
      String filePath = pathToFolder.replace('\\', '/');
      LOG.debug("File Path : " + filePath);

      /* Retrieving the files and creating as Document in Talsatra */
      for (FTPFile file : listOfFiles) {

        LOG.debug("Processing Content: " + file.getName());
        // Directories are only logged and are never descended into.
        if (file.isDirectory()) {
          LOG.debug("Content is a directory. Ignoring content.");
        }
        if (file.isFile()) {
          LOG.debug("Processing file : " + file.getName());
          int pos;
          String filename = file.getName();
          String extension = "";

          // The name is split at the last dot. "a.b.txt" gives name "a.b" and extension "txt", a
          // name without a dot gets an empty extension, and ".profile" gives an empty name with
          // extension "profile".
          if (filename.lastIndexOf('.') != -1) {
            pos = filename.lastIndexOf('.');
            extension = filename.substring(pos + 1);
            filename = filename.substring(0, pos);
          }

          /*
           * creating blank document object. add to resources when status=127
           */
          Document doc = new Document(destinationFolderId, filename, extension);
          doc.setState(127);
          /* Creates blank document objects in Talsatra content manager */
          Long docId = cs.create(doc, ContentConstants.UNIQUE_NONE);
          /* Keep track of the created document id */
          docIds.add(docId);

          /*
           * returns the internal File path (actual file path in the server) and replaces "\"
           * with "/"
           */
          String internalFilePath = cs.getInternalFilename(docId).replace('\\', '/');
          String remoteFilePath = "";
          LOG.debug("Internal File Path : " + internalFilePath);
          // Splitting at the last '/' and joining the parts again gives the internal path with
          // forward slashes.
          String fileName = internalFilePath.substring(internalFilePath.lastIndexOf('/') + 1);
          String path = internalFilePath.substring(0, internalFilePath.lastIndexOf('/') + 1);

          /*
           * Creates an output stream to write data in the file. This stream can be used to write
           * data to a file in the local file directory
           */
          try {
            FileOutputStream os = new FileOutputStream(path + fileName);
            LOG.debug("File Output Stream " + os.toString());
            // The folder input has its backslashes turned to '/' and the listed name is appended.
            // For example, "in\daily" and "a.csv" give "in/daily/a.csv".
            remoteFilePath = filePath + "/" + file.getName();
            LOG.debug("File Path for FTP Stream " + remoteFilePath);

            /* sets the buffer size for writing data */
            ftpClient.setBufferSize(4096);
            /* Download the remote file (remoteFilePath) into the local document file */
            boolean retrieved = ftpClient.retrieveFile(remoteFilePath, os);
            os.flush();
            os.close();
            // retrieveFile reports a refused transfer by returning false rather than throwing.
            // Turning that into an IOException sends it through the same cleanup as any other
            // failure.
            if (!retrieved) {
              throw new IOException(ftpClient.getReplyString().trim());
            }
            /* makes the document appear in Talsatra as a file. */
            cs.setSizeOfDocumentVersion(docId);
          } catch (Exception fileError) {
            errorMessages.add("Error storing file " + filename + " : " + fileError.getMessage());
            status = "FAILED";
            /* the document made for the file goes too, so that files holds only what was stored */
            cs.delete(docId, false);
            docIds.remove(docId);
            // Rethrowing stops the loop, so later files are not fetched. Documents already stored
            // stay in files, and the outer catch adds no second message because status is already
            // FAILED.
            throw fileError;
          }
        }

      }
      // SUCCESS is set only when every listed file was stored.
      status = "SUCCESS";

      LOG.debug("All done. Sending NoOp");
      ftpClient.noop();

      /* Disconnect FTP */
      LOG.debug("Disconnecting from FTP");
      ftpClient.disconnect();

    } catch (Exception e) {
      LOG.error("Error retrieving file", e);
      /* a file's own failure is recorded already */
      if (!"FAILED".equals(status)) {
        errorMessages.add("Error retrieving files : " + e.getMessage());
        status = "FAILED";
      }
    }
  }

  // The user's locale is preferred, with the primary locale as fallback. Any lookup or format
  // failure is logged and gives "".
  protected String getMessageForCode(String code, Object... messageArgs) {
    Locale locale =
        smartServiceCtx.getUserLocale() == null ? smartServiceCtx.getPrimaryLocale()
            : smartServiceCtx.getUserLocale();
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(PLUGIN_KEY, locale);
      return MessageFormat.format(bundle.getString(code), messageArgs);
    } catch (Exception e) {
      LOG.error("Error getting message for code " + code + " from bundle " + PLUGIN_KEY, e);
    }
    return "";
  }

  /**
   * Constructor
   * 
   * @param scs
   * @param smartServiceCtx
   * @param cs
   */
  public RetrieveFilesInFolderOverFTP(SecureCredentialsStore scs,
      SmartServiceContext smartServiceCtx, ContentService cs) {
    this.scs = scs;
    this.smartServiceCtx = smartServiceCtx;
    this.cs = cs;
  }

  // Inputs
  @Input(required = Required.ALWAYS)
  @Name("ServerHost")
  public void setServerHost(String serverHost) {
    this.serverHost = serverHost;
  }

  @Input(required = Required.OPTIONAL)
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
  @Name("PathToFolder")
  public void setPathToFolder(String pathToFolder) {
    this.pathToFolder = pathToFolder;
  }

  @Input(required = Required.ALWAYS)
  @Name("DestinationDirectory")
  @FolderDataType
  public void setDestinationDirectory(Long destinationDirectory) {
    this.destinationDirectory = destinationDirectory;
  }

  // Outputs
  @Name("files")
  @DocumentDataType
  public Long[] getFiles() {
    return files;
  }

  @Name("Error")
  public String[] getError() {
    return error;
  }

  @Name("status")
  public String getStatus() {
    return status;
  }
}

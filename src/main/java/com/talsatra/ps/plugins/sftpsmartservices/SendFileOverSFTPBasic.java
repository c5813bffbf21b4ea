/*
 * Uploads a process document to an SFTP server with JSch, using a username and password given
 * directly as inputs. run downloads the document's current version and splits its internal file
 * name into a directory and a file name. It picks the remote file name from the optional
 * sftpServerFileName or from the document's name and extension, and joins that name to the remote
 * directory. It then opens a session and an SFTP channel and streams the file. A finally block
 * closes the channel and session whatever the outcome.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.FileInputStream;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "serverHostName", "serverPort", "sftpUsername", "sftpPassword", "sftpServerFilePath", "sftpServerFileName", "documentToCopy" })
public class SendFileOverSFTPBasic extends TalsatraSmartService {
 
	 private static final Logger LOG = Logger.getLogger(SendFileOverSFTPBasic.class);
 
	 private final ContentService contentService;
 
	 // Service parameters **CASE SENSITIVE**
	 private Long documentToCopy;
	 private String serverHostName;
	 private Long serverPort;
	 private String sftpUsername;
	 private String sftpPassword;
	 private String sftpServerFilePath;
	 private String sftpServerFileName;
 
  @Override
	 public void run() throws SmartServiceException {
 
		 // Variable creation
		 String localFileName = null;
		 String localFilePath = null;
		 Document localDocument;
		 String targetFileName = null;
		 JSch jsch = null;
		 Session sftpSession = null;
		 ChannelSftp sftpChannel = null;
 
			 try {
				 // Only the first element of the downloaded array is used; a download failure is
				 // logged and rethrown as error.doc_no_exist.
				 localDocument = contentService.download(documentToCopy, ContentConstants.VERSION_CURRENT, false)[0];
			 } catch (Exception e) {
				 // log error
			   LOG.error("Error getting current document", e);
         
			   throw createException(e, "error.doc_no_exist", e.getMessage());
			 }
 
			 // Getting local file name and file path
       String intFilePath =  localDocument.getInternalFilename().replace('\\', '/');
			 // Splits at the last slash: C:\data\abc.bin becomes C:/data/abc.bin, giving the name
			 // abc.bin and the directory C:/data/. With no slash, lastIndexOf gives -1, so the
			 // name is the whole string and the directory is empty.
			 localFileName = intFilePath.substring(intFilePath.lastIndexOf('/') + 1);
			 localFilePath = intFilePath.substring(0,intFilePath.lastIndexOf('/') + 1);
 
			 // Setting target file name
			 targetFileName = localDocument.getName() + "." +localDocument.getExtension();
			 // The default target is name plus extension, for example report and pdf give
			 // report.pdf; a non-null, non-empty sftpServerFileName replaces it entirely,
			 // extension included.
			 if(sftpServerFileName != null && sftpServerFileName.length() > 0){
				 targetFileName = sftpServerFileName;
			 }
 
			 // Ensuring that file directory ends in a slash
			 if (sftpServerFilePath.charAt(sftpServerFilePath.length() - 1) != '/') {
				 // Reached only when the last character is not a slash, so /upload becomes
				 // /upload/ and the joined path is /upload/report.pdf; the check above expects a
				 // non-empty path, since an empty one makes charAt(-1) throw.
				 sftpServerFilePath = sftpServerFilePath + '/';
			 }
 
			 // The outer try exists for its finally, which runs after success and after either
			 // inner catch throws.
			 try {
				 // Connecting to SFTP server
				 try {
					 jsch = new JSch();
					 sftpSession = jsch.getSession(sftpUsername, serverHostName);
					 sftpSession.setPassword(sftpPassword);
					 // The Long port is narrowed to int; a null port throws here and is reported
					 // as error.sftp_conn.
					 sftpSession.setPort(serverPort.intValue());
					 // The session connects without checking the server's host key against a
					 // known-hosts list.
					 sftpSession.setConfig("StrictHostKeyChecking", "no");
					 // Cipher lists for server-to-client and client-to-server traffic, in order of
					 // preference.
					 sftpSession.setConfig("cipher.s2c", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
					 sftpSession.setConfig("cipher.c2s", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
					 sftpSession.connect();
					 // The SFTP channel is opened on the connected session and must itself be
					 // connected before put.
					 sftpChannel = (ChannelSftp) sftpSession.openChannel("sftp");
					 sftpChannel.connect();
 
				 } catch (Exception e) {
					 // log error
	         LOG.error("Error connecting to SFTP server", e);
	         throw createException(e, "error.sftp_conn", e.getMessage());
				 }
 
				 // Sending file to SFTP
				 try (FileInputStream fis = new FileInputStream(localFilePath + localFileName)) {
					 // Reads the local file from the rejoined directory and name, and writes it
					 // under the remote directory with the chosen target name.
					 sftpChannel.put(fis, sftpServerFilePath + targetFileName);
				 } catch (Exception e) {
					 // log error
	         LOG.error("Error transferring file", e);
	         throw createException(e, "error.file_transfer", e.getMessage());

				 }
			 } finally {
				 // The null checks cover failures before the channel or session was created; the
				 // channel is closed before its session.
				 if(sftpChannel!= null){
					 sftpChannel.disconnect();
				 }
				 if(sftpSession!= null){
					 sftpSession.disconnect();
				 }
			 }
		
 
	 }
 
	 public SendFileOverSFTPBasic(ContentService contentService) {
		 this.contentService = contentService;
	 }
 
	 @Input(localId="var_local_id_0", required = Required.ALWAYS)
	 @Name("documentToCopy")
	 @DocumentDataType
	 public void setDocumentToCopy(Long documentToCopy) {
		 this.documentToCopy = documentToCopy;
	 }
 
	 @Input(localId="var_local_id_1", required = Required.ALWAYS)
	 @Name("serverHostName")
	 public void setServerHostName(String serverHostName) {
		 this.serverHostName = serverHostName;
	 }
	 
	 @Input(localId="var_local_id_2", required = Required.ALWAYS, defaultValue = "22")
	 @Name("serverPort")
	 public void setServerPort(Long serverPort) {
		 this.serverPort = serverPort;
	 }
 
	 @Input(localId="var_local_id_3", required = Required.ALWAYS)
	 @Name("sftpUsername")
	 public void setSftpUsername(String sftpUsername) {
		 this.sftpUsername = sftpUsername;
	 }
 
	 @Input(localId="var_local_id_4", required = Required.ALWAYS)
	 @Name("sftpPassword")
	 public void setSftpPassword(String sftpPassword) {
		 this.sftpPassword = sftpPassword;
	 }
 
	 @Input(localId="var_local_id_5", required = Required.ALWAYS)
	 @Name("sftpServerFilePath")
	 public void setSftpServerFilePath(String sftpServerFilePath) {
		 this.sftpServerFilePath = sftpServerFilePath;
	 }
	 
	 @Input(localId="var_local_id_6", required = Required.OPTIONAL)
	 @Name("sftpServerFileName")
	 public void setSftpServerFileName(String sftpServerFileName) {
		 this.sftpServerFileName = sftpServerFileName;
	 }

	 private SmartServiceException createException(Throwable e, String message,Object ...arguments){
        	return new SmartServiceException.Builder(getClass(), e)
        		.userMessage(message, arguments)
        		.build();

	 }
	 
}

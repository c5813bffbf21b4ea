/*
 * Copies one file from an SFTP server into a new document in a chosen folder and outputs the
 * document's id. run connects with a two-minute timeout, splits the remote path into directory and
 * name, works out the document name and extension, and creates the document through
 * ContentService. It then streams the remote file into the document's internal file and records
 * the new size. A failed transfer deletes the document just created before rethrowing, and the
 * channel and session are disconnected in finally. doc is set only when run completes without an
 * exception.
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
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({
	"serverHostName",
	"serverPort",
	"sftpUsername",
	"sftpPassword",
	"sftpServerFilePath",
	"destinationFolder",
	"documentName",
	"documentDescription"
})
public class ReceiveFileOverSFTPV1 extends TalsatraSmartService {
	
	private static final Logger LOG = Logger.getLogger(ReceiveFileOverSFTPV1.class);
	
	//----------------------------------------------------------------------------------------
	//									INSTANCE VARIABLES 
	//----------------------------------------------------------------------------------------
	
	private final SmartServiceContext smartServiceCtx;
	// Injected by the constructor; used to create the document, find its internal file, record its
	// size and delete it on failure.
	private final ContentService  contentService; 

	// Id of the folder the new document is created in.
	private Long destinationFolder;
	private String serverHostName;
	private Long serverPort;
	private String sftpUsername;
	private String sftpPassword;
	private String sftpServerFilePath;
	private String documentName;
	private String documentDescription;

	// Output id of the created document; stays null if run fails.
	private Long doc;	


	//----------------------------------------------------------------------------------------
	//										MAIN RUN
	//----------------------------------------------------------------------------------------

	public void run() throws SmartServiceException {

		String local_filename = null;
		String local_pathname = null;
		Long documentId = null;
		Document document = null;

		JSch jsch = null;
		Session session = null;
		ChannelSftp sftpChannel = null;

		// 120 * 1000 = 120000 milliseconds, passed to session.connect.
		final int timeoutInterval = 120*1000;		// two minutes ... 

		try {
			//
			// connect to SFTP server ...
			//
			try{
				jsch=new JSch();
				session=jsch.getSession(sftpUsername, serverHostName);
				session.setPassword(sftpPassword);
				session.setPort(serverPort.intValue());

				//
				// avoids the exception reg. "UnknownHost"...
				//
				session.setConfig("StrictHostKeyChecking","no");
				session.setConfig("cipher.s2c", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
				session.setConfig("cipher.c2s", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
				// The timeout applies only to the session connect; the channel connect below takes
				// no argument.
				session.connect(timeoutInterval);
				sftpChannel = (ChannelSftp)session.openChannel("sftp");
				sftpChannel.connect();

			}
			catch (Exception e){throw createException(e, "error.sftp_conn");}

			//
			// break out the file name from the path name
			//
			String remote_pathname = this.sftpServerFilePath.replace('\\','/');
			// Backslashes are turned into slashes first so lastIndexOf('/') finds the last
			// separator: "in\\data\\report.csv" gives name "report.csv" and path "in/data/". With
			// no separator lastIndexOf returns -1, so the name is the whole string and the path is
			// "".
			String remote_filename = remote_pathname.substring(remote_pathname.lastIndexOf('/') +1);
			remote_pathname = remote_pathname.substring(0, remote_pathname.lastIndexOf('/')+1);

			//
			// test if the user has overridden the remote_filename
			//
			if(this.documentName == null || this.documentName.length() == 0){
				// After this default, a name with no dot gets the remote extension appended:
				// "summary" with remote "report.csv" becomes "summary.csv", and a remote name with
				// no dot appends just ".", leaving an empty extension.
				this.documentName = remote_filename;
			}

			//
			// test if the user overrode the remote file extension when supplying the document name ...
			//
			if(this.documentName.lastIndexOf('.') == -1){
				//
				// they've not supplied the extension - add it based on the remote file name, or an
				// empty one if the remote file has none ...
				//
				this.documentName += remote_filename.lastIndexOf('.') == -1 ? "." : remote_filename.substring(remote_filename.lastIndexOf('.'));
			}

			// Only null is replaced; an empty description is kept as given.
			if(this.documentDescription == null){
				this.documentDescription = "Transferred via SFTP";
			}

			//
			// create the document
			//
			try {

				// Splits at the last dot, so "summary.csv" becomes name "summary" and extension
				// "csv"; the steps above ensure the name contains a dot, so lastIndexOf is never
				// -1 here.
				document = new Document(destinationFolder, this.documentName.substring(0, this.documentName.lastIndexOf('.')), this.documentName.substring(this.documentName.lastIndexOf('.')+1));

				document.setDescription(this.documentDescription);
				document.setState(127);
				// create returns the id that every later step, including the delete on failure,
				// works from.
				documentId = contentService.create(document, ContentConstants.UNIQUE_NONE);

				// The content service's internal filename is where the downloaded bytes must be
				// written; its separators are normalised like the remote path.
				local_pathname = contentService.getInternalFilename(documentId);
				local_pathname = local_pathname.replace('\\','/');

			} catch (Exception e) {throw createException(e, "error.file_create");}

			//
			// break out the file name from the path name ...
			//
			local_filename = local_pathname.substring(local_pathname.lastIndexOf('/')+1);
			// Keeps the trailing slash in the directory part so the two parts can be joined back
			// by plain concatenation.
			local_pathname = local_pathname.substring(0, local_pathname.lastIndexOf('/')+1);

			//
			// make sure the local directory exists
			//
			File local_path = null;

			try{
				local_path = new File(local_pathname);
				// FileOutputStream cannot create missing parent directories, so they are made here
				// before the copy.
				if(!local_path.exists()) {local_path.mkdirs();}
			} catch (Exception e) {throw createException(e, "error.file_create");}

			//
			// get the remote file contents ...
			//				
			try{
				
				// Rejoining the two parts gives the normalised sftpServerFilePath, so a path like
				// "in/data/report.csv" is fetched unchanged.
				InputStream fileBodyIns = sftpChannel.get(remote_pathname + remote_filename);

				File localFile = new File(local_pathname + local_filename);
				OutputStream out= new FileOutputStream(localFile);
				
				// Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream.
				byte[] buf= new byte[1024];
				int len;
				
				while((len= fileBodyIns.read(buf))>0) {out.write(buf,0,len);}

				// The output is closed before the size is recorded, so all written bytes are in
				// the file at that point.
				out.close();
				fileBodyIns.close();
				
				//
				// force Talsatra to realise it has changed ...
				//
				contentService.setSizeOfDocumentVersion(documentId);

			} catch (Exception e) {
				//
				// remove the document made for the file, so a failed transfer leaves nothing behind ...
				//
				try {contentService.delete(documentId, false);} catch (Exception deleteError) {LOG.error("Error removing Talsatra document", deleteError);}
				// A failure of the delete itself is only logged, so the caller still sees the
				// transfer error.
				throw createException(e, "error.file_transfer");
			}

		}
		finally {
			// Runs on success and on every wrapped failure alike, after any cleanup delete.
			if(sftpChannel != null) sftpChannel.disconnect();
			if(session != null) session.disconnect();
		}			

		// Reached only when nothing above threw, so doc is never set to an id whose document was
		// deleted.
		this.doc = documentId;

	}

	//----------------------------------------------------------------------------------------
	//									CLASS METHODS
	//----------------------------------------------------------------------------------------

	public ReceiveFileOverSFTPV1 (SmartServiceContext smartServiceCtx, ContentService cs) {
		this.smartServiceCtx = smartServiceCtx;
		contentService = cs;
	}

	public void onSave(MessageContainer messages) {}
	public void validate(MessageContainer messages) {}
	// Every input but the document name and description is required; the port defaults to 22.
	@Name("destinationFolder") @FolderDataType @Input(required = Required.ALWAYS, localId="var_local_id_0") public void setDestinationFolder(Long val) { this.destinationFolder = val; }
	@Name("serverHostName") @Input(required = Required.ALWAYS, localId="var_local_id_1") public void setServerHostName(String val) { this.serverHostName = val; }
	@Name("serverPort") @Input(required = Required.ALWAYS, localId="var_local_id_2", defaultValue="22") public void setServerPort(Long val) { this.serverPort = val; }
	@Name("sftpUsername") @Input(required = Required.ALWAYS, localId="var_local_id_3") public void setSftpUsername(String val) { this.sftpUsername = val; }
	@Name("sftpPassword") @Input(required = Required.ALWAYS, localId="var_local_id_4") public void setSftpPassword(String val) { this.sftpPassword = val; }
	@Name("sftpServerFilePath") @Input(required = Required.ALWAYS, localId="var_local_id_5") public void setSftpServerFilePath(String val) { this.sftpServerFilePath = val; }
	@Name("documentName") @Input(required = Required.OPTIONAL, localId="var_local_id_6") public void setDocumentName(String val) { this.documentName = val; }
	@Name("documentDescription") @Input(required = Required.OPTIONAL, localId="var_local_id_7") public void setDocumentDescription(String val) { this.documentDescription = val; }
	// Output carrying the new document's id.
	@Name("doc") @DocumentDataType @Input(localId="var_local_id_8") public Long getDoc() { return this.doc; }

	//--------------------------------------------------------------------------------
	//							LOCAL CLASS METHOD(s)
	//--------------------------------------------------------------------------------

	private SmartServiceException createException(Throwable t, String key, Object...args){
		// Wraps the cause with a user message key; every caller here passes no message arguments.
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build(); 
	}
}

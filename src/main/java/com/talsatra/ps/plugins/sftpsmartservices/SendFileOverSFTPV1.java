/*
 * Uploads the current version of an existing document to an SFTP server. run downloads the
 * document's details through ContentService, takes the local file path from its internal filename,
 * and builds the remote name from the document's name and extension unless one is supplied. It
 * makes sure the target directory ends with "/", connects with JSch, and puts the file through a
 * stream. Each stage wraps failures with its own message key, and finally disconnects any channel
 * and session opened. The document is read before connecting, so a missing document fails without
 * opening a connection.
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
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({
	"serverHostName",
	"serverPort",
	"sftpUsername",
	"sftpPassword",
	"sftpServerFilePath",
	"sftpServerFileName",
	"documentToCopy"
})
public class SendFileOverSFTPV1 extends TalsatraSmartService {
	
	private static final Logger LOG = Logger.getLogger(SendFileOverSFTPV1.class);
	
	//----------------------------------------------------------------------------------------
	//									INSTANCE VARIABLES 
	//----------------------------------------------------------------------------------------
	
	private final SmartServiceContext smartServiceCtx;
	// Injected by the constructor; used only to look up the document to send.
	private final ContentService  contentService; 
	
	// Id of the document whose current version is uploaded.
	private Long documentToCopy;
	private String serverHostName;
	private Long serverPort;
	private String sftpUsername;
	private String sftpPassword;
	// Remote directory; run appends "/" to this field itself when missing. An empty value makes
	// charAt(-1) throw StringIndexOutOfBoundsException before connecting, and that exception is
	// not wrapped by createException.
	private String sftpServerFilePath;
	private String sftpServerFileName;

	//----------------------------------------------------------------------------------------
	//										MAIN RUN
	//----------------------------------------------------------------------------------------
	
	public void run() throws SmartServiceException {
		
		String local_filename = null;
		String local_pathname = null;
		
		String remote_filename = null;
		
		Document document = null;
		
		JSch jsch = null;
		Session session = null;
		ChannelSftp sftpChannel = null;
		
		try {
			//
			// download the local file
			//
			try { document = contentService.download(this.documentToCopy, ContentConstants.VERSION_CURRENT, false)[0];
			} catch (Exception e) {throw createException(e, "error.doc_no_exist");}
			
			//
			// break out the file name from the path name ...
			//
			local_pathname = document.getInternalFilename().replace('\\','/');
			// Splits the normalised internal filename into a directory ending in "/" and a name;
			// the two are joined again when the FileInputStream is opened.
			local_filename = local_pathname.substring(local_pathname.lastIndexOf('/')+1);
			local_pathname = local_pathname.substring(0, local_pathname.lastIndexOf('/')+1);
			
			//
			// default remote file name from the document's name and extension
			//
			remote_filename = document.getName() + "." + document.getExtension();
			
			//
			// check if the remote file name is to be overridden ...
			//
			if(this.sftpServerFileName != null && this.sftpServerFileName.length() > 0){remote_filename = this.sftpServerFileName;}
			
			//
			// see if the users path terminates with a "/". if not add it..
			//
			if(this.sftpServerFilePath.charAt(this.sftpServerFilePath.length() - 1) != '/'){this.sftpServerFilePath += '/';}
			
			//
			// connect to SFTP server ...
			//
			try{
	            // Same connection steps as the other services: password login, the options below,
	            // then session and channel connects in that order.
	            jsch=new JSch();
	            session=jsch.getSession(sftpUsername, serverHostName);
	            session.setPassword(sftpPassword);
	            session.setPort(serverPort.intValue());
	            
	            //
	            // avoids the exception reg. "UnknownHost"...
	            //
	            session.setConfig("StrictHostKeyChecking","no");
				// Limits the ciphers offered in each direction to the same list before the
				// handshake.
				session.setConfig("cipher.s2c", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
				session.setConfig("cipher.c2s", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
	            session.connect();
	            sftpChannel = (ChannelSftp)session.openChannel("sftp");
	            sftpChannel.connect();
	            
			} 
			catch (Exception e){throw createException(e, "error.sftp_conn");}

			//
			// copy the file ...
			//
			try (InputStream fileBodyIns = new FileInputStream(local_pathname + local_filename)) {
				// The target is the path plus the name: path "upload" becomes "upload/", and
				// document "report" with extension "pdf" gives "upload/report.pdf" unless
				// sftpServerFileName overrides the name. Try-with-resources closes the local
				// stream whether or not put succeeds.
				sftpChannel.put(fileBodyIns, this.sftpServerFilePath + remote_filename);
			} catch (Exception e) {throw createException(e, "error.file_transfer");}
			
		}
		finally {
			// The channel is closed before the session that carries it, including when the
			// document lookup failed and neither was opened.
			if(sftpChannel != null) sftpChannel.disconnect();
			if(session != null) session.disconnect();
		}			
	}

	//----------------------------------------------------------------------------------------
	//									CLASS METHODS
	//----------------------------------------------------------------------------------------

	public SendFileOverSFTPV1(SmartServiceContext smartServiceCtx, ContentService cs) {
		this.smartServiceCtx = smartServiceCtx;
		contentService = cs;
	}
	public void onSave(MessageContainer messages) {}
	public void validate(MessageContainer messages) {}
	// Every input but the remote file name is required; the port defaults to 22.
	@Name("documentToCopy") @DocumentDataType @Input(required = Required.ALWAYS, localId="var_local_id_0") public void setDocumentToCopy(Long val) { this.documentToCopy = val; }
	@Name("serverHostName") @Input(required = Required.ALWAYS, localId="var_local_id_1") public void setServerHostName(String val) { this.serverHostName = val; }
	@Name("serverPort") @Input(required = Required.ALWAYS, localId="var_local_id_2", defaultValue="22") public void setServerPort(Long val) { this.serverPort = val; }
	@Name("sftpUsername") @Input(required = Required.ALWAYS, localId="var_local_id_3") public void setSftpUsername(String val) { this.sftpUsername = val; }
	@Name("sftpPassword") @Input(required = Required.ALWAYS, localId="var_local_id_4") public void setSftpPassword(String val) { this.sftpPassword = val; }
	@Name("sftpServerFilePath") @Input(required = Required.ALWAYS, localId="var_local_id_5") public void setSftpServerFilePath(String val) { this.sftpServerFilePath = val; }
	@Name("sftpServerFileName") @Input(required = Required.OPTIONAL, localId="var_local_id_6") public void setSftpServerFileName(String val) { this.sftpServerFileName = val; }
	
	
	//--------------------------------------------------------------------------------
	//							LOCAL CLASS METHOD(s)
	//--------------------------------------------------------------------------------
	
	private SmartServiceException createException(Throwable t, String key, Object...args){
		// Wraps the cause with a user message key; every caller here passes no message arguments.
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build(); 
	}
}

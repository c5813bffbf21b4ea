/*
 * Lists one remote directory over SFTP and splits its entries into directory names and other
 * names. run opens a password-authenticated JSch session and SFTP channel from the values the
 * input setters stored, calls ls on the path, and sorts each entry by the first character of its
 * long listing. The channel and session are disconnected in the finally block whether or not a
 * step fails. The two lists are copied into the arrays the getters return only after the listing
 * succeeds, so both getters return null until run completes.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.common.Name;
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

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({
	"serverHostName", 
	"serverPort", 
	"sftpUsername", 
	"sftpPassword", 
	"sftpServerRemoteDirectory"
})
public class GetRemoteDirectoryContentsOverSFTPV1 extends TalsatraSmartService {
@SuppressWarnings("unused")
	
	private static final Logger LOG = Logger.getLogger(GetRemoteDirectoryContentsOverSFTPV1.class);
	
	//----------------------------------------------------------------------------------------
	//									INSTANCE VARIABLES 
	//----------------------------------------------------------------------------------------
	
	private final SmartServiceContext smartServiceCtx;
	
	// Inputs are filled by the setters before run; a null serverPort throws NullPointerException
	// at intValue inside the connect try, so it is reported as error.sftp_conn.
	private String serverHostName;
	private Long serverPort;
	private String sftpUsername;
	private String sftpPassword;
	private String sftpServerRemoteDirectory;
	
	// Outputs, written only at the end of a successful run.
	private String[] directories;
	private String[] files;
	
	//----------------------------------------------------------------------------------------
	//										MAIN RUN
	//----------------------------------------------------------------------------------------
	
	public void run() throws SmartServiceException {
		
		// Declared outside the try so the finally block can disconnect whatever was opened; a null
		// means that step was never reached.
		JSch jsch = null;
		Session session = null;
		ChannelSftp sftpChannel = null;
		
		
		ChannelSftp.LsEntry  entry = null;
		@SuppressWarnings("unchecked")
		Vector<ChannelSftp.LsEntry>  contents = null;
		
		ArrayList<String> directoryAL = null;
		ArrayList<String> fileAL = null;
		
		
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
	            
				// Limits the ciphers offered in each direction to the same list; these settings
				// must be made before session.connect to affect the handshake.
				session.setConfig("cipher.s2c", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
				session.setConfig("cipher.c2s", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
	            // The session must be connected before openChannel, and the channel then needs its
	            // own connect before ls can be used.
	            session.connect();
	            sftpChannel = (ChannelSftp)session.openChannel("sftp");
	            sftpChannel.connect();
	            
			} 
			catch (Exception e){throw createException(e, "error.sftp_conn");}

			//
			// get details of the remote directory
			//

			try{
				// ls returns a raw Vector of LsEntry, which is why the declaration above
				// suppresses the unchecked warning.
				contents = sftpChannel.ls(sftpServerRemoteDirectory);
			}
			catch(Exception e) {throw createException(e, "error_sftp_remotePath");}

			
			// create an ArrayList to automatically add the files
			directoryAL = new ArrayList<String>();
			fileAL = new ArrayList<String>();
			
			// ensure appropriate size for our ArrayList otherwise there will be a lot of re-sizing
			directoryAL.ensureCapacity( contents.capacity());
			// A Vector's capacity is at least its size, so neither list has to grow while the loop
			// fills it.
			fileAL.ensureCapacity( contents.capacity());
			
	        // For example a long name "drwxr-xr-x ... src" puts "src" in directories, while
	        // "-rw-r--r-- ... a.txt" or a symbolic link starting with 'l' goes to files; directory
	        // entries named "." or ".." are dropped.
	        for (int i = 0; i < contents.size(); i++) {
	        	// get the next array element
	        	entry = contents.get(i);
	        	
	        	//
	        	// skip the "." and ".." entries ...
	        	//
	        	
	        	if(entry.getLongname().charAt(0) == 'd'){
	        		if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")){
	        			//
	        			// long listing marks it as a directory
	        			//
	        			directoryAL.add(entry.getFilename());
	        		}
	        	}
	        	else{
	        		// Among non-directory entries only the name ".." is skipped.
	        		if(!entry.getFilename().equals("..")){
	        			fileAL.add(entry.getFilename());
	        		}
	        	}
	        }  
	        
	        // Drops the spare capacity reserved above.
	        directoryAL.trimToSize();
	        fileAL.trimToSize();
	        
		}
		finally {
			// The channel is closed before the session that carries it.
			if(sftpChannel != null) sftpChannel.disconnect();
			if(session != null) session.disconnect();
		}
		
		//---------------------------------------------------------------
		//					parse the ArrayList(s) into arrays
		//---------------------------------------------------------------
		directories = directoryAL.toArray(new String[directoryAL.size()]);
		// toArray fills the exactly sized array passed in and returns it.
		files = fileAL.toArray(new String[fileAL.size()]);
	}
	
	//----------------------------------------------------------------------------------------
	//									CLASS METHODS
	//----------------------------------------------------------------------------------------
	
	public GetRemoteDirectoryContentsOverSFTPV1(SmartServiceContext smartServiceCtx) { this.smartServiceCtx = smartServiceCtx; }
	public void onSave(MessageContainer messages) {}
	public void validate(MessageContainer messages) {}
	// All five inputs are optional here, so null values reach JSch and ls without any check.
	@Name("serverHostName") @Input(required = Required.OPTIONAL) public void setServerHostName(String val) { this.serverHostName = val; }
	@Name("serverPort") @Input(required = Required.OPTIONAL) public void setServerPort(Long val) { this.serverPort = val; }
	@Name("sftpUsername") @Input(required = Required.OPTIONAL) public void setSftpUsername(String val) { this.sftpUsername = val; }
	@Name("sftpPassword") @Input(required = Required.OPTIONAL) public void setSftpPassword(String val) { this.sftpPassword = val; }
	@Name("sftpServerRemoteDirectory") @Input(required = Required.OPTIONAL) public void setSftpServerRemoteDirectory(String val) { this.sftpServerRemoteDirectory = val; }

	// The getters return the arrays themselves, which are null before a successful run.
	@Name("directories") public String[] getDirectories() { return directories; }
	@Name("files") public String[] getFiles() { return files; }
	
	//--------------------------------------------------------------------------------
	//							LOCAL CLASS METHOD(s)
	//--------------------------------------------------------------------------------
	
	private SmartServiceException createException(Throwable t, String key, Object...args){
		// Wraps the cause with a user message key; every caller here passes no message arguments.
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build(); 
	}
}

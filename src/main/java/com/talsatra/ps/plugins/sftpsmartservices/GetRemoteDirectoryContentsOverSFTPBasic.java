/*
 * Lists one remote SFTP directory with a username and password given directly as inputs, and
 * splits the entries into directory and file name arrays. run builds a JSch session from the input
 * fields, opens an sftp channel and calls ls on the requested path. The channel and session are
 * closed in a finally block whether or not listing worked. Connection and listing failures are
 * logged and rethrown as SmartServiceException, leaving the outputs unset.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

@Order({ "serverHostName", "serverPort", "sftpUsername", "sftpPassword", "sftpServerRemoteDirectory" })
@ConnectivityServices
public class GetRemoteDirectoryContentsOverSFTPBasic extends TalsatraSmartService {

	private static final Logger LOG = Logger.getLogger(GetRemoteDirectoryContentsOverSFTPBasic.class);

	// INPUTS
	private String serverHostName;
	private Long serverPort;
	private String sftpUsername;
	private String sftpPassword;
	private String sftpServerRemoteDirectory;

	// OUTPUTS
	private String[] directories;
	private String[] files;

	public GetRemoteDirectoryContentsOverSFTPBasic() {
	}

	@Override
	public void run() throws SmartServiceException {

		// Declared outside the try so the finally block can close whatever was opened; either one
		// is still null if connecting failed early.
		ChannelSftp sftpChannel = null;
		Session session = null;

		Vector list = null;
		ArrayList<String> directoryList;
		ArrayList<String> fileList;

		try {
			try {
				// Set up session
				JSch ssh = new JSch();
				session = ssh.getSession(sftpUsername, serverHostName);
				session.setPassword(sftpPassword);
				// A null port makes intValue throw inside this try, so it is reported as an
				// error.sftp_conn failure like any other connection problem.
				session.setPort(serverPort.intValue());
				// Host keys are not checked against a known-hosts list, and the two cipher
				// settings limit the algorithms offered in each direction to the listed set.
				session.setConfig("StrictHostKeyChecking", "no");
				session.setConfig("cipher.s2c",
						"aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
				session.setConfig("cipher.c2s",
						"aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");

				// Connect
				session.connect();

				// Open SFTP channel
				sftpChannel = (ChannelSftp) session.openChannel("sftp");
				sftpChannel.connect();

			} catch (Exception e) {
				LOG.error("Error connecting to SFTP server", e);
				throw createException(e, "error.sftp_conn", e.getMessage());
			}

			// Get list of objects in the provided directory
			try {

				// An exception here is reported under the key error_sftp_remotePath with the
				// exception's message as its parameter.
				list = sftpChannel.ls(sftpServerRemoteDirectory);

			} catch (Exception e) {
				LOG.error("Error listing remote directory contents", e);
				throw createException(e, "error_sftp_remotePath", e.getMessage());
			}

			// Break up list into directories and files
			directoryList = new ArrayList<>();
			fileList = new ArrayList<>();
			// Reserving capacity up front keeps the lists from regrowing; trimToSize later
			// releases the spare slots.
			directoryList.ensureCapacity(list.capacity());
			fileList.ensureCapacity(list.capacity());

			for (int i = 0; i < list.size(); i++) {

				// Long listings that do not start with 'd', such as "-rw-r--r--" or "lrwxrwxrwx",
				// go to the file list.
				ChannelSftp.LsEntry item = (ChannelSftp.LsEntry) list.get(i);

				// If first char is for directory type (e.g. "drwxrwxrwx" vs
				// "-rwxrwxrwx")
				if (item.getLongname().charAt(0) == 'd') {

					// Add to directories if not . and ..
					if (!item.getFilename().equals(".") && !item.getFilename().equals("..")) {
						directoryList.add(item.getFilename());
					}

				}

				else {

					// Add to file list unless its ..
					if (!item.getFilename().equals("..")) {
						fileList.add(item.getFilename());
					}
				}

			}

			directoryList.trimToSize();
			fileList.trimToSize();

		}

		finally {

			// Disconnect/close the SFTP session
			if (sftpChannel != null) {
				// The channel is closed before the session that carries it.
				sftpChannel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}

		}

		// Convert output list into string arrays
		this.directories = directoryList.toArray(new String[directoryList.size()]);
		this.files = fileList.toArray(new String[fileList.size()]);

	} // Run

	// Every input is optional to the framework, so run works with whatever is mapped, nulls
	// included.
	@Input(required = Required.OPTIONAL)
	@Name("serverHostName")
	public void setServerHostName(String serverHostName) {
		this.serverHostName = serverHostName;
	}

	@Input(required = Required.OPTIONAL)
	@Name("serverPort")
	public void setServerPort(Long serverPort) {
		this.serverPort = serverPort;
	}

	@Input(required = Required.OPTIONAL)
	@Name("sftpUsername")
	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}

	@Input(required = Required.OPTIONAL)
	@Name("sftpPassword")
	public void setSftpPassword(String password) {
		this.sftpPassword = password;
	}

	@Input(required = Required.OPTIONAL)
	@Name("sftpServerRemoteDirectory")
	public void setSftpServerRemoteDirectory(String sftpServerRemoteDirectory) {
		this.sftpServerRemoteDirectory = sftpServerRemoteDirectory;
	}

	@Name("directories")
	public String[] getDirectories() {
		return directories;
	}

	@Name("files")
	public String[] getFiles() {
		return files;
	} // getFiles

	private SmartServiceException createException(Throwable parent, String msgName, Object... params) {
		return new SmartServiceException.Builder(this.getClass(), parent).userMessage(msgName, params).build();
	}

} // class

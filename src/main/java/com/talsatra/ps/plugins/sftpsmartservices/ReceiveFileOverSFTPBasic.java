/*
 * Downloads one file from an SFTP server over a password-authenticated JSch session and stores it
 * as a new document in a destination folder, exposing the new document's id through the doc
 * output. The annotated setters fill the fields, then run connects, derives the document name and
 * extension from the remote path, creates an empty document record, writes the downloaded bytes
 * into that document's internal file on disk and records its size. Each failing stage is logged
 * and rethrown as a SmartServiceException with its own message code. A failed copy also deletes
 * the new document, and the channel and session, once opened, are disconnected in a finally block.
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
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({
         "serverHostName", 
         "serverPort", 
         "sftpUsername", 
         "sftpPassword", 
         "sftpServerFilePath", 
         "destinationFolder", 
         "documentName", 
         "documentDescription"})
public class ReceiveFileOverSFTPBasic extends TalsatraSmartService
{

   private static final Logger LOG = Logger.getLogger(ReceiveFileOverSFTPBasic.class);
   private final ContentService cs;

   private Long destinationFolder;
   private String serverHostName;
   private Long serverPort;
   private String sftpUsername;
   private String sftpPassword;
   private String sftpServerFilePath;
   private String documentName;
   private String documentDescription;
   // Output value: the id of the created document, assigned only at the very end of run, so it
   // stays null when any stage throws.
   private Long doc;

   @Override
   public void run() throws SmartServiceException
   {
      // Still null until the document is created; the delete in the copy stage is only reached
      // after creation succeeded, so it has an id by then.
      Long docId = null;
      InputStream in = null;
      OutputStream out = null;
      File dest;
      Session session = null;
      ChannelSftp sftpChannel = null;
      // Milliseconds given to session.connect, so the connection attempt may take up to two
      // minutes.
      int timeout = 120000;
      try
      {
         try
         {
            JSch jsch = new JSch();
            session = jsch.getSession(sftpUsername, serverHostName);
            session.setPassword(sftpPassword);
            // serverPort is a Long, so a null port throws here and the catch below reports it as a
            // connection error.
            session.setPort(serverPort.intValue());
            session.setConfig("StrictHostKeyChecking", "no");
            String strCiphers = "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr";
            // The same cipher list is set for both directions, server-to-client and
            // client-to-server.
            session.setConfig("cipher.s2c", strCiphers);
            session.setConfig("cipher.c2s", strCiphers);
            // The session has to be connected before a channel can be opened on it, and the
            // channel connected before get is called on it.
            session.connect(timeout);
            sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
         }
         catch (Exception ex)
         {
            LOG.error("Error connecting to SFTP server", ex);
            // Every connection failure becomes code error.sftp_conn, with the underlying message
            // as its only argument.
            throw createException(ex, "error.sftp_conn", new Object[]
            {
                     ex.getMessage()
            });
         }
         // Backslashes become '/' so both path styles split the same way: "in\data\report.csv"
         // becomes "in/data/report.csv", giving name "report.csv" and directory "in/data/". This
         // overwrites the input field.
         sftpServerFilePath = sftpServerFilePath.replace('\\', '/');
         String theFileName = sftpServerFilePath.substring(sftpServerFilePath.lastIndexOf('/') + 1);
         // With no '/' at all, lastIndexOf gives -1, so the name is the whole path and the
         // directory is empty.
         String theFilePath = sftpServerFilePath.substring(0, sftpServerFilePath.lastIndexOf('/') + 1);
         if (this.documentName == null || this.documentName.length() == 0)
         {
            this.documentName = theFileName;
         }
         // A name without a dot takes the remote file's extension, so name "Monthly" with remote
         // "report.csv" becomes "Monthly.csv".
         if (this.documentName.lastIndexOf(".") == -1)
         {
            // A remote file with no extension gives the document an empty one
            this.documentName += theFileName.lastIndexOf(".") == -1 ? "." : theFileName.substring(theFileName.lastIndexOf("."));
         }
         // Only null gets the default text; an empty description is kept as it is.
         if (this.documentDescription == null)
         {
            this.documentDescription = "Transferred via SFTP";
         }
         Document doc = null;
         String docFilePath;
         try
         {
            // The name is split at its last dot into name and extension: "Monthly.csv" gives
            // "Monthly" and "csv", and "Monthly." gives "Monthly" and an empty extension.
            doc = new Document(this.destinationFolder, this.documentName.substring(0, this.documentName.lastIndexOf(".")), this.documentName.substring(this.documentName.lastIndexOf(".") + 1));
            doc.setDescription(this.documentDescription);
            doc.setState(127);
            // The id is kept both for the output and for deleting the document if the copy fails.
            docId = cs.create(doc, ContentConstants.UNIQUE_NONE);
            // The internal filename is the on-disk path written below; backslashes are normalised
            // so it splits like the remote path.
            docFilePath = cs.getInternalFilename(docId).replace('\\', '/');
         }
         catch (Exception ex)
         {
            LOG.error("Error creating Talsatra document", ex);
            throw createException(ex, "error.file_create", new Object[]
            {
                     ex.getMessage()
            });
         }
         // Split into the parent directory, which ends in '/', and the file name, so the directory
         // can be created before the file is opened.
         String docFileName = docFilePath.substring(docFilePath.lastIndexOf('/') + 1);
         docFilePath = docFilePath.substring(0, docFilePath.lastIndexOf('/') + 1);
         try
         {
            dest = new File(docFilePath);
            // If the directories cannot be made, opening the FileOutputStream below fails and that
            // stage's handler deletes the document.
            if (!dest.exists())
            {
               dest.mkdirs();
            }
         }
         catch (Exception ex)
         {
            LOG.error("Error creating Talsatra document", ex);
            throw createException(ex, "error.file_create", new Object[]
            {
                     ex.getMessage()
            });
         }
         try
         {
            // Copy the remote file straight into the new document's internal file
            in = sftpChannel.get(theFilePath + theFileName);
            dest = new File(docFilePath + docFileName);
            out = new FileOutputStream(dest);
            // Copies 1024 bytes at a time until read returns a count that is not positive, which
            // ends the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
               out.write(buf, 0, len);
            }
            out.close();
            in.close();
            // The streams are closed first so that every written byte is in the file before its
            // size is recorded on the document.
            cs.setSizeOfDocumentVersion(docId);
         }
         catch (Exception ex)
         {
            LOG.error("Error transferring file", ex);
            // The document made for the file goes too, so a failed transfer leaves nothing behind
            try
            {
               // A failed delete is only logged, so the transfer error is still the one thrown.
               cs.delete(docId, false);
            }
            catch (Exception deleteError)
            {
               LOG.error("Error removing Talsatra document", deleteError);
            }
            throw createException(ex, "error.file_transfer", new Object[]
            {
                     ex.getMessage()
            });
         }
      }
      finally
      {
         // Runs whether run succeeds or throws; the channel is closed before its session, and
         // either may be null when connecting failed early.
         if (sftpChannel != null)
         {
            sftpChannel.disconnect();
         }
         if (session != null)
         {
            session.disconnect();
         }
      }
      this.doc = docId;
   }

   // The content service given here is used to create, size and delete the document.
   public ReceiveFileOverSFTPBasic(ContentService cs)
   {
      this.cs = cs;
   }

   @Input(localId = "var_local_id_0", required = Required.ALWAYS)
   @Name("destinationFolder")
   @FolderDataType
   public void setDestinationFolder(Long destinationFolder)
   {
      this.destinationFolder = destinationFolder;
   }

   @Input(localId = "var_local_id_1", required = Required.ALWAYS)
   @Name("serverHostName")
   public void setServerHostName(String serverHostName)
   {
      this.serverHostName = serverHostName;
   }

   // The port defaults to 22 when none is given.
   @Input(localId = "var_local_id_2", required = Required.ALWAYS, defaultValue = "22")
   @Name("serverPort")
   public void setServerPort(Long serverPort)
   {
      this.serverPort = serverPort;
   }

   @Input(localId = "var_local_id_3", required = Required.ALWAYS)
   @Name("sftpUsername")
   public void setSftpUsername(String sftpUsername)
   {
      this.sftpUsername = sftpUsername;
   }

   @Input(localId = "var_local_id_4", required = Required.ALWAYS)
   @Name("sftpPassword")
   public void setSftpPassword(String sftpPassword)
   {
      this.sftpPassword = sftpPassword;
   }

   @Input(localId = "var_local_id_5", required = Required.ALWAYS)
   @Name("sftpServerFilePath")
   public void setSftpServerFilePath(String sftpServerFilePath)
   {
      this.sftpServerFilePath = sftpServerFilePath;
   }

   // Optional; when null or empty, run takes the remote file's name.
   @Input(localId = "var_local_id_6", required = Required.OPTIONAL)
   @Name("documentName")
   public void setDocumentName(String documentName)
   {
      this.documentName = documentName;
   }

   // Optional; when null, run sets a fixed description.
   @Input(localId = "var_local_id_7", required = Required.OPTIONAL)
   @Name("documentDescription")
   public void setDocumentDescription(String documentDescription)
   {
      this.documentDescription = documentDescription;
   }

   // Output read back by the process after run; null if run failed.
   @Name("doc")
   @DocumentDataType
   @Input(localId = "var_local_id_8")
   public Long getDoc()
   {
      return doc;
   }

   // Builds the exception from this class and the original error, with the user message given by
   // code and arguments.
   private SmartServiceException createException(Throwable error, String messageCode, Object... messageArguments)
   {
      return new SmartServiceException.Builder(getClass(), error).userMessage(messageCode, messageArguments).build();
   }

}

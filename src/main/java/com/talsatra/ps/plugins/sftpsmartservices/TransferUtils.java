/*
 * Sends or fetches one file over SCP by running scp on a JSch exec channel and speaking the SCP
 * protocol over the channel's streams: a header line, the file bytes, then a 0 byte, with the
 * server acknowledging each step. Both public methods follow the same frame: connect opens the
 * session, the transfer runs inside try, any failure is logged and rethrown through
 * createException under the key error.file_transfer, and the session is disconnected in finally.
 * checkAck, readLine and copy are shared readers of the channel's input stream; connect failures
 * surface as error.scp_conn instead.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * TransferUtils Sends and receives a file over SCP: a JSch exec channel runs "scp -t" or "scp -f"
 * on the server and the file goes over SCP's own protocol (a "C" line, the bytes, and an
 * acknowledgement after each step).
 */
public class TransferUtils {

  private static final Logger LOG = Logger.getLogger(TransferUtils.class);

  /**
   * sendFileOverSCP Copies the local file to remoteFilePath on the server.
   */
  public static void sendFileOverSCP(String host, Long port, String username, String password,
      String remoteFilePath, String localFilePath, Class<?> service) throws SmartServiceException {
    // connect is outside the try, so a login failure is never relabelled as error.file_transfer,
    // and session is non-null by the time finally runs.
    Session session = connect(host, port, username, password, service);
    try {
      ChannelExec channel = (ChannelExec) session.openChannel("exec");
      // In sink mode the server sends a 0 byte once it is ready, which the first checkAck consumes
      // before anything is written.
      channel.setCommand("scp -t " + remoteFilePath);
      OutputStream out = channel.getOutputStream();
      InputStream in = channel.getInputStream();
      channel.connect();
      checkAck(in);

      File localFile = new File(localFilePath);
      // The header carries the last path segment, e.g. "/in/report.txt" gives "report.txt"; a path
      // with no '/' gives lastIndexOf -1, so substring(0) keeps the whole string. The mode is
      // fixed at 0644 and the size is the local file's length.
      String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1);
      out.write(("C0644 " + localFile.length() + " " + fileName + "\n")
          .getBytes(StandardCharsets.UTF_8));
      out.flush();
      checkAck(in);

      InputStream fis = new FileInputStream(localFile);
      try {
        // Exactly the length announced in the header is copied; a file that yields fewer bytes
        // ends in copy's "Connection closed during transfer".
        copy(fis, out, localFile.length());
      } finally {
        fis.close();
      }
      // The 0 byte closes the content, and the server's reply to it is the final acknowledgement.
      out.write(0);
      out.flush();
      checkAck(in);
      channel.disconnect();
    } catch (Exception e) {
      LOG.error("Error sending file over SCP", e);
      throw createException(service, e, "error.file_transfer", e.getMessage());
    } finally {
      session.disconnect();
    }
  }

  /**
   * receiveFileOverSCP Copies remoteFilePath from the server to the local file, creating its
   * folder where it is missing.
   */
  public static void receiveFileOverSCP(String host, Long port, String username, String password,
      String remoteFilePath, String localFilePath, Class<?> service) throws SmartServiceException {
    Session session = connect(host, port, username, password, service);
    try {
      ChannelExec channel = (ChannelExec) session.openChannel("exec");
      // In source mode the server waits for a 0 byte before sending its header, hence the write(0)
      // right after connect.
      channel.setCommand("scp -f " + remoteFilePath);
      OutputStream out = channel.getOutputStream();
      InputStream in = channel.getInputStream();
      channel.connect();
      out.write(0);
      out.flush();

      // The server answers with "C<mode> <size> <name>", or with an error code and its message
      int code = in.read();
      String line = readLine(in);
      if (code != 'C') {
        throw new IOException(line);
      }
      long size = Long.parseLong(line.split(" ")[1]);
      // This 0 byte tells the server to start sending the content.
      out.write(0);
      out.flush();

      File localFile = new File(localFilePath);
      // getAbsoluteFile gives a bare file name a parent folder; mkdirs does nothing when the
      // folder exists.
      localFile.getAbsoluteFile().getParentFile().mkdirs();
      OutputStream fos = new FileOutputStream(localFile);
      try {
        // Exactly size bytes are read, so the status byte that follows the content stays in the
        // stream for checkAck.
        copy(in, fos, size);
      } finally {
        fos.close();
      }
      checkAck(in);
      out.write(0);
      out.flush();
      channel.disconnect();
    } catch (Exception e) {
      LOG.error("Error receiving file over SCP", e);
      throw createException(service, e, "error.file_transfer", e.getMessage());
    } finally {
      session.disconnect();
    }
  }

  public static SmartServiceException createException(Class<?> service, Throwable e, String message,
      Object... arguments) {
    return new SmartServiceException.Builder(service, e).userMessage(message, arguments).build();
  }

  private static Session connect(String host, Long port, String username, String password,
      Class<?> service) throws SmartServiceException {
    Session session = null;
    try {
      // A null port throws here and, like every other failure in this block, is reported as
      // error.scp_conn.
      session = new JSch().getSession(username, host, port.intValue());
      session.setPassword(password);
      session.setConfig("StrictHostKeyChecking", "no");
      session.setConfig("cipher.s2c",
          "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
      session.setConfig("cipher.c2s",
          "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
      session.connect();
      return session;
    } catch (Exception e) {
      LOG.error("Error connecting to SCP server", e);
      // session is still null when getSession itself threw.
      if (session != null) {
        session.disconnect();
      }
      throw createException(service, e, "error.scp_conn", e.getMessage());
    }
  }

  // Each step is acknowledged with a 0 byte; 1 (warning) or 2 (error) comes with a message line
  private static void checkAck(InputStream in) throws IOException {
    // -1 means the stream ended; 1 or 2 is followed by a message line, which becomes the exception
    // text.
    int code = in.read();
    if (code != 0) {
      throw new IOException(code == -1 ? "Connection closed by the server" : readLine(in));
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // Stops at a newline, which is dropped, or at end of stream; the bytes are decoded as UTF-8.
    while ((b = in.read()) != -1 && b != '\n') {
      line.write(b);
    }
    return new String(line.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void copy(InputStream in, OutputStream out, long size) throws IOException {
    byte[] buffer = new byte[4096 * 8];
    long left = size;
    while (left > 0) {
      // Each read asks for no more than is left, so nothing past the content is consumed; the int
      // cast cannot overflow because min never exceeds the buffer length. For size 40000 the reads
      // ask for 32768, then 7232.
      int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
      if (read < 0) {
        throw new IOException("Connection closed during transfer");
      }
      out.write(buffer, 0, read);
      left -= read;
    }
    out.flush();
  }
}

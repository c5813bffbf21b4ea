package com.talsatra.ps.plugins.sftpsmartservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The FTP services through the runner, against Apache FtpServer on loopback. */
class FtpServicesTest extends ServiceTestBase {

  FtpServer ftp;
  FtpServerFactory factory = new FtpServerFactory();
  /**
   * Holds the whole input "Port=<n>", not the number alone.
   */
  String port;

  @BeforeEach
  void start() throws Exception {
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system choose a free port; the real number is read from bound only after
    // ftp.start().
    listener.setPort(0);
    Listener bound = listener.createListener();
    factory.addListener("default", bound);
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    // createFile fails if the file exists, which is fine because the temp folder is new for each
    // test.
    users.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
    factory.setUserManager(users.createUserManager());
    // user saves through factory.getUserManager(), so it must run after setUserManager.
    user(USER, PASSWORD);
    // SKIP ends the command after the 550 reply is written, so only that download fails; DEFAULT
    // lets every other command through unchanged.
    factory.getFtplets().put("refuse", new DefaultFtplet() {
      @Override
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (request.getCommand().equals("RETR") && request.getArgument().endsWith("refused.txt")) {
          session.write(new DefaultFtpReply(550, "Refused."));
          return FtpletResult.SKIP;
        }
        return FtpletResult.DEFAULT;
      }
    });
    ftp = factory.createServer();
    ftp.start();
    port = "Port=" + bound.getPort();
    remote("in/data.csv", "a,b");
    remote("box/a.txt", "alpha");
    remote("box/b.txt", "be\r\nta");
    // box gets a subfolder beside its two files, and tree holds only a subfolder, which the
    // listing tests rely on.
    Files.createDirectories(remote.resolve("box/sub"));
    Files.createDirectories(remote.resolve("tree/sub"));
  }

  @AfterEach
  void stop() {
    ftp.stop();
  }

  /** Adds a user who may write in the server's root folder. */
  void user(String name, String password) throws FtpException {
    BaseUser user = new BaseUser();
    user.setName(name);
    user.setPassword(password);
    user.setHomeDirectory(remote.toString());
    // WritePermission is the only authority the user gets.
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    factory.getUserManager().save(user);
  }

  /**
   * Exit 0 is expected even for FAILED or FILE_NOT_FOUND, because these services report failure
   * through their Status output.
   */
  void assertStatus(String status) {
    assertEquals(0, exit, output);
    assertEquals(status, out("Status"));
  }

  @Test
  void sendFileOverFTPIntoAFolderAndTheLoginFolder() throws Exception {
    String doc = local("report.txt", "figures");
    run("SendFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "RemoteDirPath=/box", "Document=" + doc);
    assertStatus("SUCCESS");
    assertEquals("figures", read(remote.resolve("box/report.txt")));
    // Without RemoteDirPath the file lands in the login folder, which is the user's home, the
    // remote root.
    run("SendFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port, "Document=" + doc);
    assertStatus("SUCCESS");
    assertEquals("figures", read(remote.resolve("report.txt")));
  }

  @Test
  void sendFileOverFTPWithAPasswordOfUrlCharacters() throws Exception {
    // The password holds @, #, / and :, all characters with meaning in a URL; credentials then
    // point the sys key at this user.
    user("bob", "p@ss#w/rd:1");
    credentials("sys.username=bob", "sys.password=p@ss#w/rd:1");
    run("SendFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "Document=" + local("report.txt", "figures"));
    assertStatus("SUCCESS");
    assertEquals("figures", read(remote.resolve("report.txt")));
  }

  @Test
  void receiveFileOverFTPInActiveAndPassiveMode() throws Exception {
    // Runs the same download once in active and once in passive mode against the same server.
    for (String active : new String[] {"true", "false"}) {
      run("ReceiveFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
          "RemoteFileUrl=/in/data.csv", "FolderToSave=7", "EnterLocalActiveMode=" + active);
      assertStatus("SUCCESS");
      assertEquals("a,b", document("doc"));
    }
  }

  @Test
  void receiveFileOverFTPOfAMissingFileLeavesNoDocument() {
    run("ReceiveFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "RemoteFileUrl=/in/none.csv", "FolderToSave=7");
    assertStatus("FILE_NOT_FOUND");
    assertEquals("null", out("doc"));
    // No 1.properties in the store's metadata shows that nothing was stored.
    assertFalse(Files.exists(dir.resolve("store/meta/1.properties")));
  }

  @Test
  void retrieveFilesInFolderOverFTP() throws Exception {
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/box", "DestinationDirectory=7");
    assertEquals("SUCCESS", out("status"), output);
    Set<String> contents = new TreeSet<>();
    // Each "files.file=" line names a stored document; the contents are compared as a set because
    // their order is not fixed, and "be\r\nta" shows that CR LF comes through unchanged.
    for (String line : output.split("\n")) {
      if (line.startsWith("files.file=")) {
        contents.add(read(Path.of(line.substring("files.file=".length()))));
      }
    }
    assertEquals(new TreeSet<>(Arrays.asList("alpha", "be\r\nta")), contents);
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/nothing", "DestinationDirectory=7");
    // /nothing does not exist on the server.
    assertEquals("EMPTY FOLDER OR FOLDER NOT FOUND", out("status"));
    assertEquals("null", out("files"));
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/tree", "DestinationDirectory=7");
    // /tree holds only a folder, so the service finds no files to fetch.
    assertEquals("NO FILES FOUND", out("status"));
  }

  @Test
  void retrieveFilesInFolderOverFTPReportsAFileThatIsRefused() throws Exception {
    remote("box/refused.txt", "gamma");
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/box", "DestinationDirectory=7");
    assertEquals("FAILED", out("status"), output);
    // The message names the file without its extension, and no printed line names refused.txt.
    assertTrue(out("Error").contains("Error storing file refused : 550 Refused."), output);
    assertFalse(output.contains("refused.txt"), output);
  }

  @Test
  void aWrongPasswordOrNoServerFails() throws Exception {
    credentials("sys.username=" + USER, "sys.password=wrong");
    run("ReceiveFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "RemoteFileUrl=/in/data.csv", "FolderToSave=7");
    assertStatus("FAILED");
    // ReceiveFileOverFTP prints the server's 530 reply as it is, while
    // RetrieveFilesInFolderOverFTP wraps its error in brackets.
    assertTrue(out("Error").startsWith("530 "), output);
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/box", "DestinationDirectory=7");
    assertEquals("FAILED", out("status"), output);
    assertTrue(out("Error").startsWith("[530 "), output);
    // With the server stopped and the right credentials restored, the failure can only come from
    // the connection itself.
    ftp.stop();
    credentials("sys.username=" + USER, "sys.password=" + PASSWORD);
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/box", "DestinationDirectory=7");
    assertEquals("FAILED", out("status"), output);
    assertTrue(out("Error").startsWith("[Error retrieving files : "), output);
  }

  @Test
  void aCredentialsEntryWithoutPasswordFails() throws Exception {
    credentials("sys.username=" + USER);
    // The same message comes from all three services; only the folder service wraps it in
    // brackets.
    String message = "Required field password does not exist in SCS (sys)";
    run("SendFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "Document=" + local("report.txt", "figures"));
    assertStatus("FAILED");
    assertEquals(message, out("Error"));
    run("ReceiveFileOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "RemoteFileUrl=/in/data.csv", "FolderToSave=7");
    assertStatus("FAILED");
    assertEquals(message, out("Error"));
    run("RetrieveFilesInFolderOverFTP", "scsExternalSystemKey=sys", "ServerHost=127.0.0.1", port,
        "PathToFolder=/box", "DestinationDirectory=7");
    assertEquals("[" + message + "]", out("Error"));
  }
}

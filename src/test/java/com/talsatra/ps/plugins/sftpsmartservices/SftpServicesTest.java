/*
 * Runs each SFTP service, its Basic and V1 variants and the "old." ones against an SshTestServer
 * rooted at the shared remote folder, set up before each test with in/data.csv, box/a.txt and the
 * folder box/sub and closed after it. scs builds inputs that take credentials from a key, basic
 * passes username and password directly. Beyond file contents, tests check that sent documents are
 * no longer held open and that failed runs leave the store unchanged and end their SSH sessions.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each SFTP service through the runner, against an in-process SSH server. */
class SftpServicesTest extends ServiceTestBase {

  SshTestServer ssh;

  @BeforeEach
  void start() throws Exception {
    ssh = new SshTestServer(remote);
    remote("in/data.csv", "a,b\n1,2\n");
    Files.createDirectories(remote.resolve("box/sub"));
    remote("box/a.txt", "a");
  }

  @AfterEach
  void stop() throws Exception {
    ssh.close();
  }

  String[] scs(String... inputs) {
    return join(new String[] {"scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port()}, inputs);
  }

  String[] basic(String... inputs) {
    return join(new String[] {"serverHostName=127.0.0.1", ssh.port(), "sftpUsername=" + USER,
        "sftpPassword=" + PASSWORD}, inputs);
  }

  /**
   * Matches the box folder from start: one subfolder and one file.
   */
  void assertListing() {
    assertEquals(0, exit, output);
    assertEquals("[sub]", out("directories"));
    assertEquals("[a.txt]", out("files"));
  }

  /** Fails unless the server has seen every session of the services end. */
  void assertSessionsClosed() throws InterruptedException {
    // Waits up to 50 × 100 ms, about 5 seconds, because the server can see a session end after the
    // service has returned.
    for (int wait = 0; wait < 50 && !ssh.sshd.getActiveSessions().isEmpty(); wait++) {
      Thread.sleep(100);
    }
    assertEquals(0, ssh.sshd.getActiveSessions().size(), output);
  }

  /** Fails if this process still holds the stored document open. */
  void assertDocumentClosed() throws Exception {
    // toRealPath resolves links so it compares equal to the targets that each /proc/self/fd entry
    // links to; store id 1 is the source document handed in.
    Path file = dir.resolve("store/files/1/report.txt").toRealPath();
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      for (Path fd : (Iterable<Path>) fds::iterator) {
        try {
          assertNotEquals(file, Files.readSymbolicLink(fd));
        } catch (IOException closedMeanwhile) {
          // the listing's own descriptor
        }
      }
    }
  }

  /**
   * The parameter names the document output; this.output is the printed text used as the failure
   * message.
   */
  void assertReceived(String output) throws Exception {
    assertEquals(0, exit, this.output);
    assertEquals("a,b\n1,2\n", document(output));
  }

  @Test
  void sendFileOverSFTP() throws Exception {
    run("SendFileOverSFTP", scs("remoteFilePath=/report.txt",
        "sourceDocument=" + local("report.txt", "quarterly figures")));
    assertEquals(0, exit, output);
    assertEquals("quarterly figures", read(remote.resolve("report.txt")));
    assertDocumentClosed();
  }

  @Test
  void receiveFileOverSFTPIntoANewDocument() throws Exception {
    run("ReceiveFileOverSFTP", scs("remoteFilePath=/in/data.csv", "destinationFolder=7"));
    assertReceived("newDocument");
    // The stored document keeps the remote file's name, and without deleteAfterReceive the remote
    // file stays.
    assertEquals("data.csv", Path.of(out("newDocument.file")).getFileName().toString());
    assertEquals("a,b\n1,2\n", read(remote.resolve("in/data.csv")));
  }

  @Test
  void receiveFileOverSFTPAsANewVersionAndDeleteTheRemoteFile() throws Exception {
    String old = local("old.csv", "old");
    run("ReceiveFileOverSFTP", scs("remoteFilePath=/in/data.csv", "destinationDocument=" + old,
        "deleteAfterReceive=true"));
    assertReceived("newDocument");
    assertEquals("old", read(dir.resolve("store/files/1/old.csv")));
    assertFalse(Files.exists(remote.resolve("in/data.csv")));
  }

  @Test
  void getRemoteDirectoryContentsOverSFTP() {
    run("GetRemoteDirectoryContentsOverSFTP", scs("sftpServerRemoteDirectory=/box"));
    assertListing();
  }

  @Test
  void removeFileOverSFTP() {
    run("RemoveFileOverSFTP", scs("remoteFilePath=/box/a.txt"));
    assertEquals(0, exit, output);
    assertFalse(Files.exists(remote.resolve("box/a.txt")));
  }

  @Test
  void renameFileOverSFTP() throws Exception {
    run("RenameFileOverSFTP", scs("oldRemoteFilePath=/box/a.txt", "newRemoteFilePath=/box/b.txt"));
    assertEquals(0, exit, output);
    assertEquals("a", read(remote.resolve("box/b.txt")));
  }

  @Test
  void sendFileOverSFTPBasic() throws Exception {
    run("SendFileOverSFTPBasic", basic("sftpServerFilePath=/box",
        "documentToCopy=" + local("report.txt", "figures")));
    assertEquals(0, exit, output);
    assertEquals("figures", read(remote.resolve("box/report.txt")));
    assertDocumentClosed();
  }

  @Test
  void receiveFileOverSFTPBasic() throws Exception {
    run("ReceiveFileOverSFTPBasic", basic("sftpServerFilePath=/in/data.csv", "destinationFolder=7"));
    assertReceived("doc");
  }

  @Test
  void receiveAFileWithNoExtensionOverSFTPBasicAndV1() throws Exception {
    // A file without an extension must still be received by both variants.
    remote("in/README", "notes");
    for (String service : new String[] {"ReceiveFileOverSFTPBasic", "ReceiveFileOverSFTPV1"}) {
      run(service, basic("sftpServerFilePath=/in/README", "destinationFolder=7"));
      assertEquals(0, exit, output);
      assertEquals("notes", document("doc"));
    }
  }

  @Test
  void getRemoteDirectoryContentsOverSFTPBasic() {
    run("GetRemoteDirectoryContentsOverSFTPBasic", basic("sftpServerRemoteDirectory=/box"));
    assertListing();
  }

  @Test
  void sendFileOverSFTPV1() throws Exception {
    // V1 takes the folder and the file name apart, so the file lands under the name given.
    run("SendFileOverSFTPV1", basic("sftpServerFilePath=/box/", "sftpServerFileName=renamed.txt",
        "documentToCopy=" + local("report.txt", "figures")));
    assertEquals(0, exit, output);
    assertEquals("figures", read(remote.resolve("box/renamed.txt")));
  }

  @Test
  void receiveFileOverSFTPV1() throws Exception {
    // V1 is given a path with backslashes and must still find /in/data.csv.
    run("ReceiveFileOverSFTPV1", basic("sftpServerFilePath=\\in\\data.csv", "destinationFolder=7"));
    assertReceived("doc");
  }

  @Test
  void getRemoteDirectoryContentsOverSFTPV1() {
    run("GetRemoteDirectoryContentsOverSFTPV1", basic("sftpServerRemoteDirectory=/box"));
    assertListing();
  }

  @Test
  void oldSendFileOverSFTP() throws Exception {
    // The "old." services take the same inputs as the current ones.
    run("old.SendFileOverSFTP", scs("remoteFilePath=/box/report.txt",
        "sourceDocument=" + local("report.txt", "figures")));
    assertEquals(0, exit, output);
    assertEquals("figures", read(remote.resolve("box/report.txt")));
    assertDocumentClosed();
  }

  @Test
  void oldReceiveFileOverSFTP() throws Exception {
    run("old.ReceiveFileOverSFTP", scs("remoteFilePath=/in/data.csv", "destinationFolder=7"));
    assertReceived("newDocument");
  }

  @Test
  void oldGetRemoteDirectoryContentsOverSFTP() {
    run("old.GetRemoteDirectoryContentsOverSFTP", scs("sftpServerRemoteDirectory=/box"));
    assertListing();
  }

  @Test
  void oldRemoveFileOverSFTP() {
    run("old.RemoveFileOverSFTP", scs("remoteFilePath=/box/a.txt"));
    assertEquals(0, exit, output);
    assertFalse(Files.exists(remote.resolve("box/a.txt")));
  }

  @Test
  void oldRenameFileOverSFTP() throws Exception {
    run("old.RenameFileOverSFTP", scs("oldRemoteFilePath=/box/a.txt", "newRemoteFilePath=/box/b.txt"));
    assertEquals(0, exit, output);
    assertEquals("a", read(remote.resolve("box/b.txt")));
  }

  @Test
  void aFailedReceiveLeavesTheStoreAsItWasAndEveryFailureEndsItsSession() throws Exception {
    String old = local("old.csv", "old");
    for (String service : new String[] {"ReceiveFileOverSFTP", "old.ReceiveFileOverSFTP"}) {
      // With a folder target the store stays empty; with a document target only the document's own
      // entry remains, its content unchanged.
      run(service, scs("remoteFilePath=/in/none.csv", "destinationFolder=7"));
      assertEquals(1, exit, output);
      assertEquals("[]", stored());
      run(service, scs("remoteFilePath=/in/none.csv", "destinationDocument=" + old));
      assertEquals(1, exit, output);
      assertEquals("[2.properties]", stored());
      assertEquals("old", read(dir.resolve("store/files/2/old.csv")));
      assertSessionsClosed();
      // Reverse order deletes children before their folders, so each service in the loop starts on
      // an empty store and the ids repeat.
      try (Stream<Path> store = Files.walk(dir.resolve("store"))) {
        store.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
      }
    }
    // Remove, rename and send are each made to fail, and each must still end its session.
    for (String prefix : new String[] {"", "old."}) {
      run(prefix + "RemoveFileOverSFTP", scs("remoteFilePath=/box/none.txt"));
      assertEquals(1, exit, output);
      assertSessionsClosed();
      run(prefix + "RenameFileOverSFTP", scs("oldRemoteFilePath=/box/none.txt", "newRemoteFilePath=/box/b.txt"));
      assertEquals(1, exit, output);
      assertSessionsClosed();
      run(prefix + "SendFileOverSFTP", scs("remoteFilePath=/nowhere/report.txt", "sourceDocument=" + old));
      assertEquals(1, exit, output);
      assertSessionsClosed();
    }
  }
}

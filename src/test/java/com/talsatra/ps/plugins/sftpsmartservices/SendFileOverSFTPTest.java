package com.talsatra.ps.plugins.sftpsmartservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SendFileOverSFTPTest extends ServiceTestBase {

  @Test
  void sendsADocumentToTheRemotePath() throws Exception {
    try (SshTestServer ssh = new SshTestServer(remote)) {
      run("SendFileOverSFTP", "scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
          "remoteFilePath=/report.txt", "sourceDocument=" + local("report.txt", "quarterly figures"));
      assertEquals(0, exit, output);
      assertEquals("quarterly figures", read(remote.resolve("report.txt")));
    }
  }
}

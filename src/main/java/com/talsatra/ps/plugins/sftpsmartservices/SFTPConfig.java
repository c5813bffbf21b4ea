package com.talsatra.ps.plugins.sftpsmartservices;

import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * SFTPConfig This object holds the common SFTP connection configuration. It also contains the
 * connect/disconnect logic.
 */
public class SFTPConfig {

  private static final String KEY_USERNAME = "username";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_PASSPHRASE = "passphrase";

  // Config options
  private String serverHostname;
  private Long serverPort;
  private String username;
  private String password;
  private String passphrase;
  private String scsExternalSystemKey;
  private boolean usePerUserCredentials = false;
  private Long privateKeyDocId;
  private Long knownHostsDocId;

  private Session session;
  private ChannelSftp sftpChannel;

  public String getServerHostname() {
    return serverHostname;
  }

  public Long getServerPort() {
    return serverPort;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getScsExternalSystemKey() {
    return scsExternalSystemKey;
  }

  public boolean getUsePerUserCredentials() {
    return usePerUserCredentials;
  }

  public Long getPrivateKeyFileId() {
    return privateKeyDocId;
  }

  public Long getKnownHostsFileId() {
    return knownHostsDocId;
  }

  public ChannelSftp getSftpChannel() {
    return sftpChannel;
  }

  public void setServerHostname(String serverHostname) {
    this.serverHostname = serverHostname;
  }

  public void setServerPort(Long serverPort) {
    this.serverPort = serverPort;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public void setScsExternalSystemKey(String scsExternalSystemKey) {
    this.scsExternalSystemKey = scsExternalSystemKey;
  }

  /**
   * A null argument throws NullPointerException when it is unboxed into the boolean field.
   */
  public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
    this.usePerUserCredentials = usePerUserCredentials;
  }

  public void setPrivateKeyFileId(Long privateKeyDocId) {
    this.privateKeyDocId = privateKeyDocId;
  }

  public void setKnownHostsFileId(Long knownHostsDocId) {
    this.knownHostsDocId = knownHostsDocId;
  }

  /**
   * connect Do the operations require to connect to the SFTP server.
   *
   * @param contentService to resolve private key and known hosts file
   * @param scs to read credentials from the secure credentials store
   * @throws Exception
   */
  public void connect(ContentService contentService, SecureCredentialsStore scs)
      throws Exception {

    JSch jsch = new JSch();

    // Set sever username and password from the SCS if needed
    if (StringUtils.isNotEmpty(scsExternalSystemKey)) {
      try {
        Map<String, String> valuesMap =
            this.usePerUserCredentials ? scs.getUserSecuredValues(this.scsExternalSystemKey)
                : scs.getSystemSecuredValues(this.scsExternalSystemKey);

        // Only the username is required. A missing password or passphrase becomes null, which the
        // checks below treat as not given.
        if (!valuesMap.containsKey(KEY_USERNAME)) {
          throw new Exception(String.format("Required field %s does not exist in SCS (%s)",
              KEY_USERNAME, this.scsExternalSystemKey));
        }

        this.setUsername(valuesMap.get(KEY_USERNAME));
        this.setPassword(valuesMap.get(KEY_PASSWORD));
        this.setPassphrase(valuesMap.get(KEY_PASSPHRASE));

      } catch (Exception e) {
        // Every failure, including a missing field, is rethrown with its message only; the
        // original exception is not attached as the cause.
        throw new Exception(
            String.format("Unable to retrieve credentials from SCS: %s", e.getMessage()));
      }
    }

    // Setup known hosts if needed for verifying server identity
    if (this.knownHostsDocId != null && this.knownHostsDocId > 0) {
      jsch.setKnownHosts(contentService.getInternalFilename(
          contentService.getVersionId(this.knownHostsDocId, ContentConstants.VERSION_CURRENT)));
    }

    // Session object for connection
    if (StringUtils.isEmpty(this.username)) {
      this.session = jsch.getSession(this.serverHostname);
    } else {
      this.session = jsch.getSession(this.username, this.serverHostname);
    }

    // If a password was provided, use it.
    if (StringUtils.isNotEmpty(this.password)) {
      this.session.setPassword(this.password);
    }

    // If a private key was provided, use it.
    if (this.privateKeyDocId != null && this.privateKeyDocId > 0) {
      String privateKeyFile = contentService.getInternalFilename(
          contentService.getVersionId(this.privateKeyDocId, ContentConstants.VERSION_CURRENT));

      // The passphrase is used only when a private key document is given.
      if (StringUtils.isEmpty(this.passphrase)) {
        jsch.addIdentity(privateKeyFile);
      } else {
        jsch.addIdentity(privateKeyFile, this.passphrase);
      }
    }

    // Host settings
    this.session.setPort(this.serverPort.intValue());

    // Set the allowed cipher algorithms
    this.session.setConfig("cipher.s2c",
        "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");
    this.session.setConfig("cipher.c2s",
        "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc,aes256-ctr");

    if (this.knownHostsDocId == null || this.knownHostsDocId <= 0) {
      // Without a known hosts file, host key checking is disabled
      this.session.setConfig("StrictHostKeyChecking", "no");
    }

    // Make connection
    this.session.connect();
    // Start SFTP channel
    this.sftpChannel = (ChannelSftp) this.session.openChannel("sftp");
    // The channel can only be opened on a connected session, so the order of these calls must stay
    // as it is.
    this.sftpChannel.connect();
  }

  /**
   * disconnect Disconnect from the SFTP server and the current session to the SFTP session.
   *
   */
  public void disconnect() {
    // Either field may be null if connect failed part way. Each is closed only when set, the
    // channel before the session.
    if (null != this.sftpChannel) {
      this.sftpChannel.disconnect();
    }
    if (null != this.session) {
      this.session.disconnect();
    }
  }
}

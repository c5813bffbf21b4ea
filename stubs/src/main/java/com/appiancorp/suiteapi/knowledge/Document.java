// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.knowledge;

/** A document of the store: folder, name, extension, description, state, and its file. */
public class Document {

  private Long id;
  private final Long folder;
  private final String name;
  private final String extension;
  private String description;
  private Integer state;
  private Integer fileSystemId;
  private String internalFilename;
  private long size;

  public Document(Long folder, String name, String extension) {
    this.folder = folder;
    this.name = name;
    this.extension = extension;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getFolder() {
    return folder;
  }

  public String getName() {
    return name;
  }

  public String getExtension() {
    return extension;
  }

  public String getDisplayName() {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  public String getExternalFilename() {
    return getDisplayName();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getState() {
    return state;
  }

  public void setState(Integer state) {
    this.state = state;
  }

  public Integer getFileSystemId() {
    return fileSystemId;
  }

  public void setFileSystemId(Integer fileSystemId) {
    this.fileSystemId = fileSystemId;
  }

  public String getInternalFilename() {
    return internalFilename;
  }

  public void setInternalFilename(String internalFilename) {
    this.internalFilename = internalFilename;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getSizeInKB() {
    return size / 1024;
  }
}

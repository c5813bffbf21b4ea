// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.framework;

import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;

/** A process node: the engine sets its inputs, calls validate, then run, then reads its outputs. */
public abstract class TalsatraSmartService {

  public abstract void run() throws SmartServiceException;

  public void validate(MessageContainer messages) {
  }
}

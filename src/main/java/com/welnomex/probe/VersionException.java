package com.welnomex.probe;

/**
 * The probe's version file could not be read.
 */
public class VersionException extends Exception {

  public VersionException(String message, Throwable cause) {
    super(message, cause);
  }
}

package com.welnomex.probe;

/**
 * The bridge to the transaction tracking product; its implementation comes
 * with that product and is loaded by reflection only when it is present.
 */
public interface ITCAMfTT {

  /**
   * Ties the given token to the tracking product's correlator.
   */
  public void bindTokenToCorrelator(byte[] token);
}

/*
 * A plain serializable holder of four text fields, filled one by one after the empty constructor
 * or all at once through the second.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * One sub-contract of a contract, as listed in the contract's "analyticContracts".
 */
public class AnalyticContract implements Serializable {

  /**
   * Kept fixed so that objects serialized earlier still read back after compatible changes.
   */
  private static final long serialVersionUID = 1L;

  public String vodafoneContractKey;
  public String serviceProfileCode;
  public String serviceProvider;
  public String description;

  public AnalyticContract()
  {
  }

  public AnalyticContract(String vodafoneContractKey, String serviceProfileCode, String serviceProvider, String description)
  {
    this.vodafoneContractKey = vodafoneContractKey;
    this.serviceProfileCode = serviceProfileCode;
    this.serviceProvider = serviceProvider;
    this.description = description;
  }
}

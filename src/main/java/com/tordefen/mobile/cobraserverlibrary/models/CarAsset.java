package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The vehicle of a contract (the contract's "asset").
 */
public class CarAsset implements Serializable {

  private static final long serialVersionUID = 1L;

  public String plateNumber;
  public String maker;
  public String model;
  public String modelId;
  public String color;

}

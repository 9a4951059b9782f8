package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The contract's "packageList" member. The app reads none of its fields, so none are mapped.
 */
public class PackageList implements Serializable {

  private static final long serialVersionUID = 1L;

}

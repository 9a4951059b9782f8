package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The contract's "assistance" member. The app reads none of its fields, so none are mapped.
 */
public class Assistance implements Serializable {

  private static final long serialVersionUID = 1L;

}

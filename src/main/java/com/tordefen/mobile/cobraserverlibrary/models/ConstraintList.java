package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The contract's "constraintList" member. The app reads none of its fields, so none are mapped.
 */
public class ConstraintList implements Serializable {

  private static final long serialVersionUID = 1L;

}

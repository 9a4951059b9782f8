package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The contract's "privilegeList": privilege names such as MOB_LOCK (see
 * CobraServerLibrary.APP_PRIVILEGE), matched without regard to case.
 */
public class PrivilegeList implements Serializable {

  private static final long serialVersionUID = 1L;

  public ArrayList<String> privileges = new ArrayList<String>();

}

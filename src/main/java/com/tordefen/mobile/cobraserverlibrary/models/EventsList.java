package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of device/{id}/events/{n}: the device's last events.
 */
public class EventsList implements Serializable {

  private static final long serialVersionUID = 1L;

  public ArrayList<Event> events = new ArrayList<Event>();

}

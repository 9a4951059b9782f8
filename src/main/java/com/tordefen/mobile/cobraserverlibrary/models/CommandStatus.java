/*
 * Serializable record of one command's status, stamped with its creation time; the success and
 * pending checks read only highStatus.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

public class CommandStatus implements Serializable{

  private static final long serialVersionUID = 1L;
  
  public Date statusDate = new Date();
  public int SMSCountAvailable = -1;
  
  public String commandId;
  public String status;
  public String highStatus;
  public String ack;
  public String translationCode;
  
  public CommandStatus()
  {
    
  }
  
  public CommandStatus(String commandId, String status, String highStatus)
  {
    this.commandId = commandId;
    this.status = status;
    this.highStatus = highStatus;
  }
  
  /**
   * Both SUCCESS and PENDING_WAKEUP count as success, so a command waiting on a wakeup is not
   * reported as pending; a null highStatus gives false here and in isPending.
   */
  public boolean isSuccess()
  {
    return "SUCCESS".equals(highStatus) ||
           "PENDING_WAKEUP".equals(highStatus);
  }
  
  public boolean isPending()
  {
    return "PENDING".equals(highStatus);
  }

}

/*
 * Wraps one speed-alert Configuration, whose C_ALERT_SPEED property holds the speed limit,
 * together with an activation flag and a marker for whether that flag differs from the stored
 * configuration. setSpeedLimit and setActive edit the wrapped configuration. saveData then pushes
 * it to the server as an insert or an update, sends the speed-limit command to the vehicle when
 * needed, and reports progress and outcome through EventBus events defined in SpeedAlertActivity.
 * delete removes the configuration by id, and the class is Serializable so an alert can be passed
 * between screens in an Intent.
 */
package com.tordefen.mobile.speedalertmodule;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SpeedAlert implements Serializable {

    /**
     * Requested activation; it can differ from config.isActivated until setActive copies it
     * across.
     */
    private boolean active;
    /**
     * True when the last setActive changed the configuration's stored activation. saveData uses it
     * to decide whether the vehicle must be told, and clears it after a failure or when nothing is
     * sent.
     */
    private boolean statusChanged = false;
    /**
     * Null for a freshly created alert until setSpeedLimit builds one; the getters then return 0
     * and saveData returns false.
     */
    private Configuration config;

    public SpeedAlert(boolean isActive, Configuration config) {
        this.config = config;
        this.active = isActive;
    }

    /**
     * An id of 0 or less marks a configuration the server has not stored yet, which sends saveData
     * down the insert path.
     */
    public int getId() {
        if(config == null) {
            return 0;
        }
        return config.id;
    }

    public void setId(int id) {
        if(config != null) {
            config.id = id;
        }
    }

    /**
     * Reads the C_ALERT_SPEED property as a double; returns 0 when there is no configuration or
     * the property value is null.
     */
    public double getSpeedLimit() {
        if(config == null) {
            return 0;
        }
        Property p = config.propertyList.getProperty("C_ALERT_SPEED");
        if(p.getValue() != null) {
            return p.getDoubleValue();
        }

        return 0;
    }

    /**
     * The property list is replaced, not merged, so any other properties of an existing
     * configuration are dropped.
     */
    public void setSpeedLimit(double speed) {
        // label is the speed scaled by 1.61 and rounded to a multiple of 5
        PropertyList pl = new PropertyList();
        pl.addProperty(new Property("C_ALERT_SPEED", ""+String.valueOf(speed)));
        // Example: speed 50 gives 50 * 1.61 = 80.5, divided by 5 is 16.1, rounded to 16, times 5
        // is 80, so the label is "80".
        int speed_km = (int)((Math.round(speed * 1.61 / 5)) * 5);
        String label = String.valueOf(speed_km);
        if(config != null) {
            config.label = label;
            config.propertyList = pl;
        } else {
            // A new configuration starts with id 0 and not activated, so the next saveData inserts
            // it.
            config= new Configuration(0, label, false, false, pl);
        }
    }


    /**
     * active is always updated, but statusChanged is set only when a configuration exists, by
     * comparing with its stored flag before overwriting it. Example: a stored inactive config set
     * active gives statusChanged true, and setting it inactive again gives false.
     */
    public void setActive(boolean isActive) {
        active = isActive;
        if(config == null) {
            return;
        }
        if(config.isActivated != isActive) {
            statusChanged = true;
        } else {
            statusChanged = false;
        }
        config.isActivated = isActive;
    }

    /**
     * Saves the configuration and, when needed, sends the speed limit command to the car.
     * @return true on success, false on error or if a configuration with the same speed already exists
     */
    public boolean saveData(CobraAppLib appLib) {
        if( config == null ) {
            return false;
        }
        try {
            User u = appLib.getServerLib().getUser();
            if(u == null) {
                return false; //do the same as errors
            }
            Contract c = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            // Read up front so each configuration already on the server can be compared with it.
            double newSpeed = config.propertyList.getProperty("C_ALERT_SPEED").getDoubleValue();

            List<Configuration> configs = appLib.getServerLib().loadConfigurations(c.deviceId);
            if (configs != null) {
                for (Configuration conf : configs) {
                    Property p = conf.propertyList.getProperty("C_ALERT_SPEED");
                    if(p == null || p.getValue() == null || p.getValue().length() == 0) {
                        continue;
                    }
                    double oldSpeed = p.getDoubleValue();
                    // Speeds within 1 of each other count as the same. A match is allowed only
                    // when it is this configuration itself; otherwise the -3000 exception goes to
                    // the outer catch, which posts a failed completed event and returns false.
                    if (Math.abs(newSpeed - oldSpeed) < 1) {
                        if (getId() > 0 && getId() == conf.id) {
                            //ok, this is an update internal to the current config
                            continue;
                        }
                        //bad, config exists!
                        throw new CobraNetworkException(-3000, appLib.getServerLib().ctx.getString(R.string.speed_exists), null);
                    }
                }
            }

            // After an insert the new id is found by matching the speed, which the check above
            // keeps unique among the configurations.
            if (getId() <= 0) {     // INSERT
                List<Configuration> updatedCfgs = appLib.getServerLib().addConfiguration(c.deviceId, this.config);
                c.configurations = updatedCfgs;
                // Takes the id of the first returned configuration whose speed matches within 1,
                // so the command below can name this configuration.
                for (Configuration conf : updatedCfgs) {
                    Property p = conf.propertyList.getProperty("C_ALERT_SPEED");
                    if (p != null && p.getValue() != null && p.getValue().length() > 0
                            && Math.abs(p.getDoubleValue() - newSpeed) < 1) {
                        this.config.id = conf.id; //set the id internally so that can be used correctly when sending the command
                        break;
                    }
                }
            } else {    // UPDATE
                this.config.updateDate = new Date();
                List<Configuration> updatedCfgs = appLib.getServerLib().updateConfiguration(c.deviceId, this.config);
                c.configurations = updatedCfgs;
            }

            //if active or the status changed, we have to send the command (setSpeedLimit) to the car
            if (!active && (statusChanged == false)) {
                statusChanged = false;  //reset
                SpeedAlertActivity.SpeedAlertCompletedEvent event = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null);
                EventBus.getDefault().post(event);
                return true;
            }

            //send the update
            SpeedAlertActivity.SpeedAlertUpdatingEvent updatingEvent = new SpeedAlertActivity.SpeedAlertUpdatingEvent(this, null);
            // Posted sticky so an activity that registers later with registerSticky still learns
            // an update is in progress.
            EventBus.getDefault().postSticky(updatingEvent);

            CommandStatus cs = null;
            Exception err = null;
            try {
                cs = appLib.getServerLib().setSpeedLimit(c, active ? this.getSpeedLimit() : 0d, this.getId());  //0 is disable
                SpeedAlertActivity.SpeedAlertUpdatingEvent ev = new SpeedAlertActivity.SpeedAlertUpdatingEvent(this, cs);
                EventBus.getDefault().postSticky(ev);
                // Blocks the calling thread for up to 3 * 60000 = 180000 ms, three minutes, so
                // saveData must run off the main thread.
                cs = appLib.getServerLib().waitForCommandCompleted(cs, 3 * 60000);
            } catch (Exception ex) {
                Logger.debug("Unabvle to send command to the car:", ex);
                // The exception is kept rather than rethrown so the revert below still runs and
                // can report it.
                err = ex;
            }

            // On failure a changed activation is flipped back and the server configuration
            // rewritten, so server and object return to the previous state.
            if (cs == null || !cs.isSuccess()) {
                //Error, reset the status changes to the previous value Active/Unactive
                if (statusChanged) {
                    // Example: an inactive alert switched on has active true and statusChanged
                    // true. On failure setActive(false) sets both active and config.isActivated
                    // back to false.
                    setActive(!active);
                }
                statusChanged = false;
                //update the configuration on the server side, reverting changes
                List<Configuration> configsUpgraded = appLib.getServerLib().updateConfiguration(c.deviceId, config);
                c.configurations = configsUpgraded;
                // The sticky updating event is removed before the completed event is posted, so a
                // later registerSticky does not bring the progress state back.
                EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
                SpeedAlertActivity.SpeedAlertCompletedEvent event = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, cs);
                // A null or unsuccessful status with no caught exception is reported as a
                // "Timeout" error; a caught exception replaces that.
                event.error = new Exception("Timeout");
                if (err != null) {
                    event.error = err;
                }
                EventBus.getDefault().post(event);
                return false;
            }

            //and update the Contract object
            if (active) {
                c.speedLimitActive = true;
                c.speedLimitSpeed = this.getSpeedLimit();
                c.speedLimitStatusDate = new Date();
            } else {
                c.speedLimitActive = false;
                c.speedLimitSpeed = 0d;
                c.speedLimitStatusDate = new Date();
            }


            //inform thread we completed the update
            EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
            SpeedAlertActivity.SpeedAlertCompletedEvent event = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, cs);
            EventBus.getDefault().post(event);


        } catch (Exception ex) {
            // Any failure outside the command step ends here, including the duplicate-speed
            // exception. The error rides on a completed event, the sticky updating event is
            // dropped, and false is returned.
            Logger.error("MCC", ex, "Error");
            SpeedAlertActivity.SpeedAlertCompletedEvent event = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null);
            event.error = ex;
            EventBus.getDefault().removeStickyEvent(SpeedAlertActivity.SpeedAlertUpdatingEvent.class);
            EventBus.getDefault().post(event);
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a user. On success it posts a completed event with no error, which
     * makes the activity reload; a network error is only logged and posts nothing.
     */
    public void delete(CobraAppLib lib) {
        User u = lib.getServerLib().getUser();
        if(u == null) {
            return ;
        }
        Contract c = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        try {
            lib.getServerLib().deleteConfiguration(c.deviceId, getId());
            SpeedAlertActivity.SpeedAlertCompletedEvent event2 = new SpeedAlertActivity.SpeedAlertCompletedEvent(this, null);
            EventBus.getDefault().post(event2);
        } catch (CobraNetworkException e) {
            Logger.error("MCC", e, "Error");
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Replaces the wrapped configuration without touching active or statusChanged.
     */
    public void setConfig(Configuration config) {
        this.config = config;
    }
}

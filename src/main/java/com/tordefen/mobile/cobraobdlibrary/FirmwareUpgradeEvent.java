/*
 * Serializable record of one firmware upgrade. The constructor sets the upgrade type and the
 * previous and new version strings once, while the current step, progress, result code and
 * completion flag are changed later through setters.
 */
package com.tordefen.mobile.cobraobdlibrary;

import java.io.Serializable;

public class FirmwareUpgradeEvent implements Serializable {

    private String prevVersion;
    private String newVersion;
    private int upgradeType;
    /**
     * Step, progress and result code start at 0, and completion starts at false, until a setter
     * changes them.
     */
    private int currentStep = 0;
    private int progress = 0;
    private int resultCode = 0;
    private boolean completed = false;

    public FirmwareUpgradeEvent() {

    }

    public FirmwareUpgradeEvent(int upgradeType, String prevVersion, String newVersion) {
        this.upgradeType = upgradeType;
        this.prevVersion = prevVersion;
        this.newVersion = newVersion;
    }




    public int getUpgradeType() {
        return upgradeType;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}

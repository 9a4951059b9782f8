/*
 * Holds a signed-in user's token and its expiry, credentials, skin, flags and list of contracts,
 * and is Serializable. The contract helpers accept a null list and fall back on out-of-range
 * positions rather than throwing.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;
    private String access_token;
    private long expires_at;
    private String user;
    private String actorAccountId;
    private String password;
    /**
     * Because it is transient, sessionId is not written by Java serialization and comes back null
     * after the object is read back.
     */
    private transient String sessionId;
    private String skin;
    private Boolean smiAccount;
    private String smiUser;
    private boolean hzValues = false;
    /**
     * Starts as an empty list, but setContracts may replace it with null, which the helper methods
     * check for.
     */
    private ArrayList<Contract> contracts = new ArrayList<Contract>();

    public Contract getContract(int pos) {
        // A null or empty list gives null, so callers must check the result.
        if (contracts == null || contracts.isEmpty()) {
            return null;
        }

        // An out-of-range position falls back to the first contract; with three contracts, pos 5
        // or -1 returns index 0.
        if (pos < 0 || pos >= contracts.size()) {
            pos = 0;
        }

        return contracts.get(pos);
    }

    public int getNumOfContracts() {
        if (contracts == null) {
            return 0;
        }
        return contracts.size();
    }

    /**
     * Counts every contract in the list, the same as getNumOfContracts.
     */
    public int getNumOfAnalyticContracts() {
        if (contracts == null) {
            return 0;
        }
        return contracts.size();
    }

    public Boolean getSmiAccount() {
        // A null smiAccount reads as false, so this never returns null even though the type is
        // Boolean.
        return Boolean.TRUE.equals(smiAccount);
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getActorAccountId() {
        return actorAccountId;
    }

    public ArrayList<Contract> getContracts() {
        return contracts;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSkin() {
        return skin;
    }

    public String getSmiUser() {
        return smiUser;
    }

    public String getUser() {
        return user;
    }

    public boolean isHzValues() {
        return hzValues;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setActorAccountId(String actorAccountId) {
        this.actorAccountId = actorAccountId;
    }

    public void setContracts(ArrayList<Contract> contracts) {
        this.contracts = contracts;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public void setHzValues(boolean hzValues) {
        this.hzValues = hzValues;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setSmiAccount(Boolean smiAccount) {
        this.smiAccount = smiAccount;
    }

    public void setSmiUser(String smiUser) {
        this.smiUser = smiUser;
    }

    public void setUser(String user) {
        this.user = user;
    }
}

/*
 * Holds a username, password and security code as plain mutable fields with getters and setters.
 * The no-argument constructor leaves all three null, and the other one assigns u, p and s in that
 * order.
 */
package com.tordefen.mobile.appframework;

public class UserCredentials {
    private String username;
    private String password;
    private String secCode;

    public UserCredentials() {
    }

    public UserCredentials(String u, String p, String s) {
        username = u;
        password = p;
        secCode = s;
    }

    public String getPassword() {
        return password;
    }

    public String getSecCode() {
        return secCode;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecCode(String secCode) {
        this.secCode = secCode;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

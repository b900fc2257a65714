// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a user name and password.
package com.esri.arcgisruntime.security;

public final class UserCredential extends Credential {
    private final String username;
    private final String password;

    public UserCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

package com.belvevex.network.entity.app;

/**
 * A user holding permission on the mesh: a user it is shared with (device/userListOfShared)
 * or a child system integrator (role/getChildList). Gson fills it from the keys userId and alias.
 */
public class ShareEntity {
    private String userId;
    private String alias;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

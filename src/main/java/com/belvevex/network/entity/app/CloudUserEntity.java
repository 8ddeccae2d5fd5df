/*
 * Holds a cloud-disk user's account name and password as plain strings. It is Serializable so the
 * pair can travel whole, and the setters store values unchecked.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * 云盘用户实体
 */
public class CloudUserEntity implements Serializable {

    /**
     * Both fields stay null until set.
     */
    private String Name;
    private String Passwd;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPasswd() {
        return Passwd;
    }

    public void setPasswd(String passwd) {
        Passwd = passwd;
    }

    @Override
    public String toString() {
        return "CloudUserEntity{" +
                "Name='" + Name + '\'' +
                ", Passwd='" + Passwd + '\'' +
                '}';
    }
}

/*
 * Holds dynamic DNS settings: an enable switch, a service selector, and the account user name,
 * password and host name, each through a getter and setter. Both flags are ints, as in the sample,
 * so an unset object reads as Enable 0 and Service 0.
 */
package com.belvevex.network.entity.app;

/**
 * DDNS实体类
 */

public class DDNSEntity {

    /**
     * Enable : 0
     * Service : 0
     * UserName : aaa
     * PassWord : bbb
     * HostName : ccc
     */

    private int Enable;
    /**
     * Service is an int selector whose values are not defined in this class.
     */
    private int Service;
    private String UserName;
    private String PassWord;
    /**
     * HostName is kept as given, with no format check.
     */
    private String HostName;

    public int getEnable() {
        return Enable;
    }

    public void setEnable(int enable) {
        Enable = enable;
    }

    public int getService() {
        return Service;
    }

    public void setService(int service) {
        Service = service;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassWord() {
        return PassWord;
    }

    public void setPassWord(String passWord) {
        PassWord = passWord;
    }

    public String getHostName() {
        return HostName;
    }

    public void setHostName(String hostName) {
        HostName = hostName;
    }

    @Override
    public String toString() {
        return "DDNSEntity{" +
                "Enable=" + Enable +
                ", Service=" + Service +
                ", UserName='" + UserName + '\'' +
                ", PassWord='" + PassWord + '\'' +
                ", HostName='" + HostName + '\'' +
                '}';
    }
}

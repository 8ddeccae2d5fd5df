/*
 * Describes a cloud-disk shared directory: the owning user, the directory path, the disk partition
 * and a numeric id, each with a getter and setter. It is Serializable so whole instances can be
 * passed or stored, and toString gives a one-line debug form.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * 云盘共享目录实体
 */
public class CloudShareEntity implements Serializable {

    /**
     * Dir : /share
     * Disk : sda4
     * Id : 1
     */

    private String User;
    private String Dir;
    private String Disk;
    /**
     * Id is a primitive int, so an unset value reads as 0.
     */
    private int Id;

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getDir() {
        return Dir;
    }

    public void setDir(String dir) {
        Dir = dir;
    }

    public String getDisk() {
        return Disk;
    }

    public void setDisk(String disk) {
        Disk = disk;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    @Override
    public String toString() {
        return "CloudShareEntity{" +
                "User='" + User + '\'' +
                ", Dir='" + Dir + '\'' +
                ", Disk='" + Disk + '\'' +
                ", Id=" + Id +
                '}';
    }
}

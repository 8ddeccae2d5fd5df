/*
 * Describes one parental-control group: its id, enable switch, name, internet flag, member MAC
 * addresses, blocked time windows and blocked URL groups. Time windows and URL groups are nested
 * ParentManageTimeEntity and ParentManageUrlEntity arrays, matching the TimeList and UrlGroupList
 * sample above. The accessors hand arrays in and out without copying, and toString expands each
 * array through Arrays.toString.
 */
package com.belvevex.network.entity.app;

import java.util.Arrays;

/**
 * 家长管理实体类
 */

public class ParentManageEntity {

    /**
     * Enable : 1
     * GroupName : aaaa
     * Internet : 1
     * TimeList : [{"Desc":"工作日","WeekDays":[1,2,3,4,5],"Time":"12:00-16:00"}]
     * UrlGroupList : [{"UrlGroup":["otobai.com","mail.qq.com"],"Desc":"网络"},{"UrlGroup":["qq.com","gmail.com"],"Desc":"工作"}]
     */

    /**
     * id
     */
    private String GroupId;

    /**
     * 开关
     */
    private int Enable;

    /**
     * 分组名
     */
    private String GroupName;

    /**
     * internet
     */
    private int Internet;

    /**
     * MAC地址列表
     */
    private String[] MacList;

    /**
     * 禁止上网时间
     */
    private ParentManageTimeEntity[] TimeList;

    /**
     * URL禁止组
     */
    private ParentManageUrlEntity[] UrlGroupList;

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String GroupId) {
        this.GroupId = GroupId;
    }

    public int getEnable() {
        return Enable;
    }

    public void setEnable(int Enable) {
        this.Enable = Enable;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String GroupName) {
        this.GroupName = GroupName;
    }

    public int getInternet() {
        return Internet;
    }

    public void setInternet(int Internet) {
        this.Internet = Internet;
    }

    /**
     * Returns the stored array itself, not a copy, so changing an element through it changes this
     * entity.
     */
    public String[] getMacList() {
        return MacList;
    }

    /**
     * Keeps the caller's array reference, so later changes by the caller show through here; null
     * is accepted.
     */
    public void setMacList(String[] MacList) {
        this.MacList = MacList;
    }

    public ParentManageTimeEntity[] getTimeList() {
        return TimeList;
    }

    public void setTimeList(ParentManageTimeEntity[] TimeList) {
        this.TimeList = TimeList;
    }

    public ParentManageUrlEntity[] getUrlGroupList() {
        return UrlGroupList;
    }

    public void setUrlGroupList(ParentManageUrlEntity[] UrlGroupList) {
        this.UrlGroupList = UrlGroupList;
    }

    @Override
    public String toString() {
        // Arrays.toString renders a null array as null and calls each nested entity's own
        // toString, so time and URL groups appear as TimeList{...} and UrlGroupList{...}.
        return "ParentManageEntity{" +
                "GroupId='" + GroupId + '\'' +
                ", Enable=" + Enable +
                ", GroupName='" + GroupName + '\'' +
                ", Internet=" + Internet +
                ", MacList=" + Arrays.toString(MacList) +
                ", TimeList=" + Arrays.toString(TimeList) +
                ", UrlGroupList=" + Arrays.toString(UrlGroupList) +
                '}';
    }
}

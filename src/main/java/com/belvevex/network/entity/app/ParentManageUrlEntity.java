/*
 * Holds one parental-control URL group: a list of URL strings and a description.
 */
package com.belvevex.network.entity.app;

import java.util.Arrays;

/**
 * 家长管理Url实体类
 */

public class ParentManageUrlEntity {

    /**
     * UrlGroup : ["otobai.com","mail.qq.com"]
     * Desc : 网络
     */

    /**
     * url分组
     */
    private String[] UrlGroup;

    /**
     * desc
     */
    private String Desc;

    public String[] getUrlGroup() {
        return UrlGroup;
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setUrlGroup(String[] UrlGroup) {
        this.UrlGroup = UrlGroup;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String Desc) {
        this.Desc = Desc;
    }

    @Override
    public String toString() {
        // Labels its output UrlGroupList and prints the URLs through Arrays.toString, which shows
        // a null array as null.
        return "UrlGroupList{" +
                "UrlGroup=" + Arrays.toString(UrlGroup) +
                ", Desc='" + Desc + '\'' +
                '}';
    }
}

/*
 * Holds one parental-control time window: a description, the week days it applies to and a time
 * range string.
 */
package com.belvevex.network.entity.app;

import java.util.Arrays;

/**
 * 家长管理时间实体
 */

public class ParentManageTimeEntity {

    /**
     * Desc : 工作日
     * WeekDays : [1,2,3,4,5]
     * Time : 12:00-16:00
     */

    // 描述
    private String Desc;

    // 周几
    private int[] WeekDays;

    // 时间
    private String Time;

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String Desc) {
        this.Desc = Desc;
    }

    public int[] getWeekDays() {
        return WeekDays;
    }

    /**
     * Stores the caller's array reference without copying it or checking the day numbers.
     */
    public void setWeekDays(int[] WeekDays) {
        this.WeekDays = WeekDays;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String Time) {
        this.Time = Time;
    }

    @Override
    public String toString() {
        // Labels its output TimeList rather than the class name, so it reads as an element of
        // ParentManageEntity's TimeList.
        return "TimeList{" +
                "Desc='" + Desc + '\'' +
                ", WeekDays=" + Arrays.toString(WeekDays) +
                ", Time='" + Time + '\'' +
                '}';
    }
}

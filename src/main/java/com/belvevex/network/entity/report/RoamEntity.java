package com.belvevex.network.entity.report;

/**
 * One Wi-Fi roam of the survey report: the count label, where it roamed (from X to Y) and
 * how long the roam took in ms.
 */
public class RoamEntity {
    private String count; //roamingTimes
    private String content; //place
    private int ping; //roamingTime

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }
}

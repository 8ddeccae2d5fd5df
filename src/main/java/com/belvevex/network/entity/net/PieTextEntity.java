package com.belvevex.network.entity.net;

/**
 * A legend row of a pie chart: a name and its total (bytes, seconds or a count).
 */
public class PieTextEntity {
    private String name;
    private long total;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}

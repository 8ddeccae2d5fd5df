/*
 * Pairs a guest network id with its band name and orders guests by id.
 */
package com.belvevex.network.entity.app;

/**
 * 访客实体
 */

public class GuestEntity implements Comparable<GuestEntity>{

    /**
     * Id : 0
     * Net : 2.4G
     */

    private int Id;
    private String Net;

    public int getId() {
        return Id;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public String getNet() {
        return Net;
    }

    public void setNet(String Net) {
        this.Net = Net;
    }

    @Override
    public String toString() {
        return "GuestEntity{" +
                "Id=" + Id +
                ", Net='" + Net + '\'' +
                '}';
    }

    @Override
    public int compareTo(GuestEntity o) {
        // Ascending by id: id 0 against id 2 gives 0 - 2 = -2, so id 0 comes first.
        return getId() - o.getId();//升序为this - o
    }
}

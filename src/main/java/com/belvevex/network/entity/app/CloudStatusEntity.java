/*
 * Reports the state of a cloud disk: whether it is inserted or recognised, its brand, device node,
 * serial number, and total and available capacity. Every value has a plain getter and setter with
 * no logic of its own.
 */
package com.belvevex.network.entity.app;

/**
 * 云盘状态实体类
 */
public class CloudStatusEntity {

    /**
     * Brand : 123456
     * DevNode : node1
     * Total : 1024
     * Available : 512
     */

    private int type;   // 0已经插入1被识别2没有插入
    private String Brand;

    private String DevNode;

    private String Sn;

    /**
     * Total and Available are longs so capacities past the int range fit. Their units are not
     * fixed here, and Available is not checked against Total.
     */
    private long Total;

    private long Available;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBrand() {
        return Brand;
    }

    public void setBrand(String brand) {
        Brand = brand;
    }

    public String getDevNode() {
        return DevNode;
    }

    public void setDevNode(String devNode) {
        DevNode = devNode;
    }

    public long getTotal() {
        return Total;
    }

    public void setTotal(long total) {
        Total = total;
    }

    public long getAvailable() {
        return Available;
    }

    public void setAvailable(long available) {
        Available = available;
    }

    public String getSn() {
        return Sn;
    }

    public void setSn(String sn) {
        Sn = sn;
    }

    @Override
    public String toString() {
        return "CloudStatusEntity{" +
                "type=" + type +
                ", Brand='" + Brand + '\'' +
                ", DevNode='" + DevNode + '\'' +
                ", Total=" + Total +
                ", Available=" + Available +
                '}';
    }
}

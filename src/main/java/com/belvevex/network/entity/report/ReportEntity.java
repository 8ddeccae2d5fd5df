/*
 * Gathers everything one test report shows: customer contact and address, three carousel-image
 * strings, the task phone, the provider and broadband type, two ping results, four result lists
 * and two scores. Fields are filled one by one through setters, or copied from another report by
 * the copy constructor. The type field marks the report as an ordinary entry (0) or a template
 * (1).
 */
package com.belvevex.network.entity.report;

import com.belvevex.network.entity.wifi.NodeEntity;

import java.util.List;

/**
 * Description:报告的实体类
 */
public class ReportEntity {

    private String userName;        //用户名
    private String userPhone;       //用户的联系方式
    private String customerLocation;//客户地址
    private String houseWheel;      //轮播房型图
    private String coverWheel;      //轮播户型图
    private String industryWheel;   //轮播行业图
    private String phone;           //出任务的MSP手机号
    private String isp;             //服务商
    /**
     * Kept as an int code, like WanProto in WanInfoEntity; no mapping to a protocol name is made
     * here.
     */
    private int wanProto;           //宽带类型

    private int serverPing;         //服务质量ping值(动态P2P)
    private int serverPing1;         //服务质量ping值(指定)
    /**
     * This list and the three below it start null, not empty, until a setter or the copy
     * constructor assigns them, so callers that loop over them must handle null.
     */
    private List<ReportDeviceEntity> deviceList; //当前客户下连接设备列表
    private List<NodeEntity> groupTestList;           //组网测试，有线性能测试结果集合
    private List<CoverEntity> wirelessCoverList;      //无线覆盖，连接点名称、平均信号、接入速率、平均时延
    private List<RoamEntity> wirelessRoamList;        //无线漫游性能，连接点名称、接入点漫游切换、切换接入速率、切换时延
    private int internet;           //上网评分
    private int quality;            //体验Wi-Fi的质量评分

    private String si;

    private String createTime;      //创建时间

    private String deviceMsg;


    /**
     * The default of 0 means a newly built report counts as a normal list entry, not a template.
     */
    private int type; //是否是模板,0是正常列表，1是模板列表

    public ReportEntity() {
    }

    /**
     * Copies each field by value. The four lists are shared references, not duplicated, so adding
     * to or removing from a list through the copy also changes the source report. A null argument
     * throws NullPointerException on the first getter call. Any field added to this class must
     * also be copied here, or copies will silently hold its default.
     */
    public ReportEntity(ReportEntity entity) {//传递一个实体对象，在拷贝对象中赋值
        this.userName = entity.getUserName();
        this.userPhone = entity.getUserPhone();
        this.customerLocation = entity.getCustomerLocation();
        this.houseWheel = entity.getHouseWheel();
        this.coverWheel = entity.getCoverWheel();
        this.industryWheel = entity.getIndustryWheel();
        this.phone = entity.getPhone();
        this.isp = entity.getIsp();
        this.wanProto = entity.getWanProto();
        this.serverPing = entity.getServerPing();
        this.serverPing1 = entity.getServerPing1();
        this.deviceList = entity.getDeviceList();
        this.groupTestList = entity.getGroupTestList();
        this.wirelessCoverList = entity.getWirelessCoverList();
        this.wirelessRoamList = entity.getWirelessRoamList();
        this.internet = entity.getInternet();
        this.quality = entity.getQuality();
        this.si = entity.getSi();
        this.createTime = entity.getCreateTime();
        this.deviceMsg = entity.getDeviceMsg();
        // Reads the field directly, which is allowed inside the same class; the value is the same
        // as getType() would return.
        this.type = entity.type;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCustomerLocation() {
        return customerLocation;
    }

    public void setCustomerLocation(String customerLocation) {
        this.customerLocation = customerLocation;
    }

    public String getHouseWheel() {
        return houseWheel;
    }

    public void setHouseWheel(String houseWheel) {
        this.houseWheel = houseWheel;
    }

    public String getCoverWheel() {
        return coverWheel;
    }

    public void setCoverWheel(String coverWheel) {
        this.coverWheel = coverWheel;
    }

    public String getIndustryWheel() {
        return industryWheel;
    }

    public void setIndustryWheel(String industryWheel) {
        this.industryWheel = industryWheel;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getWanProto() {
        return wanProto;
    }

    public void setWanProto(int wanProto) {
        this.wanProto = wanProto;
    }

    public int getServerPing() {
        return serverPing;
    }

    public void setServerPing(int serverPing) {
        this.serverPing = serverPing;
    }

    public int getServerPing1() {
        return serverPing1;
    }

    public void setServerPing1(int serverPing1) {
        this.serverPing1 = serverPing1;
    }

    public List<ReportDeviceEntity> getDeviceList() {
        return deviceList;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * this report.
     */
    public void setDeviceList(List<ReportDeviceEntity> deviceList) {
        this.deviceList = deviceList;
    }

    public List<NodeEntity> getGroupTestList() {
        return groupTestList;
    }

    public void setGroupTestList(List<NodeEntity> groupTestList) {
        this.groupTestList = groupTestList;
    }

    public List<CoverEntity> getWirelessCoverList() {
        return wirelessCoverList;
    }

    public void setWirelessCoverList(List<CoverEntity> wirelessCoverList) {
        this.wirelessCoverList = wirelessCoverList;
    }

    public List<RoamEntity> getWirelessRoamList() {
        return wirelessRoamList;
    }

    public void setWirelessRoamList(List<RoamEntity> wirelessRoamList) {
        this.wirelessRoamList = wirelessRoamList;
    }

    public int getInternet() {
        return internet;
    }

    public void setInternet(int internet) {
        this.internet = internet;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getDeviceMsg() {
        return deviceMsg;
    }

    public void setDeviceMsg(String deviceMsg) {
        this.deviceMsg = deviceMsg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Validates user-entered network settings and device codes held as plain strings: IPv4 addresses,
 * subnet masks, host usability, subnet membership, DHCP pool ranges, ports, VLAN IDs, CIDR text,
 * MAC addresses, phone numbers, e-mail addresses and serial numbers. Every method is static and no
 * state is shared. The address checks follow one chain. The text must match the octet regex,
 * reserved values are rejected, and the address is then compared with the network and broadcast
 * addresses that getNetworkAddress and getBroadcastAddress derive through ipToLong and longToIp.
 * Serial numbers are checked by rebuilding four check characters from the other twelve through
 * DigestUtils.hexDigest and a byte-swapped 16-bit sum.
 */
package com.belvevex.network.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetValidator {
    /**
     * 检验传入的非空字符串是否为有效的IP地址
     */
    public static boolean isIpAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        } else {
            String patternIP = "(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})(\\.(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})){3}";
            Pattern pattern = Pattern.compile(patternIP);
            Matcher matcher = pattern.matcher(ip);
            return matcher.matches();
        }
    }

    /**
     * 判断一个IP地址是否为多播地址, 即IP地址以224到239的数字开头
     */
    public static boolean isMulticastAddress(String ip) {
        // Expects a dot and a numeric first part; every caller in this class passes only strings
        // that already passed isIpAddress, which guarantees both.
        String str = ip.substring(0, ip.indexOf("."));
        int ipHead = Integer.parseInt(str);
        return ipHead >= 224 && ipHead <= 239;
    }

    /**
     * 检验传入的IP地址是否为可用的主机地址
     */
    public static boolean isUsableHost(String ip, String netMask) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        if (!isIpAddress(ip)) {
            return false;
        }
        // With a valid address the first octet has at most three digits, so this prefix test means
        // the first octet is exactly 127; the same holds for "254" below.
        if (ip.startsWith("127")) {
            return false;
        }
        if (ip.equals("0.0.0.0")) {
            return false;
        }
        if (ip.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(ip)) {
            return false;
        }
        if (ip.startsWith("254")) {
            return false;
        }
        if (isIpAddress(netMask)) {
            if (isNetworkAddress(ip, netMask)) {
                return false;
            }
            if (isBroadcastAddress(ip, netMask)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 检验传入的非空字符串是否为有效的掩码地址
     */
    public static boolean isNetmask(String netmask) {
        if (TextUtils.isEmpty(netmask)) {
            return false;
        } else {
            boolean checkDigit_4 = Pattern.compile("255\\.255\\.255\\.(0|128|192|224|240|248|252|254|255)").matcher(netmask).matches();
            boolean checkDigit_3 = Pattern.compile("255\\.255\\.(0|128|192|224|240|248|252|254|255)\\.0").matcher(netmask).matches();
            boolean checkDigit_2 = Pattern.compile("255\\.(0|128|192|224|240|248|252|254|255)\\.0\\.0").matcher(netmask).matches();
            boolean checkDigit_1 = Pattern.compile("(128|192|224|240|248|252|254|255)\\.0\\.0\\.0").matcher(netmask).matches();

            return checkDigit_4 || checkDigit_3 || checkDigit_2 || checkDigit_1;
        }
    }

    /**
     * 检验传入的非空IP地址是否为主机地址
     *
     * @param network 网络地址
     * @param netmask 子网掩码
     * @param host    需要检验的IP地址
     */
    public static boolean isHostInNetwork(String network, String netmask, String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (!isIpAddress(host)) {
            return false;
        }
        if (host.startsWith("127")) {
            return false;
        }
        if (host.equals("0.0.0.0")) {
            return false;
        }
        if (host.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(host)) {
            return false;
        }
        if (host.startsWith("254")) {
            return false;
        }
        // The network and broadcast addresses come from network/netmask, not from host; when
        // either is not an address, host is accepted after the reserved-range checks.
        if (isIpAddress(network) && isIpAddress(netmask)) {
            if (host.equals(getNetworkAddress(network, netmask))) {
                return false;
            } else
                return !host.equals(getBroadcastAddress(network, netmask));
        } else {
            return true;
        }
    }

    /**
     * Applies the same reserved-range filter as isHostInNetwork, then rejects remoteIp only when
     * it equals the network or broadcast address derived from lanIp and lanMask.
     */
    public static boolean isSelectableHost(String lanIp, String lanMask, String remoteIp) {
        if (TextUtils.isEmpty(remoteIp)) {
            return false;
        }
        if (!isIpAddress(remoteIp)) {
            return false;
        }
        if (remoteIp.startsWith("127")) {
            return false;
        }
        if (remoteIp.equals("0.0.0.0")) {
            return false;
        }
        if (remoteIp.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(remoteIp)) {
            return false;
        }
        if (remoteIp.startsWith("254")) {
            return false;
        }
        if (isIpAddress(lanIp) && isIpAddress(lanMask)) {
            if (remoteIp.equals(getNetworkAddress(lanIp, lanMask))) {
                return false;
            }
            return !remoteIp.equals(getBroadcastAddress(lanIp, lanMask));
        } else {
            return true;
        }
    }

    /**
     * 检验传入的两组非空IP地址与子网掩码是否处于同一网段
     *
     * @param lanIp      第一组IP地址
     * @param lanMask    第一组子网掩码
     * @param remoteIp   第二组IP地址
     * @param remoteMask 第二组子网掩码
     */
    public static boolean isInSameSubnet(String lanIp, String lanMask, String remoteIp, String remoteMask) {
        if (TextUtils.isEmpty(lanIp) || TextUtils.isEmpty(lanMask)) {
            return false;
        }
        if ("0.0.0.0".equals(lanIp) || "0.0.0.0".equals(lanMask)) {
            return false;
        }
        // remoteIp and remoteMask must be dotted quads here, since ipToLong indexes four parts of
        // the split text.
        long lanNetwork = NetValidator.ipToLong(lanIp);
        long lanHost = NetValidator.ipToLong(remoteIp);
        long lanMaskSize = ipToLong(lanMask);
        long remoteMaskSize = ipToLong(remoteMask);
        if (lanMaskSize > remoteMaskSize) {
            long lanMaskSizes = lanHost & (remoteMaskSize);
            long remoteSubnet = (remoteMaskSize) & lanNetwork;
            return lanMaskSizes == remoteSubnet;
        } else {
            long lanMaskSizes = lanNetwork & (lanMaskSize);
            long remoteSubnet = (lanMaskSize) & lanHost;
            return lanMaskSizes == remoteSubnet;
        }
    }

    /**
     * 获取传入网络默认DHCP地址池Ip范围
     *
     * @param network 网络地址
     * @param netmask 子网掩码
     */
    public static String[] getDhcpRange(String network, String netmask) {
        String netAddress = getNetworkAddress(network, netmask);
        if (!isIpAddress(netAddress)) {
            return null;
        }
        String[] ipRange = new String[2];
        int index = netAddress.lastIndexOf(".");
        long netmaskLong = ipToLong(netmask);
        long class_C = ipToLong("255.255.255.0");
        if (netmaskLong < class_C) {
            String[] ips = netAddress.split("\\.");
            ipRange[0] = netAddress.substring(0, index) + ".32";
            ipRange[1] = ips[0] + "." + ips[1] + "." + (Integer.parseInt(ips[2]) + 1) + ".254";
        } else if (netmaskLong > class_C) {
            ipRange[0] = longToIp(ipToLong(netAddress) + 1);
            ipRange[1] = longToIp(ipToLong(getBroadcastAddress(network, netmask)) - 1);
        } else {
            // An exact /24 gives x.y.z.32 to x.y.z.254.
            ipRange[0] = netAddress.substring(0, index) + ".32";
            ipRange[1] = netAddress.substring(0, index) + ".254";
        }
        return ipRange;
    }

    /**
     * 检验传入地址池的IP地址是否可用
     *
     * @param ip      需要检测的IP地址
     * @param netmask 需要检测的IP地址子网掩码
     * @param network 对应目标网络的网络地址
     * @param mask    对应目标网络的子网掩码
     */
    public static boolean isUsableAddressInPool(String ip, String netmask, String network, String mask) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        if (!isIpAddress(ip)) {
            return false;
        }
        // Unlike the other host checks, this one requires a strictly valid contiguous mask,
        // because the address's own network and broadcast addresses are tested next.
        if (!isNetmask(netmask)) {
            return false;
        }
        if (ip.startsWith("127")) {
            return false;
        }
        if (ip.equals("0.0.0.0")) {
            return false;
        }
        if (ip.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(ip)) {
            return false;
        }
        if (ip.startsWith("254")) {
            return false;
        }
        if (ip.equals(getNetworkAddress(ip, netmask))) {
            return false;
        }
        if (ip.equals(getBroadcastAddress(ip, netmask))) {
            return false;
        }
        // An empty or all-zero target network means there is nothing more to exclude, so the
        // address is accepted; otherwise network and mask must be dotted quads for ipToLong.
        if (TextUtils.isEmpty(network) || TextUtils.isEmpty(mask)) {
            return true;
        }
        if ("0.0.0.0".equals(network) || "0.0.0.0".equals(mask)) {
            return true;
        }
        if (ip.equals(getNetworkAddress(network, mask))) {
            return false;
        }
        if (ip.equals(getBroadcastAddress(network, mask))) {
            return false;
        }
        return true;
    }


    /**
     * Runs the reserved-range filter alone, without any mask stage.
     */
    public static boolean isUsableIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        if (!isIpAddress(ip)) {
            return false;
        }
        if (ip.startsWith("127")) {
            return false;
        }
        if (ip.equals("0.0.0.0")) {
            return false;
        }
        if (ip.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(ip)) {
            return false;
        }
        if (ip.startsWith("254")) {
            return false;
        }
        return true;
    }


    /**
     * Same filter as isUsableIp, applied to a remote address.
     */
    public static boolean isUsableHostIp(String remoteIp) {
        if (TextUtils.isEmpty(remoteIp)) {
            return false;
        }
        if (!isIpAddress(remoteIp)) {
            return false;
        }
        if (remoteIp.startsWith("127")) {
            return false;
        }
        if (remoteIp.equals("0.0.0.0")) {
            return false;
        }
        if (remoteIp.equals("255.255.255.255")) {
            return false;
        }
        if (isMulticastAddress(remoteIp)) {
            return false;
        }
        if (remoteIp.startsWith("254")) {
            return false;
        }
        return true;
    }

    /**
     * 检验传入的IP地址是否属于该子网
     *
     * @param ip     需要检测的IP地址
     * @param subnet 目标网络的网络地址
     * @param mask   目标网络的子网掩码
     */
    public static boolean isHostOfSubnet(String ip, String subnet, String mask) {
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(subnet) || TextUtils.isEmpty(mask)) {
            return false;
        }
        if ("0.0.0.0".equals(subnet) || "0.0.0.0".equals(mask)) {
            return false;
        }
        if (!isIpAddress(ip) || !isIpAddress(subnet) || !isIpAddress(mask)) {
            return false;
        }
        // A literal match with subnet is rejected even when subnet is a host address, e.g. ip and
        // subnet both 192.168.1.1.
        if (ip.equals(subnet)) {
            return false;
        }
        long current = NetValidator.ipToLong(ip);
        long expected = NetValidator.ipToLong(subnet);
        long netmaskSize = NetValidator.ipToLong(mask);
        long current_subnet = current & netmaskSize;
        long expected_subnet = expected & netmaskSize;
        if (current_subnet != expected_subnet) {
            return false;
        }

        String network = getNetworkAddress(subnet, mask);
        if (ip.equals(network)) {
            return false;
        }
        String broadcast = getBroadcastAddress(subnet, mask);
        if (ip.equals(broadcast)) {
            return false;
        }
        return true;
    }


    /**
     * 检验传入的IP地址是否为网络地址
     *
     * @param ipAddress 待检验的IP地址
     * @param netMask   传入IP地址的子网掩码
     */
    private static boolean isNetworkAddress(String ipAddress, String netMask) {
        String networkAddress = getNetworkAddress(ipAddress, netMask);
        return networkAddress.equals(ipAddress);
    }

    /**
     * 获取传入IP地址的网络地址
     *
     * @param ipAddress 待处理的IP地址
     * @param netMask   传入IP地址的子网掩码
     */
    private static String getNetworkAddress(String ipAddress, String netMask) {
        long ip = ipToLong(ipAddress);
        long netMaskLong = ipToLong(netMask);
        long networkAddress = ip & netMaskLong;
        return longToIp(networkAddress);
    }

    /**
     * 检验传入的IP地址是否为广播地址
     *
     * @param ipAddress 待检验的IP地址
     * @param netMask   传入IP地址的子网掩码
     */
    private static boolean isBroadcastAddress(String ipAddress, String netMask) {
        String broadcastAddress = getBroadcastAddress(ipAddress, netMask);
        return broadcastAddress.equals(ipAddress);
    }

    /**
     * 获取传入IP地址的广播地址
     *
     * @param ipAddress 待处理的IP地址
     * @param netMask   传入IP地址的子网掩码
     */
    private static String getBroadcastAddress(String ipAddress, String netMask) {
        String networkAddress = getNetworkAddress(ipAddress, netMask);
        // 取反后只保留低32位(符号扩展)
        long calcMask = ~ipToLong(netMask) << 32 >> 32;
        long networkAddressLong = ipToLong(networkAddress);
        long broadcastAddress = networkAddressLong | calcMask;
        return longToIp(broadcastAddress);
    }

    /**
     * 将IP地址格式转为 long 格式
     */
    public static long ipToLong(String strIp) {
        String strippedIp = strIp.trim();
        String[] ipLong = strippedIp.split("\\.");
        long ipResult = 0;
        for (int i = 0; i < 4; i++) {
            ipResult = (long) (ipResult + Math.pow(256, 3 - i) * Integer.parseInt(ipLong[i]));
        }
        return ipResult;
    }

    /**
     * 将 long 格式的IP地址转为常规格式
     */
    private static String longToIp(long ip) {
        StringBuilder sb = new StringBuilder();
        for (int k = 3; k >= 0; k--) {
            long num = ip / (long) (Math.pow(256, k)) % 256;
            if (k == 3) {
                sb.append(num);
            } else {
                sb.append(".").append(num);
            }
        }
        return sb.toString();
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // Eleven digits starting with 1.
        Pattern pattern = Pattern.compile("^[1][0-9]{10}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    public static boolean isSixDigitCode(String digitCode) {
        // digitCode must be non-null, because there is no empty guard before matcher(); an empty
        // string fails the {6} count.
        Pattern pattern = Pattern.compile("[0-9]{6}");
        Matcher matcher = pattern.matcher(digitCode);
        return matcher.matches();
    }

    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String pattern = "^[A-Z0-9a-z._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,64}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 从条形码中提取SN码
     */
    public static String extractSerialNumber(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            return null;
        }
        String regex_v4 = "^(.*);;M:(.{12});S:(.{16})$";
        String regex_v3 = "^(.*);;(.{12});(.{16})$";
        Pattern pattern = Pattern.compile(regex_v4);
        Matcher matcher = pattern.matcher(qrCode);
        // For "x;;M:AABBCCDDEEFF;S:0123456789ABCDEF" this returns the text after the last "S:",
        // namely "0123456789ABCDEF"; the older format returns the text after the last ';'.
        if (matcher.matches()) {
            int beginIndex = qrCode.lastIndexOf("S:") + 2;
            return qrCode.substring(beginIndex);
        } else {
            pattern = Pattern.compile(regex_v3);
            matcher = pattern.matcher(qrCode);
            if (matcher.matches()) {
                int index = qrCode.lastIndexOf(";") + 1;
                return qrCode.substring(index);
            }
        }
        return null;
    }

    /**
     * 检测是否为"TT-" 开头
     */
    public static boolean hasTtPrefix(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        return ssid.startsWith("TT-");
    }

    /**
     * 验证长度不小于8
     */
    public static boolean isLongEnough(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        // length() counts UTF-16 chars.
        return pwd.length() >= 8;
    }

    /**
     * 检测SN码是否合法
     */
    public static boolean isValidSerialNumber(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[0-9A-Za-z]{16}$");
        Matcher matcher = pattern.matcher(sn);
        if (!matcher.matches()) {
            return false;
        }
        // The twelve payload characters sit at positions 0–6, 8, 10–11 and 13–14; positions 7, 9,
        // 12 and 15 hold the check characters rebuilt below.
        String prefix12 = sn.substring(0, 7);
        String char11 = sn.substring(8, 9);
        String numbers12_13 = sn.substring(10, 12);
        String numbers13_15 = sn.substring(13, 15);
        String encodeTarget = prefix12 + char11 + numbers12_13 + numbers13_15 + "@SN_SALT_PLACEHOLDER@";

        String encodeResult = DigestUtils.hexDigest(encodeTarget);
        if (TextUtils.isEmpty(encodeResult)) {
            return false;
        }
        short result = 0;
        for (int i = 0; i <= encodeResult.length() - 2; i = i + 2) {
            // Each hex pair is one byte. Bytes at even pair index are added as the low byte and
            // odd ones as the high byte (shift (i/2)%2*8), and += narrows the running sum back to
            // a short each step.
            result += parseHexByte(encodeResult.substring(i, i + 2)) << i / 2 % 2 * 8;
        }
        // Swaps the two bytes: writeShortLE stores low then high, copyBytes reverses the pair and
        // readShortLE reads it back, so 0x1234 becomes 0x3412.
        result = byteSwap(result);
        String checkStr = Integer.toHexString(result).toUpperCase();
        // toHexString widens the short with its sign, so a negative 0x8A3C prints as "FFFF8A3C"
        // and is cut to its last four digits below; a small value such as 0xA3 is padded to
        // "00A3".
        if (checkStr.length() < 4) {
            int diffValue = checkStr.length();
            StringBuilder errorStr = new StringBuilder(checkStr);
            for (int i = 0; i < 4 - diffValue; i++) {
                errorStr.insert(0, "0");
            }
            checkStr = errorStr.toString();
        }
        if (checkStr.length() > 4) {
            checkStr = checkStr.substring(checkStr.length() - 4);
        }
        LogUtils.warn("Encode SN:" + checkStr);
        String subStr1 = checkStr.substring(0, 1);
        String subStr2 = checkStr.substring(1, 2);
        String subStr3 = checkStr.substring(2, 3);
        String subStr4 = checkStr.substring(3);

        // The four uppercase check digits are placed back into positions 7, 9, 12 and 15, so an SN
        // whose check characters are lowercase hex never matches.
        String combination = prefix12 + subStr1 + char11 + subStr2 + numbers12_13 + subStr3 + numbers13_15 + subStr4;
        return sn.equals(combination);
    }

    private static int parseHexByte(String str) {
        return Integer.valueOf(str, 16);
    }

    private static short byteSwap(short value) {
        short a = 0;
        byte[] bytes = new byte[2];
        writeShortLE(bytes, value, 0);
        a = readShortLE(copyBytes(bytes, 2, false), 0);
        return a;
    }

    private static void writeShortLE(byte[] buf, short d, int offset) {
        buf[offset + 1] = (byte) (d >> 8);
        buf[offset + 0] = (byte) (d >> 0);
    }

    private static byte[] copyBytes(byte[] bs, int size, boolean abEndian) {
        byte[] bytes = new byte[size];
        System.arraycopy(bs, 0, bytes, 0, size);
        if (!abEndian) {
            for (int i = 0; i < size; i++) {
                bytes[size - i - 1] = bs[i];
            }
        }
        return bytes;
    }

    private static short readShortLE(byte[] buf, int offset) {
        short a = 0;
        // The high byte's sign extension is discarded by the short cast, and the low byte is
        // masked so that it cannot set the upper bits.
        a = (short) ((buf[offset + 1] << 8) | (buf[offset] & 0xff));
        return a;
    }


    /**
     * 验证是否是端口号
     */
    private static boolean isPortNumber(String portStr) {
        if (TextUtils.isEmpty(portStr)) {
            return false;
        }
        // The five-character limit keeps parseInt from overflowing, and non-digit text is no
        // port. Valid ports are 1 to 65535.
        if (portStr.length() > 5 || !TextUtils.isDigitsOnly(portStr)) {
            return false;
        }
        int port = Integer.parseInt(portStr);
        return port > 0 && port < 65536;
    }

    /**
     * 验证端口段是否是端口段,端口段范围相同
     */
    public static boolean isEqualSizedPortRange(String sour_1, String des_1, String sour_2, String des_2) {
        if (isPortNumber(sour_1) && isPortNumber(des_1)
                && isPortNumber(sour_2) && isPortNumber(des_2)) {
            // Each range runs from sour to des inclusive of both ends. Example: 8000–8010 and
            // 9000–9010 both span 10, giving true, while 8010–8000 gives −10 and is rejected.
            int origin = Integer.parseInt(des_1) - Integer.parseInt(sour_1);
            int virtual = Integer.parseInt(des_2) - Integer.parseInt(sour_2);
            boolean twoPortsLegal = origin >= 0 && virtual >= 0;
            if (twoPortsLegal) {
                boolean equalSized = origin == virtual;
                return equalSized;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isVlanId(String vlanId) {
        if (TextUtils.isEmpty(vlanId)) {
            return false;
        }
        // The four-character limit keeps parseInt in range, and non-digit text is no ID. Accepted
        // IDs are 4 to 4094.
        if (vlanId.length() > 4 || !TextUtils.isDigitsOnly(vlanId)) {
            return false;
        }
        int vlanId_digit = Integer.parseInt(vlanId);
        return vlanId_digit > 3 && vlanId_digit < 4095;
    }

    public static boolean isVlanIdOrOne(String vlanId) {
        if (TextUtils.isEmpty(vlanId)) {
            return false;
        }
        if (vlanId.length() > 4 || !TextUtils.isDigitsOnly(vlanId)) {
            return false;
        }
        int vlanId_digit = Integer.parseInt(vlanId);
        // && binds tighter than ||, so the result is 4–4094 or exactly 1; "2" and "3" are
        // rejected.
        return vlanId_digit > 3 && vlanId_digit < 4095 || vlanId_digit == 1;
    }

    public static boolean isEmptyOrCidr(String excludeIp) {
        if (TextUtils.isEmpty(excludeIp)) {
            return true;
        }
        String cidrRegex = "(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})(\\.(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})){3}/([1-9]|[1-2][0-9]|3[0-2])";
        Pattern pattern = Pattern.compile(cidrRegex);
        Matcher matcher = pattern.matcher(excludeIp);
        return matcher.matches();
    }

    public static boolean isValidConnectionLimit(String connLimit) {
        if (TextUtils.isEmpty(connLimit)) {
            return false;
        }
        // The four-character cap keeps parseInt in range; the accepted limits are 1–1000, and
        // "0001" counts as 1.
        if (connLimit.length() > 4 || !TextUtils.isDigitsOnly(connLimit)) {
            return false;
        }
        int connLimit_int = Integer.parseInt(connLimit);
        return connLimit_int > 0 && connLimit_int < 1001;
    }

    public static boolean isMacAddress(String subnetMac) {
        // Six colon-separated hex pairs in either case; hyphen separators fail, and subnetMac must
        // be non-null.
        String macRegex = "^[A-Fa-f0-9]{2}(:[A-Fa-f0-9]{2}){5}$";
        Pattern pattern = Pattern.compile(macRegex);
        Matcher matcher = pattern.matcher(subnetMac);
        return matcher.matches();
    }
}

/*
 * Gathers host facts. getLocalIp picks a site-local IPv4 address for this machine, and getProperty
 * renders JVM memory, processor count, Java version, operating system and user directories as one
 * text block, with one labelled line per value.
 */
package iflytek.edu.bigdata.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

public class MachineUtil {

    /**
     * 获取本机内网 IPv4 地址，优先取 eth0 网卡
     * @return
     */
    public static String getLocalIp() {
        // Stays null if no interface qualifies and the host lookup also fails. Exceptions are
        // printed, not thrown, so callers can receive null.
        String localIp = null;

        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();

            while (allNetInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                String netName = netInterface.getName();
                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress ipTmp = addresses.nextElement();
                    // Accepts only IPv4 addresses that are site-local (10/8, 172.16/12,
                    // 192.168/16) and not loopback; the colon test matches what the Inet4Address
                    // check already ensures.
                    if (ipTmp != null && ipTmp instanceof Inet4Address && ipTmp.isSiteLocalAddress() && !ipTmp.isLoopbackAddress() && ipTmp.getHostAddress().indexOf(":") == -1) {
                        // An eth0 match returns at once. Otherwise the last qualifying address
                        // seen wins, e.g. with addresses on two non-eth0 interfaces the one
                        // enumerated later is kept.
                        if ("eth0".equalsIgnoreCase(netName)) {
                            return ipTmp.getHostAddress();
                        } else {
                            localIp = ipTmp.getHostAddress();
                        }
                    }
                }
            }

            // Falls back to the address the local host name resolves to, which can be a loopback
            // address when no interface qualified.
            if (StringUtil.isEmpty(localIp)) {
                localIp = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return localIp;
    }

    /**
     * 获取系统参数
     * @return
     * @throws UnknownHostException
     */
    public static String getProperty() throws UnknownHostException {
        StringBuilder builder = new StringBuilder();

        //本地运行环境
        Runtime r = Runtime.getRuntime();

        //java系统，系统参数对象
        Properties props = System.getProperties();

        // Dividing by 1024 twice in integer arithmetic gives whole megabytes, rounded down:
        // 268435456 bytes shows as 256MB and 1572863 bytes as 1MB.
        builder.append("JVM可以使用的总内存：").append(r.totalMemory() / 1024 / 1024 + "MB").append(System.lineSeparator());
        builder.append("JVM可以使用的剩余内存 ").append(r.freeMemory() / 1024 / 1024 + "MB").append(System.lineSeparator());
        builder.append("JVM可以使用的处理器个数：").append(r.availableProcessors()).append(System.lineSeparator());
        builder.append("Java的运行环境版本：").append(props.getProperty("java.version")).append(System.lineSeparator());

        builder.append("操作系统的名称：").append(props.getProperty("os.name")).append(System.lineSeparator());
        builder.append("操作系统的版本：").append(props.getProperty("os.version")).append(System.lineSeparator());
        builder.append("用户的主目录：").append(props.getProperty("user.home")).append(System.lineSeparator());
        builder.append("用户的当前工作目录：").append(props.getProperty("user.dir")).append(System.lineSeparator());
        return builder.toString();
    }
}

package iflytek.edu.bigdata.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * Shared single instance. SimpleDateFormat keeps internal state, and within this class it is
     * used only from synchronized methods.
     */
    public static final SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Each call builds a fresh formatter, so parseDate shares no parser state.
     */
    private static synchronized SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }


    /**
     * 获取当前日期
     *
     * @return 日期
     */
    public static synchronized Date getDate() {
        return new Date();
    }

    /**
     * 根据毫秒数获取时间戳
     *
     * @return 时间戳
     */
    public static synchronized Timestamp getTimestamp(long millis) {
        return new Timestamp(millis);
    }

    /**
     * 获取当前毫秒数
     *
     * @return 毫秒数
     */
    public static synchronized long getMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 日期转化为字符串
     *
     * @param date
     * @return 字符串
     */
    public static synchronized String formatDate(Date date) {
        return date_sdf.format(date);
    }

    /**
     * 字符串转化为指定格式日期
     *
     * @param src
     * @param pattern
     * @return
     * @throws ParseException
     */
    public static synchronized Date parseDate(String src, String pattern) throws ParseException {
        return getDateFormat(pattern).parse(src);
    }


    /**
     * 以当前日期为起始点，n天以后或者之前的日期
     *
     * @param num
     * @return
     */
    public static synchronized Date dayAdd(int num) {
        // Calendar carries over month and year, and the time of day is kept. For example, num = -1
        // on the 1st of March gives the last day of February.
        Calendar cal = Calendar.getInstance();
        //dateTime 以当前日期为起止点
        cal.add(Calendar.DAY_OF_MONTH, num);
        return cal.getTime();
    }

    /**
     * 以指定日期向后或向前推num天
     *
     * @param isDate 时间
     * @param num    day
     * @return
     */
    public static synchronized Date dayAdd(Date isDate, int num) {
        // Same as dayAdd(int) but relative to isDate, which must not be null.
        Calendar cal = Calendar.getInstance();
        cal.setTime(isDate);
        cal.add(Calendar.DAY_OF_MONTH, num);
        return cal.getTime();
    }


}

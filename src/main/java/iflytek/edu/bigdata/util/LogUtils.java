/*
 * Sends logging through two named SLF4J loggers, infoLog and errorLog, held by one instance
 * created at class load and returned by getLogger. Every error overload writes to errorLog and
 * then passes the message to CentralDataProcess.reportLogData, with an optional task id and log
 * type. The overloads without taskId and logType pass nulls. Info output stays local.
 */
package iflytek.edu.bigdata.util;

import iflytek.edu.bigdata.process.CentralDataProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志门面模式
 *
 */
public class LogUtils {

    private Logger infoLogger = null;

    private Logger errorLogger = null;

    /**
     * Created with the single instance, so every error report goes through this one
     * CentralDataProcess.
     */
    private CentralDataProcess centralDataProcess = new CentralDataProcess();

    private static LogUtils logUtils = new LogUtils();

    private LogUtils() {
        if (infoLogger == null) {
            infoLogger = LoggerFactory.getLogger("infoLog");
        }
        if (errorLogger == null) {
            errorLogger = LoggerFactory.getLogger("errorLog");
        }

    }

    public synchronized static LogUtils getLogger() {
        return logUtils;
    }


    public void error(String msg, Exception e) {
        error(null, null, msg, e);
    }

    /**
     * Calls e.getMessage() for the report, so e must not be null.
     */
    public void error(String taskId, Integer logType, String msg, Exception e) {
        errorLogger.error(msg, e);

        centralDataProcess.reportLogData(taskId, logType, msg, e.getMessage());
    }

    public void error(String msg, Object... objects) {
        error(null, null, msg, objects);
    }

    public void error(String taskId, Integer logType, String msg, Object... objects) {
        errorLogger.error(msg, objects);

        // {} becomes %s, so the report carries the values as the log file does.
        String message = format(msg, objects);

        centralDataProcess.reportLogData(taskId, logType, message, message);
    }

    private String format(String msg, Object... objects) {
        // A literal % in msg is doubled first, so String.format keeps it as text.
        msg = msg.replace("%", "%%").replaceAll("\\{\\}", "%s");
        // Example: msg "rate 5% for {}" with argument 7 becomes "rate 5%% for %s" and then "rate
        // 5% for 7". With fewer objects than placeholders, String.format throws.
        return String.format(msg, objects);
    }

    public void error(String msg) {
        error(null, null, msg);
    }

    public void error(String taskId, Integer logType, String msg) {
        errorLogger.error(msg);

        centralDataProcess.reportLogData(taskId, logType, msg, msg);
    }


    public void info(String msg, Object... objects) {
        infoLogger.info(msg, objects);
    }


    public void info(String msg) {
        infoLogger.info(msg);
    }

    public void sql(String msg){
        infoLogger.error(msg);
    }


}

/*
 * Starts the agent by loading the custom settings from the working directory and then bringing up
 * the Spring context.
 */
package iflytek.edu.bigdata;

import iflytek.edu.bigdata.util.prop.CustomConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 数据下发客户端启动类：先读取工作目录下的 config/customConfig.properties，再启动Spring上下文，
 * 由 DataSyncTask 注册清理、下发拉取和心跳三个定时任务。
 */
@SpringBootApplication
public class AgentApplication {

    public static void main(String[] args) {
        // Settings are loaded first so they are in place before any bean runs.
        CustomConfig.init(System.getProperty("user.dir"));
        SpringApplication.run(AgentApplication.class, args);
    }
}

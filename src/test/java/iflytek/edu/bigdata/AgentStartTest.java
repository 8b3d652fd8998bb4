package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import iflytek.edu.bigdata.task.DataSyncTask;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class AgentStartTest extends AgentTestSupport {

    @Test
    void contextComesUpWithTheThreeJobsOfDataSyncTask() {
        try (ConfigurableApplicationContext context = SpringApplication.run(AgentApplication.class)) {
            assertNotNull(context.getBean(DataSyncTask.class));
            int jobs = context.getBeansOfType(ScheduledTaskHolder.class).values().stream()
                    .mapToInt(holder -> holder.getScheduledTasks().size()).sum();
            assertEquals(3, jobs);
        }
    }
}

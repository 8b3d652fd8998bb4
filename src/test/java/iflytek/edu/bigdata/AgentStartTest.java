/*
 * Checks start-up: the Spring context must come up with exactly three scheduled jobs, and
 * CustomConfig.init must reject a non-numeric setting.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iflytek.edu.bigdata.task.DataSyncTask;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class AgentStartTest extends AgentTestSupport {

    @Test
    void contextComesUpWithTheThreeJobsOfDataSyncTask() {
        try (ConfigurableApplicationContext context = SpringApplication.run(AgentApplication.class)) {
            assertNotNull(context.getBean(DataSyncTask.class));
            // Sums the tasks of every ScheduledTaskHolder bean, so the count holds however the
            // scheduler beans are split.
            int jobs = context.getBeansOfType(ScheduledTaskHolder.class).values().stream()
                    .mapToInt(holder -> holder.getScheduledTasks().size()).sum();
            assertEquals(3, jobs);
        }
    }

    @Test
    void aSettingThatIsNotANumberStopsTheStart() throws Exception {
        File config = new File("target/test-work/bad-config/config/customConfig.properties");
        // Copies the test config into its own work directory with retry_count made non-numeric,
        // leaving the shared test resources untouched.
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(new File("src/test/resources/config/customConfig.properties"), "UTF-8")
                .replace("retry_count=1", "retry_count=one"), "UTF-8");
        try {
            assertThrows(IllegalStateException.class, () -> CustomConfig.init("target/test-work/bad-config"));
        } finally {
            // CustomConfig is static and shared by every test, so the valid test settings are
            // reloaded even when the assertion fails.
            CustomConfig.init("src/test/resources");
        }
    }
}

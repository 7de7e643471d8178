/*
 * Boots ExampleApplication with the test's own hook in place of the default one. The hook is
 * wrapped as a Mockito spy so that tests can verify and stub hook calls. Tests drive the HTTP
 * endpoints through MockMvc and also call the registrar and store directly. Scheduling state is
 * shared by all tests in the context, so after each test both example tasks are unscheduled. A
 * refused request surfaces as a NestedServletException, whose cause is what the endpoint threw.
 * The nested class starts a second context with every endpoint moved under /jobs.
 */
package com.zenbetec.schedule.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zenbetec.schedule.DynamicScheduledTaskHook;
import com.zenbetec.schedule.DynamicScheduledTaskRegistrar;
import com.zenbetec.schedule.ScheduledStrategy;
import com.zenbetec.schedule.ScheduledStrategyStore;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

/**
 * <p>示例应用上的各个接口、钩子与调度规则</p>
 */
@SpringBootTest(classes = {ExampleApplication.class, ExampleApplicationTest.TaskHook.class})
@AutoConfigureMockMvc
class ExampleApplicationTest {

    private static final String REPORT = "reportJobs.report";

    private static final String FAIL = "reportJobs.fail";

    /**
     * <p>应用自己的钩子，取代DefaultDynamicScheduledTaskHook，执行id即任务名称</p>
     */
    static class TaskHook implements DynamicScheduledTaskHook {

        /**
         * Using the task name as the execution id means onSucess and onFail receive the task name.
         * That is why verifications can match REPORT and FAIL directly.
         */
        @Override
        public String onExecute(String task) {
            return task;
        }

        @Override
        public void onSucess(String taskId) {
        }

        @Override
        public void onFail(String taskId, Exception e) {
        }

        @Override
        public void onCancel(String taskId) {
        }
    }

    @Autowired
    private MockMvc mockMvc;

    // SpyBean keeps the real hook methods running while recording their calls, and doReturn can
    // still override onExecute.
    @SpyBean
    private TaskHook hook;

    @Autowired
    private DynamicScheduledTaskRegistrar registrar;

    @Autowired
    private ScheduledStrategyStore store;

    @AfterEach
    void unscheduleAll() throws Exception {
        // Without this, a 20 ms task left by one test would keep calling the hook in the next test
        // and upset its verifications.
        mockMvc.perform(delete("/zenbetec/schedule").param("task", REPORT));
        mockMvc.perform(delete("/zenbetec/schedule").param("task", FAIL));
    }

    @Test
    void listsEveryTaskWithItsStrategy() throws Exception {
        // A 60-second delay and initial delay set a strategy without any run happening during the
        // test.
        mockMvc.perform(post("/zenbetec/schedule/delay").param("task", REPORT).param("fixedDelay", "60000")
                .param("initialDelay", "60000"));
        mockMvc.perform(get("/zenbetec/schedule"))
                .andExpect(jsonPath("$['reportJobs.report'].fixedDelay").value(60000))
                .andExpect(jsonPath("$['reportJobs.fail'].fixedDelay").value(-1))
                .andExpect(jsonPath("$['reportJobs.fail'].cron").value(""));
    }

    @Test
    void cronRunsTheTaskAndAnInvalidCronLeavesItsSchedule() throws Exception {
        // The six-field cron fires every second, so one success is expected within 2.5 s.
        mockMvc.perform(post("/zenbetec/schedule/cron").param("task", REPORT).param("cron", "* * * * * *"))
                .andExpect(jsonPath("$['reportJobs.report'].cron").value("* * * * * *"));
        verify(hook, timeout(2500)).onSucess(REPORT);

        // The bad cron is refused with IllegalArgumentException. The listing afterwards still
        // shows the earlier cron, so the old schedule survives the failed attempt.
        assertThat(refused(post("/zenbetec/schedule/cron").param("task", REPORT).param("cron", "nonsense")))
                .isInstanceOf(IllegalArgumentException.class);
        mockMvc.perform(get("/zenbetec/schedule"))
                .andExpect(jsonPath("$['reportJobs.report'].cron").value("* * * * * *"));
    }

    @Test
    void fixedDelayRunsTheTaskRepeatedly() throws Exception {
        mockMvc.perform(post("/zenbetec/schedule/delay").param("task", REPORT).param("fixedDelay", "20"))
                .andExpect(jsonPath("$['reportJobs.report'].fixedDelay").value(20));
        // Three runs at a 20 ms delay need about 60 ms plus run time, well under the two-second
        // timeout.
        verify(hook, timeout(2000).atLeast(3)).onSucess(REPORT);
    }

    @Test
    void fixedRateRunsTheTaskRepeatedlyAndARefusedRateKeepsTheTask() throws Exception {
        // A zero rate is refused, yet the task stays registered.
        assertThat(refused(post("/zenbetec/schedule/rate").param("task", REPORT).param("fixedRate", "0")))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(registrar.listTasks()).contains(REPORT);
        mockMvc.perform(post("/zenbetec/schedule/rate").param("task", REPORT).param("fixedRate", "20")
                .param("initialDelay", "10"))
                .andExpect(jsonPath("$['reportJobs.report'].fixedRate").value(20));
        verify(hook, timeout(2000).atLeast(3)).onSucess(REPORT);
    }

    @Test
    void unscheduleStopsTheTaskAndKeepsItListed() throws Exception {
        mockMvc.perform(post("/zenbetec/schedule/rate").param("task", REPORT).param("fixedRate", "20"));
        // Waiting for a first run shows the task was live before it is stopped.
        verify(hook, timeout(2000)).onExecute(REPORT);

        mockMvc.perform(delete("/zenbetec/schedule").param("task", REPORT))
                .andExpect(jsonPath("$['reportJobs.report'].fixedRate").value(-1));
        // Earlier calls are cleared so never() looks only at the 200 ms after the delete.
        clearInvocations(hook);
        verify(hook, after(200).never()).onExecute(REPORT);
    }

    @Test
    void executeRunsOnceNowAndRestoresTheStrategyEvenWhenTheRunFails() throws Exception {
        // The exec request runs the task once before returning, so onSucess is verified without a
        // timeout.
        mockMvc.perform(post("/zenbetec/schedule/exec").param("task", REPORT)).andExpect(status().isOk());
        verify(hook).onSucess(REPORT);

        mockMvc.perform(post("/zenbetec/schedule/delay").param("task", FAIL).param("fixedDelay", "60000")
                .param("initialDelay", "60000"));
        // The task's own exception comes back as the cause. onFail is called, and the stored 60000
        // ms delay is still in place afterwards.
        assertThat(refused(post("/zenbetec/schedule/exec").param("task", FAIL)))
                .isInstanceOf(IllegalStateException.class);
        verify(hook).onFail(eq(FAIL), any());
        assertThat(registrar.getScheduledStrategyMap().get(FAIL).getFixedDelay()).isEqualTo(60000);
    }

    @Test
    void hookReturningNullSkipsTheRun() throws Exception {
        // doReturn stubs the spy without invoking the real onExecute. A null execution id makes
        // the registrar skip the run, so fail() never throws and onFail stays uncalled.
        doReturn(null).when(hook).onExecute(FAIL);
        mockMvc.perform(post("/zenbetec/schedule/exec").param("task", FAIL)).andExpect(status().isOk());
        verify(hook, never()).onFail(any(), any());
    }

    @Test
    void applicationHookReplacesTheDefault(@Autowired ApplicationContext context) {
        // Only the application's hook exists, so no default hook bean was created beside it.
        assertThat(context.getBeansOfType(DynamicScheduledTaskHook.class).values()).containsExactly(hook);
    }

    @Test
    void unknownTaskIsRefused() {
        // The expected message is spelled exactly as the registrar produces it.
        assertThat(refused(post("/zenbetec/schedule/exec").param("task", "nope")))
                .hasMessage("No task with name nope is registerred");
    }

    @Test
    void registrarRules() {
        // Each case stores the strategy under "rules" and expects reschedule to throw
        // IllegalArgumentException with this message.
        assertThat(refused(ScheduledStrategy.builder().cron("0 0 0 1 1 *").fixedRate(1000).build()))
                .startsWith("Exactly one of");
        assertThat(refused(ScheduledStrategy.builder().cron("0 0 0 1 1 *").initialDelay(0).build()))
                .isEqualTo("'initialDelay' not supported for cron triggers");
        assertThat(refused(ScheduledStrategy.builder().initialDelay(0).initialDelayString("5").fixedRate(1000).build()))
                .isEqualTo("Specify 'initialDelay' or 'initialDelayString', not both");
        assertThat(refused(ScheduledStrategy.builder().fixedDelayString("soon").build()))
                .isEqualTo("Invalid fixedDelayString value \"soon\" - cannot parse into integer");

        // The string forms are parsed into numbers: "60000" becomes an interval of 60000 and
        // "30000" an initial delay of 30000. The first returned ScheduledTask holds that
        // IntervalTask.
        IntervalTask parsed = (IntervalTask) reschedule(ScheduledStrategy.builder().fixedRateString("60000")
                .initialDelayString("30000").build()).iterator().next().getTask();
        assertThat(parsed.getInterval()).isEqualTo(60000);
        assertThat(parsed.getInitialDelay()).isEqualTo(30000);
    }

    // The extra properties give this nested class its own context, with all five endpoints moved
    // under /jobs.
    @Nested
    @TestPropertySource(properties = {"zenbetec.schedule.path=/jobs", "zenbetec.schedule.cron.path=/jobs/cron",
            "zenbetec.schedule.delay.path=/jobs/delay", "zenbetec.schedule.rate.path=/jobs/rate",
            "zenbetec.schedule.exec.path=/jobs/exec"})
    class MovedPaths {

        @Autowired
        private MockMvc movedMockMvc;

        @Test
        void endpointsFollowThePathProperties() throws Exception {
            movedMockMvc.perform(get("/jobs")).andExpect(status().isOk());
            // This cron fires only at midnight on January 1, and the later 60-second delays keep
            // the task from running during the test.
            movedMockMvc.perform(post("/jobs/cron").param("task", REPORT).param("cron", "0 0 0 1 1 *"))
                    .andExpect(status().isOk());
            movedMockMvc.perform(post("/jobs/delay").param("task", REPORT).param("fixedDelay", "60000")
                    .param("initialDelay", "60000")).andExpect(status().isOk());
            movedMockMvc.perform(post("/jobs/rate").param("task", REPORT).param("fixedRate", "60000")
                    .param("initialDelay", "60000")).andExpect(status().isOk());
            movedMockMvc.perform(post("/jobs/exec").param("task", REPORT)).andExpect(status().isOk());
            movedMockMvc.perform(delete("/jobs").param("task", REPORT)).andExpect(status().isOk());
        }
    }

    // Returns the cause, which is the exception the endpoint itself threw.
    private Throwable refused(MockHttpServletRequestBuilder request) {
        return assertThrows(NestedServletException.class, () -> mockMvc.perform(request)).getCause();
    }

    private String refused(ScheduledStrategy strategy) {
        return assertThrows(IllegalArgumentException.class, () -> reschedule(strategy)).getMessage();
    }

    /**
     * 以不执行任何操作的Runnable注册名为rules的任务，不影响示例任务
     */
    private Set<ScheduledTask> reschedule(ScheduledStrategy strategy) {
        // reschedule takes only a name and a runnable, so the strategy has to reach the registrar
        // through the store first.
        store.updateScheduledStrategy("rules", strategy);
        return registrar.reschedule("rules", () -> { });
    }
}

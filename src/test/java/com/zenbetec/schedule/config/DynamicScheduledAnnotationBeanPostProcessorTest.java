/*
 * Starts a plain annotation-config context with dynamic scheduling enabled. Its strategy store is
 * seeded with a 20 ms fixed rate for "jobs.stored" only. The test then checks that the seeded
 * method runs at least three times within two seconds and that both marked methods are registered
 * under bean-dot-method names. It also checks that the method with no stored strategy never runs.
 */
package com.zenbetec.schedule.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenbetec.schedule.DynamicScheduledTaskRegistrar;
import com.zenbetec.schedule.ScheduledStrategy;
import com.zenbetec.schedule.ScheduledStrategyStore;
import com.zenbetec.schedule.annotation.DynamicScheduled;
import com.zenbetec.schedule.example.ExampleApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>启动时按存储的策略调度带注解的方法</p>
 */
class DynamicScheduledAnnotationBeanPostProcessorTest {

    @Configuration
    @EnableDynamicScheduling
    static class Application {

        @Bean
        public ScheduledStrategyStore scheduledStrategyStore() {
            // The example's in-memory store is reused by calling its factory method directly. The
            // seeding happens while beans are created, before the refresh event that triggers
            // registration.
            ScheduledStrategyStore store = new ExampleApplication().scheduledStrategyStore();
            // The key is the bean name "jobs" (from the jobs() factory method) plus the method
            // name.
            store.updateScheduledStrategy("jobs.stored", ScheduledStrategy.builder().fixedRate(20).build());
            return store;
        }

        @Bean
        public Jobs jobs() {
            return new Jobs();
        }
    }

    static class Jobs {

        /**
         * Three runs at a 20 ms rate take about 60 ms, well inside the two-second await.
         */
        final CountDownLatch storedRuns = new CountDownLatch(3);

        final CountDownLatch unstoredRuns = new CountDownLatch(1);

        @DynamicScheduled
        public void stored() {
            storedRuns.countDown();
        }

        /**
         * The repeated annotation still yields a single task, and the listTasks check expects
         * exactly one "jobs.unstored".
         */
        @DynamicScheduled
        @DynamicScheduled
        public void unstored() {
            unstoredRuns.countDown();
        }
    }

    @Test
    void schedulesEachMarkedMethodAfterItsStoredStrategyAtStart() throws InterruptedException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
            Jobs jobs = context.getBean(Jobs.class);
            assertThat(jobs.storedRuns.await(2, TimeUnit.SECONDS)).isTrue();
            assertThat(context.getBean(DynamicScheduledTaskRegistrar.class).listTasks())
                    .containsExactlyInAnyOrder("jobs.stored", "jobs.unstored");
            // The count is still 1, so the test expects a task without a stored strategy to be
            // registered but never run.
            assertThat(jobs.unstoredRuns.getCount()).isEqualTo(1);
        }
    }
}

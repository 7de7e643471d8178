/*
 * Example Spring Boot application with dynamic scheduling enabled. Its strategy store keeps
 * strategies in a map captured by an anonymous ScheduledStrategyStore. It also declares a
 * component whose two marked methods become the tasks "reportJobs.report" and "reportJobs.fail".
 */
package com.zenbetec.schedule.example;

import com.google.common.collect.Maps;
import com.zenbetec.schedule.ScheduledStrategy;
import com.zenbetec.schedule.ScheduledStrategyStore;
import com.zenbetec.schedule.annotation.DynamicScheduled;
import com.zenbetec.schedule.config.EnableDynamicScheduling;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * <p>示例应用：启用动态调度，调度策略保存在内存的Map中，提供两个动态调度的任务</p>
 */
@SpringBootApplication
@EnableDynamicScheduling
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ScheduledStrategyStore scheduledStrategyStore() {
        // The map lives as long as the store bean; a key never updated reads back as null.
        Map<String, ScheduledStrategy> strategies = Maps.newHashMap();
        return new ScheduledStrategyStore() {
            @Override
            public ScheduledStrategy getScheduledStratygy(String scheduleKey) {
                return strategies.get(scheduleKey);
            }

            @Override
            public void updateScheduledStrategy(String scheduleKey, ScheduledStrategy scheduledStrategy) {
                strategies.put(scheduleKey, scheduledStrategy);
            }
        };
    }

    /**
     * <p>示例任务：reportJobs.report 每次运行打印一行日志，reportJobs.fail 每次运行都抛出异常</p>
     */
    @Component("reportJobs")
    public static class ReportJobs {

        private static final Logger log = LoggerFactory.getLogger(ReportJobs.class);

        /**
         * The component name "reportJobs" and this method name form the task key the tests use.
         */
        @DynamicScheduled
        public void report() {
            log.info("report done");
        }

        @DynamicScheduled
        public void fail() {
            throw new IllegalStateException("report failed");
        }
    }
}

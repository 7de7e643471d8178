/*
 * Extends Spring's task registrar so tasks can be scheduled, cancelled and rescheduled by name
 * while the application runs. Three maps keyed by task name hold the runnable, the live scheduled
 * handle and the strategy it was scheduled with. reschedule reads the strategy from the store,
 * cancels the existing schedule through validateTask, and creates a cron, fixed-delay or
 * fixed-rate task through the named schedule methods. Those methods call the parent to schedule
 * the task and record the result with updateRegistry.
 */
package com.zenbetec.schedule;

import com.google.common.collect.Maps;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>定时任务注册类</p>
 */
public class  DynamicScheduledTaskRegistrar extends ScheduledTaskRegistrar {

    private static final Logger log = LoggerFactory.getLogger(DynamicScheduledTaskRegistrar.class);

    @Resource
    private ScheduledStrategyStore scheduledStrategyStore;

    @Resource
    private DynamicScheduledTaskHook dynamicScheduledTaskHook;

    /**
     * validateTask never removes a runnable entry, so a task stays listed and can be rescheduled
     * after its schedule is removed.
     */
    private Map<String, Runnable> scheduledRunnableMap = Maps.newHashMap();

    private Map<String, ScheduledTask> scheduledTaskMap = Maps.newHashMap();

    private Map<String, ScheduledStrategy> scheduledStrategyMap = Maps.newHashMap();

    /**
     * With a new runnable nothing is cancelled and that runnable is returned as is; with null, the
     * name must already be registered, and its current schedule is cancelled and its strategy
     * dropped before the registered runnable is returned.
     */
    private Runnable validateTask(String name, Runnable runnable) {
        if (runnable != null) {
            return runnable;
        } else {
            // Assert.isTrue throws IllegalArgumentException with this message for an unknown name.
            Assert.isTrue(scheduledRunnableMap.containsKey(name), "No task with name " + name + " is registerred");

            Runnable existingRunnable = scheduledRunnableMap.get(name);
            ScheduledTask existingTask = scheduledTaskMap.remove(name);
            scheduledStrategyMap.remove(name);

            if (existingTask != null) {
                existingTask.cancel();
            }
            return existingRunnable;
        }
    }

    public Set<String> listTasks() {
        // Returns the live key set, so later registrations show through to a caller holding it.
        return scheduledRunnableMap.keySet();
    }

    private void updateRegistry(String name, Runnable runnable, ScheduledTask task, ScheduledStrategy strategy) {
        this.scheduledRunnableMap.put(name, runnable);
        this.scheduledTaskMap.put(name, task);
        this.scheduledStrategyMap.put(name, strategy);
    }

    public void registerTaskRunnable(String name, Runnable runnable) {
        this.scheduledRunnableMap.put(name, runnable);
    }

    public Runnable getTaskRunnable(String name) {
        return this.scheduledRunnableMap.get(name);
    }

    public ScheduledTask scheduleCronTask(String name, CronTask task, ScheduledStrategy strategy) {
        Runnable runnable = validateTask(name, task.getRunnable());
        // The parent registrar does the actual scheduling; the returned handle is what
        // validateTask later cancels.
        ScheduledTask scheduledTask = super.scheduleCronTask(task);
        updateRegistry(name, runnable, scheduledTask, strategy);
        return scheduledTask;
    }

    public ScheduledTask scheduleFixedDelayTask(String name, IntervalTask task, ScheduledStrategy strategy) {
        Runnable runnable = validateTask(name, task.getRunnable());
        ScheduledTask scheduledTask = super.scheduleFixedDelayTask(task);
        updateRegistry(name, runnable, scheduledTask, strategy);
        return scheduledTask;
    }

    public ScheduledTask scheduleFixedRateTask(String name, IntervalTask task, ScheduledStrategy strategy) {
        Runnable runnable = validateTask(name, task.getRunnable());
        ScheduledTask scheduledTask = super.scheduleFixedRateTask(task);
        updateRegistry(name, runnable, scheduledTask, strategy);
        return scheduledTask;
    }

    public ScheduledStrategy recoverScheduledStrategy(String name) {
        ScheduledStrategy strategy = scheduledStrategyStore.getScheduledStratygy(name);
        if (strategy == null) {
            log.warn("Task schedule strategy of [{}] is not configured, which will not be scheduled", name);
            strategy = ScheduledStrategy.builder().build();
        }

        return strategy;
    }

    /**
     * 按当前配置重新调度任务
     *
     * @param task 任务名称
     * @param newRunnable 任务的Runnable，为null时取已注册的任务并取消其当前调度
     */
    public Set<ScheduledTask> reschedule(String task, Runnable newRunnable) {
        Set<ScheduledTask> tasks = new LinkedHashSet<ScheduledTask>(4);

        // 当前配置
        ScheduledStrategy strategy = scheduledStrategyStore.getScheduledStratygy(task);

        // A missing strategy is replaced by an empty one with a warning, so the checks below still
        // run.
        if (strategy == null) {
            log.warn("Task schedule strategy of [{}] is not configured, which will not be scheduled", task);
            strategy = ScheduledStrategy.builder().build();
        }

        // 获取任务
        Runnable runnable = validateTask(task, newRunnable);

        boolean processedSchedule = false;
        String errorMessage =
                "Exactly one of the 'cron', 'fixedDelay(String)', or 'fixedRate(String)' attributes is required";

        // 初始延时
        long initialDelay = strategy.getInitialDelay();
        String initialDelayString = strategy.getInitialDelayString();
        if (StringUtils.hasText(initialDelayString)) {
            // A negative numeric initialDelay is read as unset, so the string form is only
            // accepted when the number is negative.
            Assert.isTrue(initialDelay < 0, "Specify 'initialDelay' or 'initialDelayString', not both");
            try {
                initialDelay = Long.parseLong(initialDelayString);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid initialDelayString value \"" + initialDelayString +
                        "\" - cannot parse into integer");
            }
        }

        // Check cron expression
        String cron = strategy.getCron();

        if (StringUtils.hasText(cron)) {
            // Cron triggers take no initial delay, so the value must be exactly -1 here.
            Assert.isTrue(initialDelay == -1, "'initialDelay' not supported for cron triggers");
            processedSchedule = true;

            // An empty zone falls back to the JVM default time zone; otherwise
            // StringUtils.parseTimeZoneString resolves the id and rejects one it cannot parse.
            String zone = strategy.getZone();
            TimeZone timeZone;
            if (StringUtils.hasText(zone)) {
                timeZone = StringUtils.parseTimeZoneString(zone);
            } else {
                timeZone = TimeZone.getDefault();
            }

            tasks.add(scheduleCronTask(task, new CronTask(runnable, new CronTrigger(cron, timeZone)), strategy));
        }

        // At this point we don't need to differentiate between initial delay set or not anymore
        if (initialDelay < 0) {
            initialDelay = 0;
        }

        // Check fixed delay
        long fixedDelay = strategy.getFixedDelay();
        // A fixedDelay of 0 or more counts as set; a negative value means not configured.
        if (fixedDelay >= 0) {
            // Each schedule check asserts nothing was scheduled before it, so a strategy combining
            // cron with a delay fails here after the cron task was already scheduled and recorded.
            Assert.isTrue(!processedSchedule, errorMessage);
            processedSchedule = true;
            tasks.add(scheduleFixedDelayTask(task, new IntervalTask(runnable, fixedDelay, initialDelay), strategy));
        }

        String fixedDelayString = strategy.getFixedDelayString();
        if (StringUtils.hasText(fixedDelayString)) {
            Assert.isTrue(!processedSchedule, errorMessage);
            processedSchedule = true;
            try {
                // The string form takes effect only when the numeric fixedDelay was negative,
                // since the assertion above rejects both being set.
                fixedDelay = Long.parseLong(fixedDelayString);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid fixedDelayString value \"" + fixedDelayString + "\" - cannot parse into integer");
            }
            tasks.add(scheduleFixedDelayTask(task, new IntervalTask(runnable, fixedDelay, initialDelay), strategy));
        }

        // Check fixed rate
        long fixedRate = strategy.getFixedRate();
        // Fixed rate follows the same number-then-string pattern; with fixedRate 1000 and
        // initialDelay 0, runs are spaced 1000 milliseconds apart measured from start to start.
        if (fixedRate >= 0) {
            Assert.isTrue(!processedSchedule, errorMessage);
            processedSchedule = true;
            tasks.add(scheduleFixedRateTask(task, new IntervalTask(runnable, fixedRate, initialDelay), strategy));
        }
        String fixedRateString = strategy.getFixedRateString();
        if (StringUtils.hasText(fixedRateString)) {
            Assert.isTrue(!processedSchedule, errorMessage);
            processedSchedule = true;
            try {
                fixedRate = Long.parseLong(fixedRateString);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid fixedRateString value \"" + fixedRateString + "\" - cannot parse into integer");
            }
            tasks.add(scheduleFixedRateTask(task, new IntervalTask(runnable, fixedRate, initialDelay), strategy));
        }

        // Check whether we had anything to schedule...
        if (!processedSchedule) {
            log.warn(errorMessage);
            registerTaskRunnable(task, runnable);
        }

        return tasks;
    }

    public DynamicScheduledTaskHook getDynamicScheduledTaskHook() {
        return dynamicScheduledTaskHook;
    }

    /**
     * Returns the live map, holding entries only for tasks scheduled at the moment; a cancelled
     * task has no entry.
     */
    public Map<String, ScheduledStrategy> getScheduledStrategyMap() {
        return scheduledStrategyMap;
    }
}

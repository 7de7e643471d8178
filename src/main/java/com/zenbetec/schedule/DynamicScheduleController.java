/*
 * Exposes HTTP endpoints that change how a named task is scheduled while the application runs.
 * Each write endpoint first saves a new strategy in the store and then asks the registrar to
 * reschedule the task with a null runnable. The registrar then cancels the current schedule,
 * reuses the registered runnable and schedules it from the strategy just saved. The endpoint paths
 * come from properties with the shown defaults.
 */
package com.zenbetec.schedule;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>基于注解，动态修改任务调度的控制类</p>
 */
@RestController
public class DynamicScheduleController {

    /**
     * Set through the setter below rather than injected, so it must be set before any request
     * arrives.
     */
    private DynamicScheduledTaskRegistrar dynamicScheduledTaskRegistrar;

    @Resource
    private ScheduledStrategyStore scheduledStrategyStore;

    /**
     * 设置cron表达式
     *
     * @return 当前所有任务
     */
    @PostMapping("${zenbetec.schedule.cron.path:/zenbetec/schedule/cron}")
    public Map<String, ScheduledStrategy> scheduleCron(@RequestParam String task, @RequestParam String cron) {
        // 校验cron表达式，非法时抛出异常
        new CronSequenceGenerator(cron);

        // 更新调度信息
        scheduledStrategyStore.updateScheduledStrategy(task, ScheduledStrategy.builder().cron(cron).build());
        // Passing null makes the registrar reuse the runnable already registered under this name,
        // so an unknown task name fails its assertion here after the strategy was already saved.
        dynamicScheduledTaskRegistrar.reschedule(task, null);

        return listSchedule();
    }

    /**
     * 停止任务调度
     *
     * @return 当前所有任务
     */
    @DeleteMapping("${zenbetec.schedule.path:/zenbetec/schedule}")
    public Map<String, ScheduledStrategy> unschedule(@RequestParam String task) {
        // The registrar cancels the current schedule and schedules again from this empty strategy;
        // the runnable stays registered, so the task still appears in the listing.
        scheduledStrategyStore.updateScheduledStrategy(task, ScheduledStrategy.builder().build());
        dynamicScheduledTaskRegistrar.reschedule(task, null);

        return listSchedule();
    }

    /**
     * 立刻执行一次
     */
    @PostMapping("${zenbetec.schedule.exec.path:/zenbetec/schedule/exec}")
    public void execute(@RequestParam String task) {
        // The saved strategy is kept so the finally block can restore it whether or not the run
        // throws.
        ScheduledStrategy strategy = scheduledStrategyStore.getScheduledStratygy(task);
        scheduledStrategyStore.updateScheduledStrategy(task, ScheduledStrategy.builder().build());
        // Cancelling the schedule first stops further scheduled runs during the manual run below,
        // which executes synchronously on the request thread.
        dynamicScheduledTaskRegistrar.reschedule(task, null);
        try {
            dynamicScheduledTaskRegistrar.getTaskRunnable(task).run();
        } finally {
            // Saving the old strategy back and rescheduling restores the task's previous timing.
            scheduledStrategyStore.updateScheduledStrategy(task, strategy);
            dynamicScheduledTaskRegistrar.reschedule(task, null);
        }
    }

    /**
     * 设置固定的延时
     *
     * @return 当前所有任务
     */
    @PostMapping("${zenbetec.schedule.delay.path:/zenbetec/schedule/delay}")
    public Map<String, ScheduledStrategy> scheduleFixedDelay(@RequestParam String task,
                                         @RequestParam(defaultValue = "0") Long initialDelay,
                                         @RequestParam Long fixedDelay) {

        // initialDelay defaults to 0 when the request omits it; with fixedDelay 5000 the registrar
        // schedules an interval task that starts at once and waits 5000 milliseconds between the
        // end of one run and the start of the next.
        scheduledStrategyStore.updateScheduledStrategy(task, ScheduledStrategy.builder()
                .initialDelay(initialDelay)
                .fixedDelay(fixedDelay)
                .build());
        dynamicScheduledTaskRegistrar.reschedule(task, null);

        return listSchedule();
    }

    /**
     * 设置固定的频率
     *
     * @return 当前所有任务
     */
    @PostMapping("${zenbetec.schedule.rate.path:/zenbetec/schedule/rate}")
    public Map<String, ScheduledStrategy> scheduleRate(@RequestParam String task,
                                     @RequestParam(defaultValue = "0") Long initialDelay,
                                     @RequestParam Long fixedRate) {

        // Same as the fixed-delay endpoint, but the spacing is measured between the starts of
        // runs.
        scheduledStrategyStore.updateScheduledStrategy(task, ScheduledStrategy.builder()
                .initialDelay(initialDelay)
                .fixedRate(fixedRate)
                .build());
        dynamicScheduledTaskRegistrar.reschedule(task, null);

        return listSchedule();
    }

    /**
     * 查看当前调度情况
     *
     * @return 当前所有任务及其调度策略
     */
    @GetMapping("${zenbetec.schedule.path:/zenbetec/schedule}")
    public Map<String, ScheduledStrategy> listSchedule() {
        Map<String, ScheduledStrategy> result = Maps.newHashMap();
        Map<String, ScheduledStrategy> scheduled = dynamicScheduledTaskRegistrar.getScheduledStrategyMap();
        // Every registered task appears, including ones with no current schedule, which are shown
        // with an empty strategy.
        dynamicScheduledTaskRegistrar.listTasks()
                                     .forEach(task -> result.put(task, scheduled.containsKey(task)
                                            ? scheduled.get(task) : ScheduledStrategy.builder().build()));
        return result;
    }

    public void setDynamicScheduledTaskRegistrar(DynamicScheduledTaskRegistrar
                                                         dynamicScheduledTaskRegistrar) {
        this.dynamicScheduledTaskRegistrar = dynamicScheduledTaskRegistrar;
    }
}

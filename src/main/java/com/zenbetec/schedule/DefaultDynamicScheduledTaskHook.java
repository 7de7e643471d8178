/*
 * Times each task run: the id handed out before a run is the start time in epoch milliseconds, and
 * the success, failure and cancel callbacks parse it back and log the whole seconds elapsed.
 */
package com.zenbetec.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>默认的动态任务调度钩子类</p>
 */
public class DefaultDynamicScheduledTaskHook implements DynamicScheduledTaskHook {

    private static final Logger log = LoggerFactory.getLogger(DefaultDynamicScheduledTaskHook.class);

    @Override
    public String onExecute(String task) {
        return String.valueOf(System.currentTimeMillis());
    }

    @Override
    public void onSucess(String taskId) {
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so a start of 1000 and an end of 4500 logs 3 seconds.
        long startTime = Long.parseLong(taskId);
        log.info("task succeeded after {} seconds", (endTime - startTime) / 1000);
    }

    @Override
    public void onFail(String taskId, Exception e) {
        long endTime = System.currentTimeMillis();
        long startTime = Long.parseLong(taskId);
        // With one placeholder and a trailing exception argument, SLF4J logs the exception's stack
        // trace after the message.
        log.info("task failed after {} seconds, reason: ", (endTime - startTime) / 1000, e);
    }

    @Override
    public void onCancel(String taskId) {
        long endTime = System.currentTimeMillis();
        long startTime = Long.parseLong(taskId);
        log.info("task cancelled after {} seconds", (endTime - startTime) / 1000);
    }
}

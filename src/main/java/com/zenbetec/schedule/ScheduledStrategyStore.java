package com.zenbetec.schedule;

/**
 * 定时任务持存储接口
 */
public interface ScheduledStrategyStore {
    /**
     * 查询定时任务注册信息
     */
    ScheduledStrategy getScheduledStratygy(String scheduleKey);

    /**
     * 更新指定定时任务的内容
     */
    void updateScheduledStrategy(String scheduleKey, ScheduledStrategy scheduledStrategy);
}

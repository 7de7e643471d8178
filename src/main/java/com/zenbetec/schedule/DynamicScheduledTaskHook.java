package com.zenbetec.schedule;

/**
 * <p>动态任务调度的钩子</p>
 */
public interface DynamicScheduledTaskHook {

    /**
     * 任务执行前的钩子方法
     * @param task 任务名称
     * @return 返回任务执行id，返回null则跳过本次执行。
     */
    String onExecute(String task);

    /**
     * 任务执行成功
     *
     * @param taskId 任务执行id
     */
    void onSucess(String taskId);

    /**
     * 任务执行失败
     *
     * @param taskId 任务执行id
     * @param e 异常
     */
    void onFail(String taskId, Exception e);

    /**
     * 任务被取消执行
     *
     * @param taskId 任务执行id
     */
    void onCancel(String taskId);
}

/*
 * Wraps a no-argument method on a target object as a Runnable that reports each run to a hook:
 * onExecute can skip the run by returning null, and the id it returns is passed to onSucess or
 * onFail afterwards.
 */
package com.zenbetec.schedule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.util.ReflectionUtils;

/**
 * <p>动态调度注解的Runnable</p>
 */
public class DynamicScheduledMethodRunnable implements Runnable {

    private final String task;

    private final Object target;

    private final Method method;

    private DynamicScheduledTaskHook taskHook;


    public DynamicScheduledMethodRunnable(String taskName, DynamicScheduledTaskHook hook, Object target, Method method) {
        this.task = taskName;
        this.target = target;
        this.method = method;
        this.taskHook = hook;
    }

    public DynamicScheduledMethodRunnable(String taskName, DynamicScheduledTaskHook hook, Object target, String methodName)
            throws NoSuchMethodException {

        this.task = taskName;
        this.target = target;
        // Class.getMethod finds only public methods taking no arguments, including inherited ones,
        // and throws NoSuchMethodException otherwise.
        this.method = target.getClass().getMethod(methodName);
        this.taskHook = hook;
    }

    /**
     * Return the target instance to call the method on.
     */
    public Object getTarget() {
        return this.target;
    }

    /**
     * Return the target method to call.
     */
    public Method getMethod() {
        return this.method;
    }

    @Override
    public void run() {
        // Stays null if onExecute itself throws; that exception is not caught here and no failure
        // callback runs.
        String taskId = null;
        try {
            ReflectionUtils.makeAccessible(this.method);
            // 运行前的钩子方法
            taskId = taskHook.onExecute(this.task);
            // 返回为空， 跳过本次运行
            if (taskId != null) {
                this.method.invoke(this.target);
                // 运行后的钩子
                taskHook.onSucess(taskId);
            }
        }
        catch (InvocationTargetException ex) {
            taskHook.onFail(taskId, ex);
            // Spring rethrows a RuntimeException or Error from the method unchanged and wraps a
            // checked exception in UndeclaredThrowableException, so the scheduler sees the
            // original failure.
            ReflectionUtils.rethrowRuntimeException(ex.getTargetException());
        }
        catch (IllegalAccessException ex) {
            taskHook.onFail(taskId, ex);
            throw new UndeclaredThrowableException(ex);
        }
    }
}

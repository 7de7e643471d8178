/*
 * Collects every method marked with DynamicScheduled while beans are initialised, and after the
 * context refresh hands each one to the registrar for scheduling. Tasks are keyed by bean name and
 * method name. During post-processing each bean's target class is scanned and (bean, invocable
 * method) pairs are stored in pendingTasks. The refresh event then wraps each pair in a
 * DynamicScheduledMethodRunnable, together with the registrar's hook, and passes it to reschedule.
 * Registration therefore waits until the context has finished creating its beans, and the pending
 * map is emptied afterwards.
 */
package com.zenbetec.schedule.config;

import com.google.common.collect.Maps;
import com.zenbetec.schedule.DynamicScheduledMethodRunnable;
import com.zenbetec.schedule.DynamicScheduledTaskRegistrar;
import com.zenbetec.schedule.annotation.DynamicScheduled;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * <p>查找带有{@link DynamicScheduled}注解的方法，容器刷新完成后交给{@link DynamicScheduledTaskRegistrar}按存储的策略调度</p>
 */
public class DynamicScheduledAnnotationBeanPostProcessor
    implements BeanPostProcessor, ApplicationListener<ContextRefreshedEvent> {

  private static final Logger log = LoggerFactory.getLogger(DynamicScheduledAnnotationBeanPostProcessor.class);

  /**
   * 待注册的任务：任务名称（bean名称.方法名称） -> (bean, 方法)
   */
  private final Map<String, Map.Entry<Object, Method>> pendingTasks = Maps.newLinkedHashMap();

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) {
    // The lookup returns null for unmarked methods, and selectMethods drops those, so the key set
    // holds only marked methods. A method with the annotation repeated still gives one entry. The
    // key uses only the method name, so two marked overloads in one bean share a key and the later
    // put replaces the earlier. AopUtils takes the target class behind a proxy, then maps each
    // method back to one callable on the bean's own class.
    MethodIntrospector.selectMethods(AopUtils.getTargetClass(bean), (MethodIntrospector.MetadataLookup<Boolean>)
        method -> AnnotatedElementUtils.getMergedRepeatableAnnotations(method, DynamicScheduled.class).isEmpty()
            ? null : Boolean.TRUE)
        .keySet()
        .forEach(method -> pendingTasks.put(beanName + "." + method.getName(),
            Maps.immutableEntry(bean, AopUtils.selectInvocableMethod(method, bean.getClass()))));
    // The bean is returned unchanged; this processor only records methods.
    return bean;
  }

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    DynamicScheduledTaskRegistrar registrar = event.getApplicationContext().getBean(DynamicScheduledTaskRegistrar.class);
    pendingTasks.forEach((task, target) -> {
      log.info("Registering dynamic scheduled task [{}]", task);
      registrar.reschedule(task, new DynamicScheduledMethodRunnable(task, registrar.getDynamicScheduledTaskHook(),
          target.getKey(), target.getValue()));
    });
    // Clearing stops a later refresh event from rescheduling the same tasks again.
    pendingTasks.clear();
  }
}

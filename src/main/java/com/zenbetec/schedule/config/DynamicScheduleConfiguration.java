/*
 * Spring configuration that registers the annotation post-processor, the task registrar, a
 * controller wired to that registrar, and a default task hook used only when no other
 * DynamicScheduledTaskHook bean exists.
 */
package com.zenbetec.schedule.config;

import com.zenbetec.schedule.DefaultDynamicScheduledTaskHook;
import com.zenbetec.schedule.DynamicScheduleController;
import com.zenbetec.schedule.DynamicScheduledTaskHook;
import com.zenbetec.schedule.DynamicScheduledTaskRegistrar;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * 定时器注册配置
 */
@Configuration
public class DynamicScheduleConfiguration {

  /**
   * Marked with the infrastructure role, so Spring treats this post-processor as an internal
   * background bean.
   */
  @Bean
  @Role(value = BeanDefinition.ROLE_INFRASTRUCTURE)
  public DynamicScheduledAnnotationBeanPostProcessor scheduledAnnotationProcessor() {
    return new DynamicScheduledAnnotationBeanPostProcessor();
  }

  @Bean
  public DynamicScheduledTaskRegistrar dynamicScheduledTaskRegistrar() {
    return new DynamicScheduledTaskRegistrar();
  }

  @Bean
  public DynamicScheduleController dynamicScheduleController() {
    DynamicScheduleController dynamicScheduleController = new DynamicScheduleController();
    // In a proxied @Configuration class, this call returns the container's singleton registrar,
    // not a second instance.
    dynamicScheduleController.setDynamicScheduledTaskRegistrar(dynamicScheduledTaskRegistrar());
    return dynamicScheduleController;
  }

  /**
   * Any hook bean the application defines replaces this default.
   */
  @Bean
  @ConditionalOnMissingBean
  public DynamicScheduledTaskHook dynamicScheduledTaskHook() {
    return new DefaultDynamicScheduledTaskHook();
  }
}

/*
 * Spring configuration that wires the audit pipeline; it is active only when action.trail.enable
 * is true, and that property defaults to false. It builds the event publisher, EntityProcess, the
 * after-commit listener, and a Hibernate listener constructed with the publisher. It registers the
 * Hibernate listener on the session factory for post-insert, post-update and post-delete.
 * Published events reach EntityAuditEventListener, which passes them to EntityProcess for building
 * and sending.
 */
package com.calnelor.action.trail.audit.hibernate.config;

import com.calnelor.action.trail.audit.hibernate.event.listener.EntityAuditEventListener;
import com.calnelor.action.trail.audit.hibernate.event.listener.HibernateEntityEventListener;
import com.calnelor.action.trail.audit.hibernate.event.publish.EntityAuditEventPublish;
import com.calnelor.action.trail.audit.hibernate.process.EntityProcess;
import com.calnelor.action.trail.starter.config.ActionTrailConfig;

import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 描述: spring配置类
 *
 */
@Configuration("auditConfig")
@ConditionalOnExpression("${action.trail.enable:false}")
@EnableConfigurationProperties(ActionTrailConfig.class)
public class AuditConfig implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AuditConfig.class);
    private ApplicationContext applicationContext;

    /**
     * Only logs the bound properties at startup.
     */
    public AuditConfig(ActionTrailConfig actionTrailConfig) {
        log.info("AdapterConfig-initialized,actionTrailConfig:{}", actionTrailConfig);
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Bean()
    public EntityProcess actionTrailProcess(){
        return new EntityProcess();
    }

    @Bean
    public EntityAuditEventPublish entityAuditEventPublish(){
        return new EntityAuditEventPublish();
    }

    /**
     * Both dependencies are optional, so null is injected when no matching bean exists.
     */
    @Bean
    public EntityAuditEventListener entityAuditEventListener(
            @Autowired(required = false) EntityProcess entityProcess,
            @Autowired(required = false) ActionTrailConfig actionTrailConfig) {
        return new EntityAuditEventListener(entityProcess, actionTrailConfig);
    }

    /**
     * Registers the listener with Hibernate for post-insert, post-update and post-delete.
     */
    @Bean
    public HibernateEntityEventListener hibernateEntityEventListener(EntityManagerFactory entityManagerFactory,
                                                                     EntityAuditEventPublish entityAuditEventPublish) {
        // Hibernate keeps its own listener registry. The listener must therefore be appended to
        // the native SessionFactory's EventListenerRegistry; being a Spring bean alone does not
        // make Hibernate call it.
        HibernateEntityEventListener listener = new HibernateEntityEventListener(entityAuditEventPublish);
        EventListenerRegistry registry = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        // Appending adds to the listeners already registered for each type instead of replacing
        // them.
        registry.appendListeners(EventType.POST_INSERT, listener);
        registry.appendListeners(EventType.POST_UPDATE, listener);
        registry.appendListeners(EventType.POST_DELETE, listener);
        // Registration is a side effect of creating this bean, so it happens when Spring builds
        // it.
        return listener;
    }
}

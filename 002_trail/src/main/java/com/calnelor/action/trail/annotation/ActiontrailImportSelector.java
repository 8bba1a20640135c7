/*
 * Import selector that always adds TrailWebAdaptor to any context that imports it, whatever the
 * annotations on the importing class carry.
 */
package com.calnelor.action.trail.annotation;

import com.calnelor.action.trail.config.TrailWebAdaptor;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

/**
 *
 * 导入 TrailWebAdaptor
 *
 */
public class ActiontrailImportSelector implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // Spring loads the class named here and registers it as if it were listed directly in
        // @Import.
        return new String[] {
                TrailWebAdaptor.class.getName()
        };
    }
}

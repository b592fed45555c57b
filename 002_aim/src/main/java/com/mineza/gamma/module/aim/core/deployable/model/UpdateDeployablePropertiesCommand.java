/*
 * The input that replaces a deployable's properties. Each item carries a key and value plus flags
 * for encryption and dynamic values.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public interface UpdateDeployablePropertiesCommand {
    List<? extends PropertyItem> properties();

    interface PropertyItem {
        String key();

        String value();

        boolean encrypted();

        boolean encryptable();

        boolean dynamic();
    }
}

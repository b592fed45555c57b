/*
 * Exposes one broadcast recipient option by its name and display name, copied one to one from the
 * core model.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.BroadcastRecipientOption;

public record BroadcastRecipientOptionResponse(String name, String displayName) {

    public static BroadcastRecipientOptionResponse from(BroadcastRecipientOption option) {
        return new BroadcastRecipientOptionResponse(option.name(), option.displayName());
    }
}

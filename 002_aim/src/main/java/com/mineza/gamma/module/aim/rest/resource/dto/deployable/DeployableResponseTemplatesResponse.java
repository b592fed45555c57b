/*
 * Wraps response templates as a list of ResponseTemplate views, converted in input order.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import java.util.List;

public record DeployableResponseTemplatesResponse(List<ResponseTemplate> templates) {

    public static DeployableResponseTemplatesResponse from(List<DeployableResponseTemplate> items) {
        return new DeployableResponseTemplatesResponse(
                items.stream().map(ResponseTemplate::from).toList());
    }

    /**
     * Returns a response with an immutable empty list, so the JSON carries an empty templates
     * array rather than a null field.
     */
    public static DeployableResponseTemplatesResponse empty() {
        return new DeployableResponseTemplatesResponse(List.of());
    }
}

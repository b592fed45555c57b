package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import java.util.List;

/**
 * Wire-format projection of an API that can be used as a source for
 * capability generation.
 *
 * <p>{@code planSecurityTypes} lists the security types of the API's plans.
 */
public record ApiToolSourceResponse(String id, String name, String description, String apiVersion,
	List<String> planSecurityTypes) {
}

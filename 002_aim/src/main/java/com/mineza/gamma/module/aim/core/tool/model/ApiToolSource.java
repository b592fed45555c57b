/*
 * Describes an API used as a tool source: identity, description, version and plan security types.
 */
package com.mineza.gamma.module.aim.core.tool.model;

import java.util.List;

public record ApiToolSource(String id,
                            String name,
                            String description,
                            String apiVersion,
                            List<String> planSecurityTypes) {
}

package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import java.util.List;

/** The names of the resources an identity provider declares. */
public record A2aDeclaredResourcesDto(List<String> names) {
}

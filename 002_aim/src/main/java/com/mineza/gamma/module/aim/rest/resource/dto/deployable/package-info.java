@NullMarked
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import org.jspecify.annotations.NullMarked;

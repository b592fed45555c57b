@NullMarked
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import org.jspecify.annotations.NullMarked;

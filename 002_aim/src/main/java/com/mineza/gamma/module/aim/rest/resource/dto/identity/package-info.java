/**
 * Applies JSpecify null marking, so unannotated types in this package are non-null.
 */
@NullMarked
package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.NullMarked;

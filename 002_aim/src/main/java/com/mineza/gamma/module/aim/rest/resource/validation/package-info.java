/**
 * Makes type usages in this package non-null by default, following JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.rest.resource.validation;

import org.jspecify.annotations.NullMarked;

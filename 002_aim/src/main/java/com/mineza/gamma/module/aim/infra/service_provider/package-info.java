/**
 * Makes JSpecify non-null the default for types in this package.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.service_provider;

import org.jspecify.annotations.NullMarked;

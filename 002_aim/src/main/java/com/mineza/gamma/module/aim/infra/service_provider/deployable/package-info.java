/**
 * Makes types in this package non-null unless annotated otherwise.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import org.jspecify.annotations.NullMarked;

/**
 * Makes non-null the default for every type in this package, per JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.service_provider.a2a;

import org.jspecify.annotations.NullMarked;

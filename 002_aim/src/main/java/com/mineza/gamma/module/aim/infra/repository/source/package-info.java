/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.repository.source;

import org.jspecify.annotations.NullMarked;

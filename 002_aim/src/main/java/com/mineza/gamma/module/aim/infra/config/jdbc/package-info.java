/**
 * Makes every type use in this package non-null by default, unless annotated otherwise.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config.jdbc;

import org.jspecify.annotations.NullMarked;

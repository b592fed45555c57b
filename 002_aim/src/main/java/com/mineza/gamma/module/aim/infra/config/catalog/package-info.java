/**
 * Types in this package are treated as non-null unless marked nullable.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config.catalog;

import org.jspecify.annotations.NullMarked;

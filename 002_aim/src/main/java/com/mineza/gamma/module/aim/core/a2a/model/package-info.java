/**
 * Every type in this package treats unannotated references as non-null.
 */
@NullMarked
package com.mineza.gamma.module.aim.core.a2a.model;

import org.jspecify.annotations.NullMarked;

/**
 * Makes types in this package non-null unless marked otherwise, per JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config;

import org.jspecify.annotations.NullMarked;

/**
 * Makes JSpecify treat types in this package as non-null unless marked otherwise.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.skill;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.mineza.gamma.module.aim.core.identity.model;

import org.jspecify.annotations.NullMarked;

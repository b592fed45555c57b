@NullMarked
package com.mineza.gamma.module.aim.core.a2a;

import org.jspecify.annotations.NullMarked;

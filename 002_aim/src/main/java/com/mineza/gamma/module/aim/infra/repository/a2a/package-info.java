@NullMarked
package com.mineza.gamma.module.aim.infra.repository.a2a;

import org.jspecify.annotations.NullMarked;

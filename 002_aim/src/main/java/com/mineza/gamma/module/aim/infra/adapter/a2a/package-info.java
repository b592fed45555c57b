@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.a2a;

import org.jspecify.annotations.NullMarked;

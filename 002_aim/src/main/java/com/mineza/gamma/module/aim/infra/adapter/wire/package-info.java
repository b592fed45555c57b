@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.wire;

import org.jspecify.annotations.NullMarked;

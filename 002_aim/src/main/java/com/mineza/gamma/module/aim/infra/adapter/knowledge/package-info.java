@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.knowledge;

import org.jspecify.annotations.NullMarked;

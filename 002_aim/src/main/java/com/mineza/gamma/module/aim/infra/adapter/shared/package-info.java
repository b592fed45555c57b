@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.shared;

import org.jspecify.annotations.NullMarked;

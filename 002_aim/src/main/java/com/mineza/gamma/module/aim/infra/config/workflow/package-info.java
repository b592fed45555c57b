@NullMarked
package com.mineza.gamma.module.aim.infra.config.workflow;

import org.jspecify.annotations.NullMarked;

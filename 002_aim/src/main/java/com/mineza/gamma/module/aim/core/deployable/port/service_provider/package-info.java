@NullMarked
package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import org.jspecify.annotations.NullMarked;

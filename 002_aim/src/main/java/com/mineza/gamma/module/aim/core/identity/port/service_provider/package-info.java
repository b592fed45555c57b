@NullMarked
package com.mineza.gamma.module.aim.core.identity.port.service_provider;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.mineza.gamma.module.aim.core.subscription.port.service_provider;

import org.jspecify.annotations.NullMarked;

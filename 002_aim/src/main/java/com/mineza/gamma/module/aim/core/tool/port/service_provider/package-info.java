@NullMarked
package com.mineza.gamma.module.aim.core.tool.port.service_provider;

import org.jspecify.annotations.NullMarked;

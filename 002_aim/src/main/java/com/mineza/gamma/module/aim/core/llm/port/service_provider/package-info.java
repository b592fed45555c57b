@NullMarked
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import org.jspecify.annotations.NullMarked;

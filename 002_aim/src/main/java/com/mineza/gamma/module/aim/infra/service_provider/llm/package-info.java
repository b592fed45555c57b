@NullMarked
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import org.jspecify.annotations.NullMarked;

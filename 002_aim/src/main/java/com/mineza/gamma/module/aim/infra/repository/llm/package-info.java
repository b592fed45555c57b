@NullMarked
package com.mineza.gamma.module.aim.infra.repository.llm;

import org.jspecify.annotations.NullMarked;

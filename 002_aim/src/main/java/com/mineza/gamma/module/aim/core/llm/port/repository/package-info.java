@NullMarked
package com.mineza.gamma.module.aim.core.llm.port.repository;

import org.jspecify.annotations.NullMarked;

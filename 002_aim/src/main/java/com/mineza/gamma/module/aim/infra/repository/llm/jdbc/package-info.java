@NullMarked
package com.mineza.gamma.module.aim.infra.repository.llm.jdbc;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.mineza.gamma.module.aim.infra.repository.llm.document;

import org.jspecify.annotations.NullMarked;

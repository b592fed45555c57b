@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.llm;

import org.jspecify.annotations.NullMarked;

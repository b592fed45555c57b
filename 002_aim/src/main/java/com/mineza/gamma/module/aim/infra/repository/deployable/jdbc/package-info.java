@NullMarked
package com.mineza.gamma.module.aim.infra.repository.deployable.jdbc;

import org.jspecify.annotations.NullMarked;

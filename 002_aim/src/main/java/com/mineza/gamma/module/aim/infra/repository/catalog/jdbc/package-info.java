@NullMarked
package com.mineza.gamma.module.aim.infra.repository.catalog.jdbc;

import org.jspecify.annotations.NullMarked;

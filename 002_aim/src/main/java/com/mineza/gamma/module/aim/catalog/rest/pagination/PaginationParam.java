/*
 * Holds the page and perPage query parameters bound by JAX-RS, which default to 1 and 20 when
 * absent. Clamping happens in the getters at read time, so the raw fields may hold any int.
 */
package com.mineza.gamma.module.aim.catalog.rest.pagination;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public class PaginationParam {

	public static final int DEFAULT_PAGE = 1;
	public static final int DEFAULT_PER_PAGE = 20;
	public static final int MAX_PER_PAGE = 200;

	@QueryParam("page")
	@DefaultValue("1")
	private int page;

	@QueryParam("perPage")
	@DefaultValue("20")
	private int perPage;

	public PaginationParam() {}

	public PaginationParam(int page, int perPage) {
		this.page = page;
		this.perPage = perPage;
	}

	/**
	 * 1-based page number, clamped to a minimum of 1.
	 */
	public int getPage() {
		// For example, page 0 or -3 reads as 1, and page 7 stays 7.
		return page < 1 ? DEFAULT_PAGE : page;
	}

	/** Page size, clamped to [1, {@link #MAX_PER_PAGE}]. */
	public int getPerPage() {
		// For example, perPage 0 or -5 gives 20 (the default, not 1), 500 gives 200, and 50 stays
		// 50.
		if (perPage < 1) return DEFAULT_PER_PAGE;
		return Math.min(perPage, MAX_PER_PAGE);
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}
}

package com.mineza.gamma.module.aim.core.knowledge.domain_service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** The preamble a fetched document loses before it becomes knowledge content. */
class RemoteKnowledgeFetchDomainServiceTest {

    @Test
    void a_div_block_is_dropped_whether_it_closes_on_its_opening_line_or_on_a_later_one() {
        assertThat(RemoteKnowledgeFetchDomainService.normalizeFetchedContent(
            "<div align=\"center\"><img src=\"logo.png\"></div>\n# Runbook\nDeploy on <strong>Tuesdays</strong>."
        )).isEqualTo("# Runbook\nDeploy on Tuesdays.");
        assertThat(RemoteKnowledgeFetchDomainService.normalizeFetchedContent(
            "<div align=\"center\">\n  <img src=\"logo.png\">\n</div>\n\n# Runbook"
        )).isEqualTo("# Runbook");
    }
}

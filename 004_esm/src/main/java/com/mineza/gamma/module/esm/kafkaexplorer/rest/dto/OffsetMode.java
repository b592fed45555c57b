/*
 * The start positions a BrowseMessagesRequest can choose, with the request's offsetValue carried
 * beside the mode.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public enum OffsetMode {
    NEWEST, OLDEST, TIMESTAMP, SPECIFIC
}

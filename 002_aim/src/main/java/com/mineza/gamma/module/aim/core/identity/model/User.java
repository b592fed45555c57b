/*
 * Sealed caller identity: either Admin or Member, each carrying only an id.
 */
package com.mineza.gamma.module.aim.core.identity.model;

    public sealed interface User permits User.Admin, User.Member {
        String id();

        /**
         * The answer comes from the record type alone.
         */
        default boolean isAdmin() {
            return this instanceof Admin;
        }

        record Admin(String id) implements User {}

        record Member(String id) implements User {}
    }

/*
 * Pairs a search keyword name with a predicate over File, so SearchFilterFactory can pick filters
 * from '=' terms and run them against results.
 */
package com.zalnozo.linkmonkey.model;

import java.util.function.Predicate;

public class SearchFilter {


    // A basic named filter for a type, identified by its type name.
    private String typeName;
    private Predicate<File> typeFilter;


    public SearchFilter(String typeName, Predicate<File> typeFilter) {

        this.typeName = typeName;
        this.typeFilter = typeFilter;
    }


    /**
     * Equality and hashing use the name alone, so a HashSet of filters keeps one per name whatever
     * the predicates.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchFilter that = (SearchFilter) o;

        return typeName != null ? typeName.equals(that.typeName) : that.typeName == null;
    }

    @Override
    public int hashCode() {
        return typeName != null ? typeName.hashCode() : 0;
    }

    public String getTypeName() {
        return typeName;
    }

    public Predicate<File> getTypeFilter() {
        return typeFilter;
    }
}

/*
 * Pairs a Cursor with a list of AuthorData in final fields; Lombok's @Data generates getters,
 * equals, hashCode and toString.
 */
package com.soldarex.utils;

import com.soldarex.data.AuthorData;
import com.soldarex.strategies.Cursor;

import java.util.List;

import lombok.Data;

@Data
public class UpdatedAuthors {
    private final Cursor cursor;
    private final List<AuthorData> authors;

    public UpdatedAuthors(Cursor cursor, List<AuthorData> authors){
        this.cursor = cursor;
        this.authors = authors;
    }
}

/*
 * Builds search query strings from sources: it filters a source array by type, joins source
 * identities into a parenthesised OR group of extractor-run-id clauses, narrows such a group by
 * entity type, or wraps one identity as a required relation clause, with each string filled from
 * the format constants.
 */
package com.wellerix.enterprise.cnav.utils;

import com.wellerix.enterprise.cnav.models.Source;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QueryBuilder {
    private static final String SOURCE_EXTRACTOR_RUN_ID_FORMAT = "extractorRunId:%s##* ";
    private static final String SOURCE_EXTRACTOR_RUN_ID_FORMAT_FOR_RELATIONS = "+(extractorRunId:%s##* )";
    private static final String SOURCE_EXTRACTOR_RUN_ID_AND_TYPE_FORMAT = "%s AND type:%s";

    public static List<Source> getSourceTypeByName(String sourceType, Source[] sources) {
        List<Source> ret = new ArrayList<>();
        if (sources == null) {
            return ret;
        }
        // Matching is an exact, case-sensitive equals on the source type, and a null array gives
        // an empty list, not null.
        for (Source source : sources) {
            if (source.getSourceType().equals(sourceType)) {
                ret.add(source);
            }
        }
        return ret;
    }


    public static String getExtractorRunIdForRelations(Source source) {
        return String.format(QueryBuilder.SOURCE_EXTRACTOR_RUN_ID_FORMAT_FOR_RELATIONS, source.getIdentity());
    }

    public static String getExtractorRunIdForType(String queryAllSourcesWithORClause, String entityType) {

        return String.format(QueryBuilder.SOURCE_EXTRACTOR_RUN_ID_AND_TYPE_FORMAT,
                queryAllSourcesWithORClause, entityType);
    }

    public static String getSourceIdsQueryWithOR(List<Source> sources) {
        if (sources == null || sources.size() == 0) {
            return "";
        }
        String OR_CLAUSE = " OR ";
        StringBuilder sb = new StringBuilder();

        for (Source source : sources) {
            sb.append(String.format(QueryBuilder.SOURCE_EXTRACTOR_RUN_ID_FORMAT, source.getIdentity()));
            sb.append(OR_CLAUSE);
        }
        // With identities a and b the builder holds "extractorRunId:a##*  OR extractorRunId:b##*
        // OR ", and cutting the last four characters then wrapping gives "(extractorRunId:a##*  OR
        // extractorRunId:b##* )".
        String query = sb.toString();

        // drop the trailing OR clause
        return String.format("(%s)", StringUtils.substring(query, 0, query.length() - OR_CLAUSE.length()));
    }
}

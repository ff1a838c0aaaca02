// Stand-in for the Baidu search SDK's SearchResult (base of the result types), written for this project from its callers.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}

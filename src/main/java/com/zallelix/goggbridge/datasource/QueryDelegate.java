/*
 * Callback interface a QueryMgr uses to report the start, success and failure of append and update
 * queries. Append failures carry a message, and update failures carry an exception.
 */
package com.zallelix.goggbridge.datasource;

public interface QueryDelegate
{
	void queryMgrDidBeginAppend(QueryMgr queryMgr);
    void queryMgrDidBeginUpdate(QueryMgr queryMgr);
    
    void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults newResults);
    void didFinishUpdateWithResults(QueryMgr queryMgr, QueryResults newResults);
    
    void didFailAppendWithError(QueryMgr queryMgr, String errorMessage);
    void didFailUpdateWithError(QueryMgr queryMgr, Exception exception);

    int getDelegateId();
}

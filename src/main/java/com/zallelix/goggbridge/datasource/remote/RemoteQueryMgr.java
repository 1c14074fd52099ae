/*
 * Runs queries against a remote data source: it builds a GET URL or a form POST from the current
 * filters and paging settings, fetches it in an AsyncTask, and passes the parsed document to
 * registered delegates as new or appended results. Status, filters, delegates and results all live
 * in the current RemoteQueryState. pushQueryState saves that state on a stack and works on a copy,
 * and popQueryState restores it, restarting any update or append the push cut short. mQueryTask
 * and mQueryRequestQueryState tie the current request to the state it was started for, so a reply
 * that arrives after a push, pop or newer request is dropped or only used to restart a dirty
 * state. After each update the rows are compared with the last key seen, to publish and persist a
 * count of new results.
 */
package com.zallelix.goggbridge.datasource.remote;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.controllers.blocks.ESMapController;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryFilter;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.URLRequest;
import com.zallelix.goggbridge.util.URLRequestDelegate;
import com.zallelix.goggbridge.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RemoteQueryMgr extends QueryMgr {
    private static final String CLASSTAG = RemoteQueryMgr.class.getSimpleName();
    private static final String LEFT_BRACKET = "[[";
    private static final String RIGHT_BRACKET = "]]";

    /**
     * Data source and table are fixed for the manager's life; every URL, parse and persisted key
     * is built from them.
     */
    private RemoteDataSource mDataSource;
    private RemotePrimaryTable mPrimaryTable;
    /**
     * Every public query method reads or changes this state, not the stacked ones.
     */
    private RemoteQueryState mQueryState;
    private Stack<RemoteQueryState> mQueryStateStack;

    /**
     * Null whenever no request is attached to the manager; push, pop and clear set it to null
     * without stopping the running AsyncTask.
     */
    private QueryTask mQueryTask;
    /**
     * The state a running request was started for; queryExecutedWithDocument compares it with
     * mQueryState to tell a live reply from a cancelled one.
     */
    private RemoteQueryState mQueryRequestQueryState;

    public RemoteQueryMgr(RemoteDataSource dataSource, RemotePrimaryTable primaryTable) {
        mDataSource = dataSource;
        mPrimaryTable = primaryTable;
        mQueryState = new RemoteQueryState();
        mQueryStateStack = new Stack<RemoteQueryState>();

        // Publishes the persisted new-result count at once, so a badge can show it before any
        // query has run.
        int numNewResults = storedNumNewResults(mDataSource.getName(), mPrimaryTable.getName());
        setNumNewResults(mDataSource.getName(), mPrimaryTable.getName(), String.valueOf(numNewResults));
    }

    /**
     * Coordinates come from the row's "latitude" and "longitude" keys and are converted to integer
     * micro-degrees before the map point is built.
     */
    public Object getGeoPoint(QueryResults queryResults, int rowNumForQuery) {
        DataObject row = queryResults.getRowAtIndex(rowNumForQuery);
        int lat = Util.getMicroDegree(Util.zeroFloatIfNotValid(row.getObjectForKey("latitude")));
        int lon = Util.getMicroDegree(Util.zeroFloatIfNotValid(row.getObjectForKey("longitude")));
        Object obj = ESMapController.getGeopoint(lat, lon);
        return obj;
    }

    /*
    * QueryMgr
    */

    public QueryResults addDelegate(QueryDelegate queryDelegate) {
        return addDelegate(queryDelegate, false);
    }

    public QueryResults addDelegate(QueryDelegate delegate,boolean alwaysRefresh) {
        // Removing first means registering the same delegate again does not add it a second time.
        removeDelegate(delegate);
        mQueryState.addDelegate(delegate);

        QueryResults queryResults = null;

        // Cached results are returned only when they are complete and no refresh is forced;
        // otherwise null is returned and the delegate gets its results through the callbacks. No
        // second request is started while one is running.
        if (mQueryState.getQueryResults() != null
                && mQueryState.getStatus() == QueryMgr.QueryStateStatus.READY
                && !alwaysRefresh) {
            queryResults = mQueryState.getQueryResults();
        } else if (mQueryTask == null){
            startQueryUpdateThread();
        }

        return queryResults;
    }

    public void removeDelegate(QueryDelegate queryDelegate) {
        mQueryState.removeDelegate(queryDelegate);
    }

    public QueryResults getCurrentQueryResults() {
        return mQueryState.getQueryResults();
    }

    /**
     * A running update or append on the saved state is marked cancelled, so popQueryState can
     * restart it later.
     */
    public void pushQueryState() {
        if (mQueryState.getStatus() == QueryStateStatus.UPDATING) {
            mQueryState.setStatus(QueryStateStatus.UPDATE_CANCELLED);
        } else if (mQueryState.getStatus() == QueryStateStatus.APPENDING) {
            mQueryState.setStatus(QueryStateStatus.APPENDING_CANCELLED);
        }
        mQueryStateStack.add(mQueryState);
        RemoteQueryState currentQueryState = mQueryState;
        // The copy starts with the saved state's status. An update cut short leaves the copy
        // without valid results, so it becomes DIRTY; an append cut short still has its earlier
        // pages, so it becomes READY.
        mQueryState = new RemoteQueryState(mQueryState);
        if (currentQueryState.getStatus() == QueryStateStatus.UPDATE_CANCELLED) {
            mQueryState.setStatus(QueryStateStatus.DIRTY);
        } else if (currentQueryState.getStatus() == QueryStateStatus.APPENDING_CANCELLED) {
            mQueryState.setStatus(QueryStateStatus.READY);
        }
        // Detaching the task means its onPostExecute still runs, but finishWithData skips parsing
        // and queryExecutedWithDocument takes the cancelled branch, since mQueryRequestQueryState
        // no longer matches.
        mQueryTask = null;
        mQueryRequestQueryState = null;
    }

    public void popQueryState() {

        // An empty stack leaves the current state untouched.
        if (mQueryStateStack.size() == 0) {
            if(LogMgr.isLoggable(4)) LogMgr.info(CLASSTAG, "tried to pop empty query stack");
            return;
        }


        // The discarded state is only marked; its request is detached below and its reply is
        // ignored.
        if (mQueryState.getStatus() == QueryStateStatus.UPDATING) {
            mQueryState.setStatus(QueryStateStatus.UPDATE_CANCELLED);
        }

        if (mQueryState.getStatus() == QueryStateStatus.APPENDING) {
            mQueryState.setStatus(QueryStateStatus.APPENDING_CANCELLED);
        }

        mQueryState = mQueryStateStack.pop();
        mQueryTask = null;
        mQueryRequestQueryState = null;

        // A state that was saved in the middle of an update or append restarts that request now
        // that it is current again.
        if (mQueryState.getStatus() == QueryStateStatus.UPDATE_CANCELLED) {
            startQueryUpdateThread();
        }

        if (mQueryState.getStatus() == QueryStateStatus.APPENDING_CANCELLED) {
            startQueryAppendThread();
        }
    }

    /**
     * Saved states are dropped but the current state keeps its status and results; any running
     * request is detached.
     */
    public void clearQueryStateStack() {
        mQueryStateStack.clear();
        mQueryTask = null;
        mQueryRequestQueryState = null;
    }

    public void clearQueryFilters() {
        mQueryState.clearQueryFilters();
    }

    public void clearQueryFiltersForPath(DataSourcePath dataSourcePath) {
        mQueryState.clearQueryFiltersForPath(dataSourcePath);
    }

    public QueryFilter addQueryFilterWithPath(DataSourcePath dataSourcePath, String criteria) {
        QueryFilter queryFilter = new QueryFilter(dataSourcePath, criteria);
        mQueryState.addQueryFilter(queryFilter);
        return queryFilter;
    }

    public String getPuk() {
        return mPrimaryTable.getPuk();
    }

    /**
     * Paging is only possible when the data source has an offset type. The last page decides: an
     * empty page ends paging, a total count of 0 means the server gave no total so more is
     * assumed, otherwise more exists while fewer rows are loaded than the total, e.g. 25 loaded of
     * 60 gives true, 60 of 60 gives false.
     */
    public boolean hasMoreResults() {
        boolean hasMoreResults = false;

        if (mDataSource.getSetOffsetType() != RemoteDataSource.SetOffsetType.None
                && mQueryState.getQueryResults() != null) {

            List<RemoteQueryXmlDocument> documents = mQueryState.getQueryResults().getDocuments();
            RemoteQueryXmlDocument lastDocument = documents.size() > 0? documents.get(documents.size() - 1): null;

            if (lastDocument != null && lastDocument.getCount() != 0) {
                if (lastDocument.getTotalCount() == 0) {
                    hasMoreResults = true;
                } else if (mQueryState.getQueryResults().getCount() < lastDocument.getTotalCount()) {
                    hasMoreResults = true;
                }
            }
        }

        return hasMoreResults;
    }

    /**
     * Does nothing while any request, update or append, is running.
     */
    public void fetchMoreResults() {
        if (hasMoreResults() && (mQueryTask == null)) {
            startQueryAppendThread();
        }
    }

    public void refresh() {
        refresh(true);
    }

    /**
     * Only complete results are marked stale; a running or failed query keeps its status.
     */
    public void setDirty() {
        if (mQueryState.getStatus() == QueryStateStatus.READY) {
            mQueryState.setStatus(QueryStateStatus.DIRTY);
        }
    }

    /**
     * When there is no forced refresh, or a task is already running, the state is only marked
     * DIRTY. If a task is running and gets cancelled by a push or pop, the cancel branch of
     * queryExecutedWithDocument restarts the update when the state is still DIRTY; a task that
     * finishes on a state marked DIRTY meanwhile starts a new update too.
     */
    public void refresh(boolean force) {
        // Without force, or while a task runs, only the DIRTY mark is set; the reply handler then
        // starts the new update.
        if (force && (mQueryTask == null)) {
            if (mQueryState.getStatus() == QueryStateStatus.READY) {
                mQueryState.setStatus(QueryStateStatus.DIRTY);
            }
            startQueryUpdateThread();
        } else {
            mQueryState.setStatus(QueryMgr.QueryStateStatus.DIRTY);
       }
    }

    /*
     * RemoteQueryMgr methods
     */

    public RemoteQueryState getQueryRequestQueryState() {
        return mQueryRequestQueryState;
    }

    public String getDescription() {
        return " query primaryTable=" + mPrimaryTable.getName() + " puk=" + mPrimaryTable.getPuk();
    }

    public RemotePrimaryTable getPrimaryTable() {
        return mPrimaryTable;
    }

    public DataSource getDatasource() {
        return mDataSource;
    }

    public QueryMgr.QueryStateStatus getQueryStateStatus() {
        return mQueryState.getStatus();
    }

    /**
     * Delegates are told an update began before the request is sent; an append sends no such
     * notice.
     */
    private void startQueryUpdateThread() {
        URLRequest urlRequest;

        if (mDataSource.getMethodType() == RemoteDataSource.MethodType.POST) {
            urlRequest = getUrlRequestForQueryStateStatusPost(QueryMgr.QueryStateStatus.UPDATING);
        } else {
            urlRequest = new URLRequest(getUrlForQueryStateStatus(QueryMgr.QueryStateStatus.UPDATING));
        }

        for (QueryDelegate delegate: mQueryState.getQueryDelegates()) {
            delegate.queryMgrDidBeginUpdate(this);
        }
        // Records which state this request belongs to; if a push or pop replaces mQueryState
        // before the reply, the two no longer match.
        mQueryRequestQueryState = mQueryState;
        mQueryRequestQueryState.setStatus(QueryMgr.QueryStateStatus.UPDATING);
        mQueryTask = new QueryTask(this);
        mQueryTask.execute(urlRequest);
    }

    /**
     * Paging uses the current results to work out the next offset, so it must only run once an
     * update has produced results.
     */
    private void startQueryAppendThread() {
        URLRequest urlRequest;

        if (mDataSource.getMethodType() == RemoteDataSource.MethodType.POST) {
            urlRequest = getUrlRequestForQueryStateStatusPost(QueryStateStatus.APPENDING);
        } else {
            urlRequest = new URLRequest(getUrlForQueryStateStatus(QueryStateStatus.APPENDING));
        }

        mQueryRequestQueryState = mQueryState;
        mQueryRequestQueryState.setStatus(QueryStateStatus.APPENDING);
        mQueryTask = new QueryTask(this);
        mQueryTask.execute(urlRequest);
    }

    /**
     * A null document means the request failed, was detached before parsing, or the reply was not
     * parsed.
     */
    private void queryUpdatedWithDocument(RemoteQueryXmlDocument document) {
        if (document != null) {
            // An update replaces all pages with a single new document.
            RemoteQueryResults queryResults = new RemoteQueryResults(mPrimaryTable, document);
            mQueryState.setQueryResults(queryResults);
            mQueryState.setQueryResultsTime(System.currentTimeMillis());
            mQueryState.setStatus(QueryStateStatus.READY);
            updateNumNewResults(queryResults);
            for (QueryDelegate delegate: mQueryState.getQueryDelegates()) {
                delegate.didFinishUpdateWithResults(this, queryResults);
            }
        } else {
            // Failure leaves the old results in place but marks them DIRTY so a later addDelegate
            // or refresh queries again.
            mQueryState.setStatus(QueryStateStatus.DIRTY);
            for (QueryDelegate delegate: mQueryState.getQueryDelegates()) {
                delegate.didFailUpdateWithError(this, null);
            }
        }
    }

    /**
     * Appending adds a page to the same results object the delegates already hold.
     */
    private void queryAppendedWithDocument(RemoteQueryXmlDocument document) {
        if (document != null) {
            mQueryState.getQueryResults().getDocuments().add(document);
            mQueryState.setQueryResultsTime(System.currentTimeMillis());
            mQueryState.setStatus(QueryStateStatus.READY);
            for (QueryDelegate delegate: mQueryState.getQueryDelegates()) {
                delegate.didFinishAppendWithResults(this, mQueryState.getQueryResults());
            }
        } else {
            // A failed append keeps the earlier pages and returns to READY, so fetchMoreResults
            // can try again.
            mQueryState.setStatus(QueryStateStatus.READY);
            for (QueryDelegate delegate: mQueryState.getQueryDelegates()) {
                delegate.didFailAppendWithError(this, null);
            }
        }
    }

    /**
     * Runs on the UI thread from onPostExecute, after the background request has finished.
     */
    private void queryExecutedWithDocument(RemoteQueryXmlDocument document) {
        if (mQueryState.equals(mQueryRequestQueryState)) {
            // Read before handling: refresh or setDirty during the request sets DIRTY, so neither
            // branch below runs, the reply is dropped and a fresh update starts.
            boolean refreshRequested = mQueryState.getStatus() == QueryMgr.QueryStateStatus.DIRTY;
            if (mQueryState.getStatus() == QueryMgr.QueryStateStatus.UPDATING) {
                queryUpdatedWithDocument(document);
            }

            if (mQueryState.getStatus() == QueryStateStatus.APPENDING) {
                queryAppendedWithDocument(document);
            }

            // Both must be cleared before a restart, because startQueryUpdateThread replaces them.
            mQueryTask = null;
            mQueryRequestQueryState = null;
            if (refreshRequested) {
                startQueryUpdateThread();
            }
        } else {
            // cancelled - see if it's still dirty and startUpdate thread if it is
            mQueryTask = null;
            mQueryRequestQueryState = null;
            // Refreshes the new-result count from whatever results the current state holds; it
            // returns early when there are none.
            updateNumNewResults((RemoteQueryResults) getCurrentQueryResults());

            if (mQueryState.getStatus() == QueryMgr.QueryStateStatus.DIRTY) {
                startQueryUpdateThread();
            }
        }

    }

    /**
     * GET requests send filter values encoded.
     */
    private String getUrlForQueryStateStatus(QueryMgr.QueryStateStatus status) {
        return getUrlForQueryStateStatus(status, true);
    }

    /**
     * Filters whose column appears as a [[column]] placeholder in the data source URL are
     * substituted in place. Only spaces are escaped for these, and only when encoding is on. All
     * other filters are appended as query parameters. GET and POST both encode: POST decodes the
     * values again before its form entity encodes them.
     */
    private String getUrlForQueryStateStatus(QueryMgr.QueryStateStatus status, boolean encodeQueryFilter) {

        StringBuilder urlBuilder = new StringBuilder(mDataSource.getUrl());
        if (mQueryState.getQueryFilters().size() > 0) {
            // Filters continue an existing query string with "&", or start one with "?".
            String delimeter = urlBuilder.indexOf("?") == -1 ? "?" : "&";
            for (QueryFilter filter : mQueryState.getQueryFilters()) {
                String criteria = LEFT_BRACKET + filter.getPath().getColumn() + RIGHT_BRACKET;
                if (urlBuilder.indexOf(criteria) != -1){
                    // there's a match for the column in the url already - we won't append it to the query
                    String queryValue = filter.getCriteria();
                    if (queryValue != null){
                        if(encodeQueryFilter) queryValue = queryValue.replace(" ", "%20");
                    } else
                        LogMgr.warn(CLASSTAG, String.format("Datasource Filter value is empty for criteria: %s", criteria));

                    // A null criteria value is substituted as an empty string here, after the
                    // warning logged above.
                    urlBuilder = new StringBuilder(urlBuilder.toString().replace(criteria, Util.blankIfNull(queryValue)));
                } else {
                    // append filters without a placeholder in the url as query parameters
                    String criteriaValue = encodeQueryFilter ? URLEncoder.encode(Util.blankIfNull(filter.getCriteria())):
                            Util.blankIfNull(filter.getCriteria());
                    urlBuilder.append(delimeter).append(filter.getPath().getColumn()).append("=").append(criteriaValue);
                    delimeter = "&";
                }
            }
        }

        String url = urlBuilder.toString();

        // Base offset from the data source. Appending adds what is already loaded: with start 1,
        // offset type Item and 20 rows loaded, [[setIndex]] becomes 21, and with a set item count
        // of 20, [[setEndIndex]] becomes 41.
        int startIndex = mDataSource.getSetStartIndex();

        if (mDataSource.getSetOffsetType() != RemoteDataSource.SetOffsetType.None) {

            if (status == QueryStateStatus.APPENDING) {
                if (mDataSource.getSetOffsetType() == RemoteDataSource.SetOffsetType.Item) {
                    startIndex += mQueryState.getQueryResults().getCount();
                } else {
                    // OffsetType.document
                    startIndex += mQueryState.getQueryResults().getDocuments().size();
                }
            }

            url = url.replace("[[setIndex]]", Integer.toString(startIndex));
        }

        // This placeholder is filled even when the offset type is None, using the base start
        // index.
        if (url.contains("[[setEndIndex]]")) {
            url = url.replace("[[setEndIndex]]", Integer.toString(startIndex + mDataSource.getSetItemCount()));
        }

        // Template expansion runs after all query placeholders are filled.
        url = Template.expand(url);

        if(LogMgr.isLoggable(4)) LogMgr.info(CLASSTAG, "requesting " + url);

        // An empty or null result becomes an empty string so callers always get a non-null URL.
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            int pos = url.indexOf("://");
            if (pos != -1) {
                // look for pairs of forward slashes and convert them to a single slash.
                String beginningOfUrl = url.substring(0, pos+3);
                String endOfUrl = url.substring(pos+3);
                String newUrl = endOfUrl.replace("//", "/");
                url = beginningOfUrl + newUrl;
            }
        }

       return url;

    }

    /**
     * Builds the full URL the same way as GET, then moves the query string, decoded, into a
     * form-encoded body. When the URL has no '?', the POST is sent with no body.
     */
    private URLRequest getUrlRequestForQueryStateStatusPost(QueryStateStatus status) {

        // The URL is built with encoding on; its query string values are decoded below before the
        // form entity encodes them again.
        String urlString = getUrlForQueryStateStatus(status);
        Map<String, String> queryString = null;
        int pos = urlString.indexOf("?");
        // pos > 0 also skips a URL that starts with "?", which is sent whole as the POST target.
        if (pos > 0) {
            queryString = Util.getMapWithQueryString(urlString.substring(pos + 1));
            urlString = urlString.substring(0, pos);
            if(LogMgr.isLoggable(4)) LogMgr.info(CLASSTAG, String.format("Requesting Post [url: %s] [params:%s]", urlString, queryString.toString()));
        }

        // URI.create throws IllegalArgumentException if the built URL is not a valid URI.
        HttpPost post = new HttpPost(URI.create(urlString));
        List<NameValuePair> entityParams = new ArrayList<NameValuePair>();
        if (queryString != null) {
            for (String key: queryString.keySet()) {
                // Form decoding, as a server reads a GET query: '+' is a space, %XX its character.
                entityParams.add(new BasicNameValuePair(key, Uri.decode(Util.blankIfNull(queryString.get(key)).replace('+', ' '))));
            }
        }

        // If the entity cannot be built, the warning is logged and the POST goes out with no body.
        if (entityParams.size() > 0) {
            try {
                post.setEntity(new UrlEncodedFormEntity(entityParams));
            } catch (UnsupportedEncodingException e) {
                LogMgr.warn(CLASSTAG, e);
            }
        }

        return new URLRequest(post);
    }

    @Override
    public void clearNumNewResults(String dataSourceName, String primaryTableName) {
        super.clearNumNewResults(dataSourceName, primaryTableName);
        // Also zeroes the persisted count, so the next manager for this source and table does not
        // restore the old count in its constructor.
        setStoredNumNewResults(dataSourceName, primaryTableName, 0);
    }

    /**
     * The request runs in doInBackground; its callbacks store the parsed document in a field that
     * onPostExecute passes to the manager on the UI thread.
     */
    final class QueryTask extends AsyncTask<URLRequest, Void, Void> implements URLRequestDelegate {

        private RemoteQueryXmlDocument document;
        private RemoteQueryMgr queryMgr;

        public QueryTask(RemoteQueryMgr queryMgr) {
            this.queryMgr = queryMgr;
        }

        @Override
        protected Void doInBackground(URLRequest... params) {
            URLRequest urlRequest = params[0];
            urlRequest.start(this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null mQueryTask means this task was detached by push, pop or clear, and the
            // manager still routes it to the cancelled handling. A task replaced by a newer one is
            // ignored.
            if (mQueryTask == null || mQueryTask == this) {
                queryMgr.queryExecutedWithDocument(document);
            }
            // Drops the reference to the manager once the reply has been handed over.
            queryMgr = null;
        }

        /**
         * A 401 fires the "remoteQueryAuthFailure" app event; it is checked on both the success
         * and the failure path.
         */
        private void checkUnauthorized(URLRequest urlRequest) {
            // Check for 401
            HttpResponse httpResponse = urlRequest.getHttpResponse();
            if(httpResponse != null){
                StatusLine statusLine = httpResponse.getStatusLine();
                if(statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
                    AppResource appResource = AppResource.getInstance();
                    appResource.handleAppEventUsingHandler("remoteQueryAuthFailure");
                }
            }
        }

        @Override
        public void failedWithError(URLRequest urlRequest, String error) {
            LogMgr.error(CLASSTAG, error);

            checkUnauthorized(urlRequest);

            if (this != null && mQueryTask != null && !mQueryTask.equals(this)) {
                // this query was canceled or another query is starting
            }
        }

        @Override
        public void finishWithData(URLRequest urlRequest, StringBuilder sb) {

            checkUnauthorized(urlRequest);

            // A detached or replaced task does not parse, so its document stays null.
            if (this == null || mQueryTask == null || !mQueryTask.equals(this)) {
                return;
            }

            // Parsing happens here, off the UI thread, and only for states still waiting on an
            // update or append.
            if (mQueryRequestQueryState.getStatus() == QueryStateStatus.UPDATING
                    || mQueryRequestQueryState.getStatus() == QueryStateStatus.APPENDING) {
                document = new RemoteQueryXmlDocument(sb.toString(), mPrimaryTable, mDataSource.isJson());
            }
        }

        @Override
        public void finishWithFile(String path) {
        }
    }

    /**
     * Counts rows that come before the last key seen, then persists the first row's key. Example:
     * last key 42 and row keys 45, 44, 42, 41 give 2 new results and store 45. If the old key is
     * not found, or none was stored, every row counts as new.
     */
    private void updateNumNewResults(RemoteQueryResults queryResults) {

        // Missing or empty results leave both the published and the persisted count unchanged.
        if (queryResults == null || queryResults.getCount() == 0) {
            return;
        }
        int persistedNewResults = storedNumNewResults(mDataSource.getName(), mPrimaryTable.getName());
        // Key under which DictMgr keeps the first row's key between runs, one per source and
        // table.
        String persistenceKey = String.format("_LatestIdRetrievedFor_%s/%s", mDataSource.getName(), mPrimaryTable.getName());
        String puk = getPuk();

        if (!TextUtils.isEmpty(puk)) {
            String previousLatestId = DictMgr.getInstance().getDictValueForKey(persistenceKey);
            // An empty stored value is treated as no value, so no row can match it.
            if (TextUtils.isEmpty(previousLatestId)) {
                previousLatestId = null;
            }
            String newLatestId = null;

            int relativeIndex = 0;
            boolean foundRemoteQueryResults = false;
            int queryResultsCount = queryResults.getCount();

            for (int i = 0; i < queryResultsCount ; i++) {
                 DataObject row = queryResults.getRowAtIndex(i);
                 String latestId = (String)row.getObjectForKey(puk);

                 if (newLatestId == null) {
                     newLatestId = latestId;
                 }

                 // Only the first match matters; rows after it are not counted even if the key
                 // appears again.
                 if (!foundRemoteQueryResults && previousLatestId != null && latestId.equals(previousLatestId)) {
                     foundRemoteQueryResults = true;
                 }

                 if (!foundRemoteQueryResults) {
                     relativeIndex++;
                 }
            }

            // The first row's key is saved only when it differs from the stored one.
            if (newLatestId != null && !newLatestId.equals(previousLatestId)) {
                // we need to persist a copy of newLatestId for future comparisons
                DictMgr.getInstance().setDictValue(persistenceKey, String.valueOf(newLatestId));
                DictMgr.getInstance().savePreferenceForKey(persistenceKey);
            }

            int newResults = relativeIndex;
            // Zero new rows does not wipe a count that was persisted earlier and not yet cleared;
            // otherwise the new count is persisted.
            if (relativeIndex == 0 && persistedNewResults > 0){
                newResults = persistedNewResults;
            } else {
                setStoredNumNewResults(mDataSource.getName(), mPrimaryTable.getName(), relativeIndex);
            }

            setNumNewResults(mDataSource.getName(), mPrimaryTable.getName(), String.valueOf(newResults));

        }


    }

}

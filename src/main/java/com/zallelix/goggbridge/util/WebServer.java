/*
 * Runs a small HTTP server on port 8080 that lets a browser inspect the app while it runs: bundled
 * HTML pages, JSON views of data sources, query results, navigation history and dictionary
 * variables, template expansion, and a live colored logcat stream. start spawns a thread that
 * accepts connections, reads each request line, and hands it to a new response thread that calls
 * handleRequest. handleRequest splits the path into a command and an argument and dispatches to
 * one handler, most of which return a whole response string that it then writes. The static
 * runServer flag ties the accept loop and tailLog to stop, which clears it and closes the
 * listening socket.
 */
package com.zallelix.goggbridge.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.datasource.remote.RemoteDataSource;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer
{
    private QueryMgr mQueryMgr;

    /**
     * Holds the results object of the data source most recently queried by
     * handleDataSourceQueryRequest; as an instance field it is shared by all response threads.
     */
    private QueryResults mQueryResults;

    private final static String TAG = WebServer.class.getSimpleName();

    private static String HelpHtml = "<html><head><style type=\"text/css\">body {font-family:Verdana} a {color:red; text-decoration:none}</style></head><body><p>show dict<br/><a href=\"/dict\">/dict</a></p><p>tail log file <br/><a href=\"/tail\">/tail</a></p><p>expand template <br/><a href=\"/template/dict:_os\">/template/dict:_os</a></p></body></html>";

    /**
     * Cache filled by initDataSources and consulted by getLocalDataSource, which reloads it when
     * it cannot serve an index.
     */
    private ArrayList<LocalDataSource> localDataSources;

    private ArrayList<RemoteDataSource> remoteDataSources;

    private static WebServer mInstance;

    /**
     * Set by the server thread on start and cleared by stop; both the accept loop and the tailLog
     * streaming loop end once it is false.
     */
    private static boolean runServer;

    /**
     * Kept in a static field so stop can close the socket from another thread and wake the blocked
     * accept call.
     */
    private static ServerSocket mServerSocket;

    /**
     * Written by the accept loop for every connection, so each response thread works from its own
     * final copy instead of reading this field.
     */
    private String input;

    /**
     * Raw resource IDs that handleFileRequest selects by the requested page name.
     */
    private int top = R.raw.top;

    private int dList = R.raw.dslist;

    private int dataSourceList = R.raw.datasourcelist;

    private int dataSourceQuery = R.raw.datasourcequery;

    private int options = R.raw.options;

    private int historyStack = R.raw.historystack;

    private int variable = R.raw.variables;

    private int templateExpander = R.raw.templateexpander;

    private int dsQuery = R.raw.dsquery;

    private int dsQueryForm = R.raw.dsqueryform;

    private int index = R.raw.index;

    private int empty = R.raw.empty;

    private int favicon = R.raw.favicon;

    private final static String LOCAL_PATH = "android.resource://com.zallelix.goggbridge/raw/";

    private WebServer()
    {

    };

    /**
     * Lazily creates the single shared instance on first call; later calls return the same object.
     */
    public static WebServer getInstance()
    {

        if (mInstance == null)

            mInstance = new WebServer();

        return mInstance;
    }

    /**
     * Returns at once; the listening loop runs on its own thread, and every accepted connection is
     * answered on a further thread.
     */
    public void start()

    {
        final Thread serverThread = new Thread()

        {
            @Override
            public void run()
            {
                // Raised before binding so that both the loop below and any tailLog stream keep
                // running until stop clears it.
                runServer = true;

                LogMgr.info(TAG, "Webserver starting up on port 8080");

                ServerSocket s;

                try

                {
                    // Binding fails if port 8080 is already in use, for example after a second
                    // call to start, and that thread then logs the error and exits without
                    // serving.
                    s = new ServerSocket(8080);
                    mServerSocket = s;
                } catch (Exception e)

                {
                    LogMgr.error(TAG,
                            "Binding Socket: Exception: "
                                    + Log.getStackTraceString(e));

                    // Leaves runServer true, but with no socket there is nothing to accept.
                    return;
                }

                LogMgr.info(TAG, "Waiting for connection");

                // After stop closes the socket, accept throws, the catch below logs it, and this
                // check then ends the loop.
                while (runServer)

                {
                    try
                    {
                        // Wait for a connection

                        final Socket remote = s.accept();

                        // Remote is now the connected socket

                        LogMgr.info(TAG, "Connection, sending data.");

                        // Only the request line is read here; headers that follow it are not
                        // parsed.
                        final BufferedReader in = new BufferedReader(
                                new InputStreamReader(remote.getInputStream()));

                        input = in.readLine();

                        // Skips leading lines until one starts with GET, so other methods are
                        // never matched; if the stream ends first, input is null and handleRequest
                        // falls through to the empty-page response.
                        while (input != null)

                        {
                            if (input.startsWith("GET"))
                                break;
                            else
                                input = in.readLine();
                        }

                        LogMgr.info(TAG, "Input: " + input);

                        // Keep this connection's request line for its own response thread
                        final String request = input;

                        // The response runs off the accept thread so a long reply, such as the
                        // endless tail stream, does not block new connections.
                        final Thread responseThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    final PrintStream out = new PrintStream(
                                            remote.getOutputStream());

                                    // handleRequest may write nothing, in which case the client
                                    // only sees the socket close.
                                    handleRequest(request, remote, out);

                                    out.flush();

                                    // Closing the socket marks the end of the body, since the
                                    // headers built by headerWithContentType carry no
                                    // Content-Length.
                                    remote.close();
                                } catch (Exception e)
                                {
                                    LogMgr.error(TAG,e);
                                }
                            }
                        };

                        responseThread.start();

                    } catch (Exception e)
                    {
                        // This catch also receives the exception accept throws when stop closes
                        // the socket.
                        LogMgr.error(TAG, "Exception: "
                                + Log.getStackTraceString(e));
                    }
                }
            }
        };

        serverThread.start();

    }

    /**
     * Clears the flag before closing the socket so the accept loop, woken by the close, exits
     * instead of waiting again.
     */
    public void stop()
    {
        runServer = false;
        try
        {
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException e)
        {
        }
    }

    /**
     * Turns a request line into a command and an argument, picks a handler by the command, and
     * writes its returned text. Command names are compared without regard to case; a null or
     * unmatched line yields cmd "" and is served by handleUnknownRequest as the empty page.
     */
    private void handleRequest(String request, Socket socket, PrintStream out)

    {

        String cmd = null;
        String arg = null;
        String response = null;

        // Group 1 is the first path segment and group 2 everything after the next slash or
        // question mark. For "GET /dataSourceQuery.json?dataSourceName=a&all=true HTTP/1.1", cmd
        // is "dataSourceQuery.json" and arg is "dataSourceName=a&all=true"; for "GET
        // /template/dict:_os HTTP/1.1", cmd is "template" and arg is "dict:_os".
        Pattern pattern = Pattern.compile("^GET /([^/?]*)(?:[/?](.*))? HTTP/1.1");

        if (!TextUtils.isEmpty(request))
        {
            Matcher matcher = pattern.matcher(request);
            boolean matchFound = matcher.find();
            Log.i("REMOVE BEFORE COMMIT", "matchFound :" + matcher.groupCount());
            // groupCount reports the pattern's two groups whether or not the line matched, so the
            // test comes down to matchFound.
            if (matchFound && matcher.groupCount() == 2)
            {
                cmd = matcher.group(1);
                arg = matcher.group(2);
            }
        }

        // Group 2 is null when the path has no slash or query after the command, so both values
        // default to "" to keep the string tests below from seeing null.
        if (cmd == null)
            cmd = "";
        if (arg == null)
            arg = "";

        // ///////////////////
        // Handle a file request. i.e. /{filename}.html
        //
        if (cmd.endsWith(".html"))
        {
            // Any name ending in .html is served from the bundled raw pages, even names that also
            // match a command below.
            response = handleFileRequest(cmd, arg);
        }

        // //////////////
        // Handle the "history.json" command
        //
        else if (cmd.equalsIgnoreCase("history.json"))
        {
            response = handleHistoryRequest(arg);
        }

        // //////////////////
        // Handle the "dataSourceList.json" command
        // return Ds name and primary/seconary table name
        else if (cmd.equalsIgnoreCase("dataSourceList.json"))
        {
            response = handleDataSourceListRequest(arg);
        }
        // //////////////////
        // Handle the "dataSourceQuery.json" command
        // return rows of the data source's current query results
        else if (cmd.equalsIgnoreCase("dataSourceQuery.json"))
        {
            // handleDataSourceQueryRequest gets cmd as well but reads only arg.
            response = handleDataSourceQueryRequest(cmd, arg);
        }

        // ///////////////////////
        // Handle the "variables.json" request. (include Dictionary variables)

        else if (cmd.equalsIgnoreCase("variables.json"))
        {
            response = handleVariablesListRequest(arg);
        }

        // ////////////////////////// Handle the "options.json
        else if (cmd.equalsIgnoreCase("options.json"))
        {
            response = handleOptionsRequest(arg);
        }

        // //////////////////////////
        // Handle the "file" command
        //
        else if (cmd.equalsIgnoreCase("file"))
        {
            // The literal command "file" gets a text/plain header and, since it names no known
            // page, the empty page body; arg is not used for the lookup.
            response = handleFileRequest(cmd, arg);
        }

        // ///////////////
        // Handle the "tail" command
        //
        else if (cmd.equalsIgnoreCase("tail"))
        {
            // The tail handler writes its own header and streams straight to the socket, leaving
            // response null so nothing more is printed afterward.
            handleTailRequest(socket, out);
        }

        // ///////////////
        // Handle the "enable" command
        //
        else if (cmd.equalsIgnoreCase("enable"))
        {
            response = handleEnableRequest(arg);
        }

        // ///////////////
        // Handle the "disable" command
        //
        else if (cmd.equalsIgnoreCase("disable"))
        {
            response = handleDisableRequest(arg);
        }

        // ///////////////
        // Handle the "template" command
        //
        else if (cmd.equalsIgnoreCase("template"))
        {
            response = handleTemplateRequest(arg);
        }

        // ///////////////
        // Anything else is served as a file
        //
        else
        {
            // Names not handled above, such as favicon.ico, go through handleFileRequest, which
            // falls back to the empty page for names it does not know.
            response = handleUnknownRequest(cmd);
        }

        // A null response means the handler already wrote its output or produced none.
        if (response != null)

        {
            try
            {
                // The JSON commands answer their bare body; files already carry a header.
                if (cmd.toLowerCase().endsWith(".json") && !response.startsWith("HTTP/"))
                    out.print(headerWithContentType("application/json"));
                out.print(response);
            } catch (Exception e)
            {
                LogMgr.error(TAG, e);

            }
        }

    }

    /**
     * Answers with one "feature" array; each entry carries only a "key" field, here
     * "logTemplates".
     */
    private String handleOptionsRequest(String arg)
    {
        JSONObject jsonResponse;
        jsonResponse = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject key, value;
        try
        {
            key = new JSONObject();
            key.put("key", "logTemplates");
            value = new JSONObject();
            value.put("description", "Template Expansion Logging");
            jsonArray.put(key);
            jsonResponse.put("feature", jsonArray);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonResponse.toString();
    }

    /**
     * Reads a fixed set of dictionary keys from DictMgr, each under its own key name. org.json's
     * put drops a key whose value is null, so variables that have no value are left out of the
     * object.
     */
    private String handleVariablesListRequest(String arg)
    {
        JSONObject jsonResponse = new JSONObject();
        try
        {
            jsonResponse.put("_os", DictMgr.getInstance().getDictValueForKey(
                    "_os"));
            jsonResponse.put("_deviceIdentifier", DictMgr.getInstance()
                    .getDictValueForKey("_deviceIdentifier"));
            jsonResponse.put("nameVar", DictMgr.getInstance()
                    .getDictValueForKey("nameVar"));
            jsonResponse.put("_appVersion", DictMgr.getInstance()
                    .getDictValueForKey("_appVersion"));
            jsonResponse.put("_appBuild", DictMgr.getInstance()
                    .getDictValueForKey("_appBuild"));
            jsonResponse.put("_appIdentifier", DictMgr.getInstance()
                    .getDictValueForKey("_appIdentifier"));
            jsonResponse.put("_bundleIdentifier", DictMgr.getInstance()
                    .getDictValueForKey("_bundleIdentifier"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonResponse.toString();
    }

    /**
     * Parses the query string, finds the named data source, and reports rows from the current
     * results of its first query manager. Parameters: all=true returns every row; offset and count
     * together return a slice; cursor=true returns the row at the current cursor. all takes
     * precedence over paging, and paging over cursor; with none of them, only the name fields are
     * sent.
     */
    private String handleDataSourceQueryRequest(String cmd, String arg)
    {
        String response = null;
        JSONObject jsonResponse;
        jsonResponse = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObjLine;
        JSONObject jsonRow;
        String dataSourceName = null;
        String tableName = null;
        boolean cursor = false;
        boolean all = false;
        int offset = -1;
        int count = -1;
        // Each pair is recognized by substring, so order does not matter, and a repeated parameter
        // keeps its last value. Only dataSourceName is URL-decoded.
        String[] query = arg.split("&");

        // offset and count stay at -1 unless supplied, and that sentinel is what disables the
        // paging branch below.
        for (int i = 0; i < query.length; i++)
        {
            if (query[i].contains("dataSourceName="))
            {
                dataSourceName = URLDecoder.decode(query[i].substring(
                        query[i].indexOf("=") + 1, query[i].length()));
            }

            if (query[i].contains("tableName="))
            {
                tableName = query[i].substring(query[i].indexOf("=") + 1,
                        query[i].length());
            }

            if (query[i].contains("cursor="))
            {
                cursor = Util.getBool(query[i].substring(
                        query[i].indexOf("=") + 1, query[i].length()));
            }

            if (query[i].contains("all="))
            {
                all = Util.getBool(query[i].substring(query[i].indexOf("=") + 1,
                        query[i].length()));
            }

            if (query[i].contains("offset="))
            {
                offset = Util.zeroIfNotValid(query[i].substring(
                        query[i].indexOf("=") + 1, query[i].length()));
            }

            if (query[i].contains("count="))
            {
                count = Util.zeroIfNotValid(query[i].substring(
                        query[i].indexOf("=") + 1, query[i].length()));
            }
        }

        // The data source is looked up by the decoded name; with no dataSourceName parameter the
        // name passed is null.
        List<QueryMgr> mQueryMgrList = AppResource
                .getDataSourceByName(dataSourceName).getAllQueryMgrs();

        // Only the first query manager of the data source is reported
        Iterator<QueryMgr> mgrIter = mQueryMgrList.iterator();
        if (mgrIter.hasNext())
        {
            QueryMgr listMgr = mgrIter.next();
            // Stored in the shared field, so the row loops below read whichever results this
            // request found.
            mQueryResults = listMgr.getCurrentQueryResults();

            try
            {
                // "tableName" is filled from the data source's ID, not from the tableName
                // parameter.
                jsonResponse.put("dataSourceName", listMgr.getDatasource()
                        .getName());
                jsonResponse.put("tableName", listMgr.getDatasource()
                        .getDataSourceID());
            } catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            // Each row becomes {"index": i, "object": {...}}, with one JSON field per key in the
            // row's data map, all collected under "row".
            if (all)
            {
                try
                {
                    for (int i = 0; i < mQueryResults.getCount(); i++)

                    {
                        // Rows are read by moving the results' cursor and then asking for the
                        // current row, so every loop repositions that cursor as a side effect.
                        mQueryResults.setCursorIndex(i);
                        jsonObjLine = new JSONObject();
                        jsonObjLine.put("index", i);
                        jsonRow = new JSONObject();
                        DataObject data = mQueryResults.getCurrentRow();
                        HashMap<String, String> dataMap = data
                                .getDataObjectMap();
                        Iterator iter = dataMap.keySet().iterator();
                        while (iter.hasNext())
                        {
                            String key = (String) iter.next();
                            jsonRow.put(key, data.getObjectForKey(key));
                        }
                        jsonObjLine.put("object", jsonRow);
                        jsonArray.put(jsonObjLine);
                    }
                    jsonResponse.put("row", jsonArray);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                response = jsonResponse.toString();
            } else
            {
                // Both values must be supplied; either one alone falls through to the cursor
                // check.
                if (offset != -1 && count != -1)
                {
                    try
                    {
                        // Covers count rows starting at offset, inclusive: offset=10 and count=5
                        // read indices 10 through 14.
                        for (int i = offset; i <= (offset + count - 1); i++)

                        {
                            mQueryResults.setCursorIndex(i);
                            jsonObjLine = new JSONObject();
                            jsonObjLine.put("index", i);
                            jsonRow = new JSONObject();
                            DataObject data = mQueryResults.getCurrentRow();
                            HashMap<String, String> dataMap = data
                                    .getDataObjectMap();
                            Iterator iter = dataMap.keySet().iterator();
                            while (iter.hasNext())
                            {
                                String key = (String) iter.next();
                                jsonRow.put(key, data.getObjectForKey(key));
                            }
                            jsonObjLine.put("object", jsonRow);
                            jsonArray.put(jsonObjLine);
                        }
                        jsonResponse.put("row", jsonArray);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    return jsonResponse.toString();
                }

                // Reports the single row the cursor points at, labelled with its cursor index
                // rather than a loop counter.
                if (cursor)
                {
                    jsonObjLine = new JSONObject();
                    try
                    {
                        jsonObjLine.put("index", mQueryResults.getCursorIndex());
                        jsonRow = new JSONObject();
                        DataObject data = mQueryResults.getCurrentRow();
                        HashMap<String, String> dataMap = data
                                .getDataObjectMap();
                        Iterator iter = dataMap.keySet().iterator();
                        while (iter.hasNext())
                        {
                            String key = (String) iter.next();
                            jsonRow.put(key, data.getObjectForKey(key));
                        }
                        jsonObjLine.put("object", jsonRow);
                        jsonArray.put(jsonObjLine);
                        jsonResponse.put("row", jsonArray);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    response = jsonResponse.toString();
                } else
                {
                    response = jsonResponse.toString();
                }

            }
        } else
        {
            // A data source with no query managers yields an empty JSON object.
            response = jsonResponse.toString();
        }

        return response;
    }

    /**
     * Lists every local and then every remote data source as {"name", "primaryTable":
     * [{"name"}...]} under "dataSource"; only remote entries also carry "secondaryTable".
     */
    private String handleDataSourceListRequest(String arg)
    {
        ArrayList<LocalDataSource> dataSourcesLocal = AppResource
                .getLocalDataSources();

        ArrayList<RemoteDataSource> dataSourcesRemote = AppResource
                .getRemoteDataSource();

        JSONObject jsonResponse = new JSONObject();

        JSONObject jsonLine;

        JSONArray jsonArray = new JSONArray();

        JSONArray jsonPrimaryArray;
        JSONArray jsonSecondaryArray;

        // A JSONException in this block skips that data source, because the entry is added to the
        // array only after all its fields are put.
        for (Iterator<LocalDataSource> iterator = dataSourcesLocal.iterator(); iterator
                .hasNext();)
        {
            LocalDataSource temp = iterator.next();
            jsonLine = new JSONObject();
            try
            {
                jsonLine.put("name", temp.getName());
                Set<String> primaryTableNames = temp.getPrimaryTableNames();
                jsonPrimaryArray = new JSONArray();
                JSONObject line;
                for (Iterator tableiter = primaryTableNames.iterator(); tableiter
                        .hasNext();)
                {
                    String tablename = (String) tableiter.next();
                    line = new JSONObject();
                    line.put("name", tablename);
                    jsonPrimaryArray.put(line);
                }

                // Local sources report primary tables only.
                jsonLine.put("primaryTable", jsonPrimaryArray);
                jsonArray.put(jsonLine);
            } catch (JSONException e)
            {
            }

        }

        // Same shape as the local loop, plus a secondary table list built the same way.
        for (Iterator<RemoteDataSource> iterator = dataSourcesRemote.iterator(); iterator
                .hasNext();)
        {
            RemoteDataSource temp = iterator.next();
            jsonLine = new JSONObject();
            try
            {
                jsonLine.put("name", temp.getName());
                Set<String> primaryTableNames = temp.getPrimaryTableNames();
                jsonPrimaryArray = new JSONArray();
                JSONObject line;
                for (Iterator tableiter = primaryTableNames.iterator(); tableiter
                        .hasNext();)
                {
                    String tablename = (String) tableiter.next();
                    line = new JSONObject();
                    line.put("name", tablename);
                    jsonPrimaryArray.put(line);
                }
                jsonLine.put("primaryTable", jsonPrimaryArray);

                Set<String> secondaryTableNames = temp.getSecondaryTableNames();
                jsonSecondaryArray = new JSONArray();
                JSONObject line2;
                for (Iterator tableiter = secondaryTableNames.iterator(); tableiter
                        .hasNext();)
                {
                    String tablename1 = (String) tableiter.next();
                    line2 = new JSONObject();
                    line2.put("name", tablename1);
                    jsonSecondaryArray.put(line2);
                }
                jsonLine.put("secondaryTable", jsonSecondaryArray);
                jsonArray.put(jsonLine);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        try
        {
            // The array is always sent, even when empty, so clients can read "dataSource" without
            // a presence check.
            jsonResponse.put("dataSource", jsonArray);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        String temp = jsonResponse.toString();
        return temp;
    }

    /**
     * Reports the activity history stack from AppResource as a "historyEntry" array, in the
     * stack's iteration order, bottom first.
     */
    private String handleHistoryRequest(String arg)
    {
        String result;
        JSONObject jsonResponse = new JSONObject();

        JSONObject jsonLine;
        JSONArray jsonArray = new JSONArray();

        // With no history the array still gets one placeholder entry, so clients always find at
        // least one viewName.
        if (AppResource.getInstance().hasHistory())
        {
            Stack<Activity> history = AppResource.getInstance().getHistory();

            boolean top = false;

            for (Iterator<Activity> iterator = history.iterator(); iterator
                    .hasNext();)
            {
                Activity temp = iterator.next();
                jsonLine = new JSONObject();
                // Only AppViewControllerActivity entries can supply a view name; other activities
                // on the stack are left out.
                if (temp instanceof AppViewControllerActivity)
                {
                    try
                    {
                        jsonLine.put("isTop", top);
                        jsonLine.put("viewName",
                                ((AppViewControllerActivity) temp)
                                        .getCurrentViewReportingName());
                        jsonArray.put(jsonLine);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            try
            {
                jsonResponse.put("historyEntry", jsonArray);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            result = jsonResponse.toString();

        } else
        {
            try
            {
                jsonLine = new JSONObject();
                jsonLine.put("viewName", "App Has No History");
                jsonArray.put(jsonLine);
                jsonResponse.put("historyEntry", jsonArray);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            result = jsonResponse.toString();

        }

        return result;
    }

    /**
     * Builds an HTTP/1.0 status line and Content-Type with the blank line that ends the headers;
     * no length is sent, so the body runs until the socket is closed.
     */
    private String headerWithContentType(String contentType)

    {
        final String head = String.format(
                "HTTP/1.0 200 OK\r\nContent-Type: %s\r\n\r\n", contentType);

        return head;
    }

    /**
     * Chooses the content type from the name's suffix, maps the name to a raw resource without
     * regard to case, and returns header plus file text as one string.
     */
    private String handleFileRequest(String cmd, String arg)
    {
        StringBuilder response;

        // Only .html, .jpg and .png get specific types; favicon.ico and any other name get
        // text/plain.
        if (cmd.endsWith(".html"))
            response = new StringBuilder(headerWithContentType("text/html"));

        else if (cmd.endsWith(".jpg"))
            response = new StringBuilder(headerWithContentType("image/jpeg"));

        else if (cmd.endsWith(".png"))
            response = new StringBuilder(headerWithContentType("image/png"));

        else
            // This should really enumerate all the content types.
            response = new StringBuilder(headerWithContentType("text/plain"));

        // Each name maps to one raw resource ID field; the .jpg and .png types above have no
        // matching names here, so such requests get the empty page.
        int resId;
        if (cmd.equalsIgnoreCase("index.html"))
        {
            resId = index;
        } else if (cmd.equalsIgnoreCase("top.html"))
        {
            resId = top;
        } else if (cmd.equalsIgnoreCase("dlist.html"))
        {
            resId = dList;
        } else if (cmd.equalsIgnoreCase("dataSourceList.html"))
        {
            resId = dataSourceList;

        } else if (cmd.equalsIgnoreCase("datasourcequery.html"))
        {
            resId = dataSourceQuery;
        } else if (cmd.equalsIgnoreCase("options.html"))
        {
            resId = options;
        } else if (cmd.equalsIgnoreCase("historystack.html"))
        {
            resId = historyStack;
        } else if (cmd.equalsIgnoreCase("variables.html"))
        {
            resId = variable;
        } else if (cmd.equalsIgnoreCase("templateexpander.html"))
        {
            resId = templateExpander;
        } else if (cmd.equalsIgnoreCase("dsquery.html"))
        {
            resId = dsQuery;
        } else if (cmd.equalsIgnoreCase("dsqueryform.html"))
        {
            resId = dsQueryForm;
        } else if (cmd.equalsIgnoreCase("empty.html"))
        {
            resId = empty;
        }

        else if (cmd.equalsIgnoreCase("favicon.ico"))
        {
            resId = favicon;
        } else
        {
            // Unknown names, including the "" command of an unparsed request, get the empty page
            // instead of an error status.
            resId = empty;

        }

        // The resource is read as a string and appended after the header.
        String result = Util.getStringFromRawDirectoryFile(resId);

        response.append(result);

        return response.toString();
    }

    /**
     * Sends only an HTML header and then streams log lines for as long as tailLog keeps going.
     */
    private void handleTailRequest(Socket socket, PrintStream out)

    {
        out.print(headerWithContentType("text/html"));

        tailLog(socket, out);
    }

    private String handleEnableRequest(String arg)
    {
        return null;
    }

    private String handleDisableRequest(String arg)
    {
        return null;
    }

    /**
     * Wraps the argument in double brackets and returns it with its expansion as plain text: arg
     * "dict:_os" produces [[dict:_os]] = "<result of Template.expand>".
     */
    private String handleTemplateRequest(String arg)
    {
        StringBuilder response;
        response = new StringBuilder(headerWithContentType("text/plain"));
        String template;
        template = String.format("[[%s]]", arg);
        response.append(String.format("%s = \"%s\"",
                template, Template.expand(template)));

        return response.toString();
    }

    /**
     * The argument is dropped, and the command alone picks the page.
     */
    private String handleUnknownRequest(String cmd)
    {
        return handleFileRequest(cmd, null);
    }

    /**
     * Reloads both cached lists from AppResource; getLocalDataSource calls it on a cache miss.
     */
    @SuppressWarnings("unchecked")
    public void initDataSources()
    {

        localDataSources = AppResource.getLocalDataSources();
        remoteDataSources = AppResource.getRemoteDataSource();

    }

    /**
     * Reloads the cache when it is empty or too short for the index, then retries once. The retry
     * takes the direct path because the index was just checked, so the recursion is at most one
     * level deep.
     */
    public void getLocalDataSource(int index)
    {

        if (localDataSources == null || localDataSources.isEmpty()
                || index >= localDataSources.size())
        {
            initDataSources();
            // Retry only once the reloaded list can satisfy the index
            if (localDataSources != null && !localDataSources.isEmpty()
                    && index < localDataSources.size())
            {
                getLocalDataSource(index);
            }
            return;
        }
        LocalDataSource temp = localDataSources.get(index);
        String name = temp.getName();
        String description = temp.getDescription();

    }

    public void tailLog(Socket socket, PrintStream out)
    {
        BufferedReader reader = null;
        try
        {

            // The filter spec asks logcat for every level under the application's tag and only
            // warnings and errors from other tags; "-v time" puts a time stamp and a "level/tag"
            // marker on each line.
            String[] command = new String[]
            { "logcat", "-v", "time", LogMgr.APPLICATION_LOG_PREFIX + ":V *:W " };

            Process mLogcatProc = Runtime.getRuntime().exec(command);

            reader = new BufferedReader(new InputStreamReader(
                    mLogcatProc.getInputStream()));

            String line = reader.readLine();
            String color = "black";

            // Ends when stop clears runServer, when the client disconnects (PrintStream reports
            // write failures through checkError instead of throwing), or when logcat's output
            // ends.
            while (runServer && !out.checkError() && line != null)

            {
                color = "black";
                // Level markers are detected by substring, in the order E, W, I, V, so a line
                // containing more than one marker takes the first match in that order.
                if (line.contains(LogMgr.APPLICATION_LOG_PREFIX))
                {
                    // Only the text after the application prefix is colored
                    String prefixColor = "darkblue";

                    if (line.contains("E/"))

                        prefixColor = "red";

                    else if (line.contains("W/"))

                        prefixColor = "orange";

                    else if (line.contains("I/"))

                        prefixColor = "green";

                    else if (line.contains("V/"))

                        prefixColor = "black";

                    int prefixIndex;
                    // Index just past the first occurrence of the prefix; everything after it is
                    // wrapped in the level color.
                    prefixIndex = line.indexOf(LogMgr.APPLICATION_LOG_PREFIX)
                            + LogMgr.APPLICATION_LOG_PREFIX.length();

                    line = line.substring(0, prefixIndex)
                            + String.format("<font color='%s'>%s</font></span>",
                                    prefixColor, line.substring(prefixIndex));

                } else if (line.contains("E/"))

                    color = "red";

                else if (line.contains("W/"))

                    color = "orange";

                // Application lines keep a black outer color, because their level color was
                // applied inside; other lines are red for errors, orange for warnings and black
                // otherwise.
                out.print(String.format("<div><font color='%s'>", color));

                out.print(line);

                out.print("</font></div>");

                // readLine blocks until logcat prints more, so the stop conditions above are only
                // checked when a new line arrives.
                line = reader.readLine();
            }
        } catch (Exception e)
        {
            LogMgr.warn(TAG, e);
        } finally
        {
            // Closing the reader ends this handler's read of logcat's output, whether the loop
            // ended normally or through an exception.
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                }
            }

        }
    }

}

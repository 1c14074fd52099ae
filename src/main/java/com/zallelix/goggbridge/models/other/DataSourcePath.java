/*
 * Splits a data source reference into database, table and column parts, which App uses for its
 * product paths. The string constructor accepts both bracketed [[ds:...]] or [[wds:...]] forms and
 * bare paths, and swaps a database name for the matching data source's ID.
 */
package com.zallelix.goggbridge.models.other;

import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataSource;

public class DataSourcePath {
    
    /**
     * Any of the three parts may be null; the string constructor leaves all of them null for an
     * empty path or one with other than one to three segments.
     */
    protected String database;
    protected String table;
    protected String column;
    
    public DataSourcePath(String database, String table, String column) {
	    this.database = database;
	    this.table = table;
	    this.column = column;
    }
    
    public DataSourcePath(DataSourcePath dataSourcePath) {
        this(dataSourcePath.getDatabase(), dataSourcePath.getTable(), dataSourcePath.getColumn());
    }
    
    public DataSourcePath(String path) {
        if (! TextUtils.isEmpty(path)) {
            // The prefix is six characters for [[wds: and five for [[ds:, and the closing ]] is
            // dropped, so [[ds:news/items/title]] becomes news/items/title.
            if ((path.startsWith("[[ds:") || path.startsWith("[[wds:")) && path.endsWith("]]")) {
                path = path.substring( (path.startsWith("[[wds:") ? 6 : 5), path.length()-2);
            }
            if (path.startsWith("/")) {
                path = path.substring(1, path.length());
            }
            String[] components = path.split("/");
            // Three segments fall through to set the table as well; news/items/title gives column
            // title, table items and database news. A trailing slash adds no segment, since split
            // drops trailing empty strings.
            switch (components.length) {
                case 1:
                    break;
                case 3:
                    column = components[2];
                case 2:
                    table = components[1];
                    break;
                default:
                    return;
            }
            database = components[0];
            // A name is resolved to its data source ID through AppResource; digit-only values are
            // taken as IDs already, and unknown names are kept as written.
            if (! TextUtils.isDigitsOnly(database)) {
                DataSource ds = AppResource.getDataSourceByName(database);
                if (ds != null) {
                    database = ds.getDataSourceID();
                }
            }
        }
    }
    
    public String getDatabase() {
	    return database;
    }
    
    public String getTable() {
	    return table;
    }
    
    public String getColumn() {
	    return column;
    }
    
    public String getDescription() {
	    return DataSourcePath.class.getSimpleName() + " ds:" + database + " tbl:" + table + " col:" + column;
    }
    
}

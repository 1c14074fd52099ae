/*
 * Abstract row set with a cursor: rows are read by index, or at the cursor position that
 * setCursorIndex moves.
 */
package com.zallelix.goggbridge.datasource;

public abstract class QueryResults
{ 
    public abstract int getCount();
    
    public abstract int getCursorIndex();
    
    public abstract DataObject getRowAtIndex(int rowIndex);
    
    public abstract void setCursorIndex(int newIndex);
    
    public abstract DataObject getCurrentRow();
}

/*
 * A primary table whose fields are kept in a map keyed by field name.
 */
package com.zallelix.goggbridge.datasource.local;

import com.zallelix.goggbridge.datasource.Field;
import com.zallelix.goggbridge.datasource.PrimaryTable;

import java.util.Collection;
import java.util.HashMap;

public class LocalPrimaryTable extends PrimaryTable
{
    private HashMap<String, LocalField> mFieldsByName;


    /* Constructors */
    public LocalPrimaryTable(HashMap<String, String> attributesMap)
    {
        super(attributesMap);

        this.mFieldsByName = new HashMap<String, LocalField>();
    }


    /* Getters */
    public Collection<LocalField> getFields()
    {
        // Returns the map's live values view in hash order, not a copy.
        return mFieldsByName.values();
    }


    /* Public methods */
    public void addField(Field field)
    {
        // The cast throws ClassCastException for a non-local Field, and a field whose name is
        // already present replaces the earlier one.
        mFieldsByName.put(field.getName(), (LocalField) field);
    }
}

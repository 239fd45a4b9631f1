package com.common.draft;

import com.common.draft.model.DataType;
import com.common.draft.model.UpperData;

import java.lang.reflect.Field;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Reads what FeadData needs of an entity class: its table, its key field, and what a FeadBase
 * instance of it declares.
 */
public class FeadTableManager
{
    public String getMappingTableName(Class classType)
    {
        Table table = (Table) classType.getAnnotation(Table.class);
        // Null when the class has no @Table; there is no fallback to the class or entity name.
        return table == null ? null : table.name();
    }

    public String getMappingPrimaryKey(Class classType)
    {
        // Walks up the superclasses so an inherited @Id is found; the first one met, starting from
        // the class itself, wins.
        for (Class<?> c = classType; c != null; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (field.isAnnotationPresent(Id.class))
                {
                    return field.getName();
                }
            }
        }
        // Null when no field has @Id; an @Id placed on a getter is not seen.
        return null;
    }

    public DataType getClassDataType(Class classType)
    {
        // Every call builds a fresh instance.
        FeadBase base = newFeadBase(classType);
        return base == null ? null : base.dataType();
    }

    public Integer getCategoryType(Class classType)
    {
        FeadBase base = newFeadBase(classType);
        return base == null ? null : base.categoryType();
    }

    public UpperData getUpperDataByClassType(Class classType)
    {
        FeadBase base = newFeadBase(classType);
        return base == null ? null : base.getUpperData();
    }

    /**
     * The class's own declarations are read from a new instance, so a FeadBase entity needs a
     * no-argument constructor, as Hibernate does.
     */
    private FeadBase newFeadBase(Class classType)
    {
        // Null for null and for a class that is not a FeadBase, so callers can tell a non-draft
        // class by a null result.
        if (classType == null || !FeadBase.class.isAssignableFrom(classType))
        {
            return null;
        }
        try
        {
            return (FeadBase) classType.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // A class without a no-argument constructor fails here, not earlier.
            throw new FeadException("cannot create " + classType.getName() + ": " + e);
        }
    }
}

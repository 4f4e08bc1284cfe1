// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    /** Any value as text (numbers too); null stays null. */
    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    /** Index into the select list; an empty value gives 0L. */
    Long getLong(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}

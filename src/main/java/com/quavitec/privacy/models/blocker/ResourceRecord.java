/*
 * Holds one record with a query name, an answer name, a resource, TTL in seconds and Time in epoch
 * milliseconds. toString prints the record between its start time and its expiry time, both
 * formatted with the shared default-locale date-time format.
 */
package com.quavitec.privacy.models.blocker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceRecord {
    public static DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
    public String AName;
    public String QName;
    public String Resource;
    public int TTL;
    public long Time;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(formatter.format(Long.valueOf(new Date(this.Time).getTime())));
        result.append(" Q ");
        result.append(this.QName);
        result.append(" A ");
        result.append(this.AName);
        result.append(" R ");
        result.append(this.Resource);
        result.append(" TTL ");
        result.append(this.TTL);
        result.append(" ");
        // Expiry is Time plus TTL seconds; for example, Time 1000 ms with TTL 60 gives 61000 ms.
        // The 1000L keeps the product in long arithmetic.
        result.append(formatter.format(Long.valueOf(new Date(this.Time + this.TTL * 1000L).getTime())));
        return result.toString();
    }
}

/*
 * Binds a ZonedDateTime to a JDBC statement parameter as a Timestamp for the same instant,
 * interpreted through a Calendar set to Zeitzone.calendarZeitzoneMEZ.
 */
package luwa.marlin.rivulet.repository.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Calendar;

import luwa.marlin.rivulet.domain.Zeitzone;

public final class SqlHelpers {
    private SqlHelpers() {
    }
    
    public static void setDateTime(
            PreparedStatement statement,
            int parameterIndex,
            ZonedDateTime dateTime) throws SQLException {
        statement.setTimestamp(parameterIndex, timestamp(dateTime), calendar());
    }
    
    /**
     * Calendar is mutable, so a new one is created per call rather than shared.
     */
    private static Calendar calendar() {
        return Calendar.getInstance(Zeitzone.calendarZeitzoneMEZ);
    }
        
    private static Timestamp timestamp(ZonedDateTime dateTime) {
        return Timestamp.from(dateTime.toInstant());
    }
}

/*
 * Fixed GMT+1 offset, never switching to summer time, as ZoneId and TimeZone.
 */
package luwa.marlin.rivulet.domain;

import java.time.ZoneId;
import java.util.TimeZone;

public class Zeitzone {

  public static final ZoneId zeitzoneMEZ = ZoneId.of("GMT+1");

  public static final TimeZone calendarZeitzoneMEZ = TimeZone.getTimeZone(zeitzoneMEZ);
}

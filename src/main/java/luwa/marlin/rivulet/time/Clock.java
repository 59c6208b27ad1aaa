/*
 * Supplies the current time in Zeitzone.zeitzoneMEZ, unless setFixed has stored a time, which now
 * then returns until clearFixed is called.
 */
package luwa.marlin.rivulet.time;

import java.time.ZonedDateTime;
import java.util.Optional;

import luwa.marlin.rivulet.domain.Zeitzone;

public final class Clock {
    
    private Clock() {}
    
    /**
     * Static, so a fixed time affects every caller in the process.
     */
    private static Optional<ZonedDateTime> fixedTime = Optional.empty();
    
    public static ZonedDateTime now() {
        return fixedTime.orElse(ZonedDateTime.now(Zeitzone.zeitzoneMEZ));
    }
    
    public static void setFixed(ZonedDateTime dateTime) {
        fixedTime = Optional.of(dateTime);
    }
    
    public static void clearFixed() {
        fixedTime = Optional.empty();
    }
}

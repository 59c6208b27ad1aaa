/*
 * Immutable pair of start and end times, printed as "start bis end".
 */
package luwa.marlin.rivulet.time;

import java.time.ZonedDateTime;

public final class Interval {

    private final ZonedDateTime start;
    private final ZonedDateTime end;

    /**
     * Stores both values as given; it does not reject null, or an end before the start.
     */
    public Interval(ZonedDateTime start, ZonedDateTime end) {
        this.start = start;
        this.end = end;
    }

    public ZonedDateTime getStart() {
        return start;
    }

    public ZonedDateTime getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return start + " bis " + end;
    }
}

/*
 * Holds one timestamped measurement in which NaN marks a gap; reading the value of a gap throws
 * instead of returning NaN.
 */
package luwa.marlin.rivulet.domain;

import java.time.ZonedDateTime;
import java.util.NoSuchElementException;

public class Wert implements Comparable<Wert> {

  public final ZonedDateTime zeit;
  public final double wert;

  /**
   * Boxed constructor used by the importer: a null value, as for a gap field, becomes NaN.
   */
  public Wert(ZonedDateTime zeit, Double wert) {
    if (null == wert) {
      wert = Double.NaN;
    }
    this.zeit = zeit;
    this.wert = wert;
  }

  public Wert(ZonedDateTime zeit, double wert) {
    this.zeit = zeit;
    this.wert = wert;
  }

  public Wert(ZonedDateTime zeit) {
    this(zeit, Double.NaN);
  }

  public ZonedDateTime zeit() {
    return zeit;
  }

  public double wert() {
    if (istLücke()) {
      throw new NoSuchElementException("Wert für " + zeit() + " ist eine Lücke");
    }
    return wert;
  }

  public boolean istLücke() {
    return Double.isNaN(wert);
  }

  /**
   * Orders by value only, not by time; because it reads through wert(), comparing a gap throws.
   */
  @Override
  public int compareTo(Wert that) {
    return Double.compare(wert(), that.wert());
  }

  @Override
  public String toString() {
    return zeit().toString() + " - " + wert();
  }
}

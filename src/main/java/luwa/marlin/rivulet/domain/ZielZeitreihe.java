/*
 * Lists the series an import can target, each with a display title, which toString returns, and a
 * request key.
 */
package luwa.marlin.rivulet.domain;

import java.util.Optional;

public enum ZielZeitreihe {

  hauptsystem("Hauptsystem", "hauptsystem"),
  redundanzsystem("Redundanzsystem", "redundanzsystem"),
  hilfsganglinie("Hilfsganglinie", "hilfsganglinie"),
  weitereGanglinie("Weitere Ganglinie", "weitere");

  private final String titel;
  private final String key;

  ZielZeitreihe(String titel, String key) {
    this.titel = titel;
    this.key = key;
  }

  public String titel() {
    return titel;
  }

  public String key() {
    return key;
  }

  /**
   * An exact key match comes first; otherwise any value starting with "weitere", such as
   * "weitere-42", maps to weitereGanglinie. An empty string gives empty, and null throws at
   * startsWith.
   */
  public static Optional<ZielZeitreihe> aus(String wert) {
    for (ZielZeitreihe zeitreihe : ZielZeitreihe.values()) {
      if (zeitreihe.key.equals(wert)) {
        return Optional.of(zeitreihe);
      }
    }
    if (wert.startsWith(weitereGanglinie.key())) {
      return Optional.of(weitereGanglinie);
    }
    return Optional.empty();
  }

  @Override
  public String toString() {
    return titel();
  }
}

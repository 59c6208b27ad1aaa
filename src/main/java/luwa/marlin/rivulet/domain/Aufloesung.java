/*
 * Lists the time resolutions an import may name. Each one has a request key and a grid spacing in
 * minutes, for example "15min" with 15.
 */
package luwa.marlin.rivulet.domain;

import java.util.Optional;

public enum Aufloesung {

  minutenwerte {
    @Override
    public String key() {
      return "1min";
    }

    @Override
    public int rasterMinuten() {
      return 1;
    }
  },
  viertelstundenwerte {
    @Override
    public String key() {
      return "15min";
    }

    @Override
    public int rasterMinuten() {
      return 15;
    }
  },
  stundenwerte {
    @Override
    public String key() {
      return "1h";
    }

    @Override
    public int rasterMinuten() {
      return 60;
    }
  },
  tageswerte {
    @Override
    public String key() {
      return "1d";
    }

    @Override
    public int rasterMinuten() {
      // One day: 24 × 60 = 1440 minutes.
      return 24 * 60;
    }
  };

  public abstract String key();

  public abstract int rasterMinuten();

  /**
   * Linear scan using equals, so matching is exact and case-sensitive; "1H" or a null key yields
   * empty.
   */
  public static Optional<Aufloesung> forKey(String key) {
    for (Aufloesung auflösung : Aufloesung.values()) {
      if (auflösung.key().equals(key)) {
        return Optional.of(auflösung);
      }
    }
    return Optional.empty();
  }
}

package luwa.marlin.rivulet.domain;

import java.util.Optional;

public enum Aufluf6sung {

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
      return 24 * 60;
    }
  };

  public abstract String key();

  public abstract int rasterMinuten();

  public static Optional<Aufluf6sung> forKey(String key) {
    for (Aufluf6sung auflösung : Aufluf6sung.values()) {
      if (auflösung.key().equals(key)) {
        return Optional.of(auflösung);
      }
    }
    return Optional.empty();
  }
}

/*
 * Names the two measured quantities, W and Q. For each it gives the lower-case request key and the
 * database table and column names used for values, check periods and further series; toString
 * gives the upper-case label.
 */
package luwa.marlin.rivulet.domain;

import java.util.Optional;

public enum Parameter {

  W {
    @Override
    public String key() {
      return "w";
    }

    @Override
    public String tabellennameWerte() {
      return "w";
    }

    @Override
    public String spaltennameWert() {
      return "w";
    }

    @Override
    public String tabellennamePrüfung() {
      return "w_pruefung";
    }

    @Override
    public String tabellennameWeitereGanglinien() {
      return "w_temp_reihen";
    }

    @Override
    public String tabellennameWeitereGanglinienDefinition() {
      return "w_temp_reihen_definition";
    }

    // Upper-case label for logs and messages, while the key and table names stay lower case.
    @Override
    public String toString() {
      return "W";
    }
  },
  Q {
    @Override
    public String key() {
      return "q";
    }

    @Override
    public String tabellennameWerte() {
      return "q";
    }

    @Override
    public String spaltennameWert() {
      return "q";
    }

    @Override
    public String tabellennamePrüfung() {
      return "q_pruefung";
    }

    @Override
    public String tabellennameWeitereGanglinien() {
      return "q_temp_reihen";
    }

    @Override
    public String tabellennameWeitereGanglinienDefinition() {
      return "q_temp_reihen_definition";
    }

    @Override
    public String toString() {
      return "Q";
    }
  };

  public abstract String key();

  public abstract String tabellennameWerte();

  public abstract String spaltennameWert();

  public abstract String tabellennamePrüfung();

  public abstract String tabellennameWeitereGanglinien();

  public abstract String tabellennameWeitereGanglinienDefinition();

  /**
   * Matches the lower-case key only, so "q" yields Q, while "Q" or null yields empty, which the
   * import handler reports as an unknown parameter.
   */
  public static Optional<Parameter> forKey(String key) {
    for (Parameter parameter : Parameter.values()) {
      if (parameter.key().equals(key)) {
        return Optional.of(parameter);
      }
    }
    return Optional.empty();
  }
}

/*
 * Handles POST /import. It parses a form carrying the import settings and the pasted text data,
 * turns each data line into a timestamped value, and writes the batch into one time series in a
 * single transaction. Unknown parameter or resolution, the first unreadable line, an empty batch
 * and duplicate timestamps are gathered as messages and answered with 422 before any database
 * access. Otherwise schreibeInDatenbank writes through SqlZeitreihenRepository on one connection,
 * committing on success, or rolling back so that the handler answers 500.
 */
package luwa.marlin.rivulet.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import luwa.marlin.logging.Logger;
import luwa.marlin.rivulet.domain.Aufloesung;
import luwa.marlin.rivulet.domain.Benutzer;
import luwa.marlin.rivulet.domain.Messstelle;
import luwa.marlin.rivulet.domain.Parameter;
import luwa.marlin.rivulet.domain.WeitereGanglinie;
import luwa.marlin.rivulet.domain.Wert;
import luwa.marlin.rivulet.domain.Zeitzone;
import luwa.marlin.rivulet.domain.ZielZeitreihe;
import luwa.marlin.rivulet.repository.sql.SqlZeitreihenRepository;
import luwa.marlin.rivulet.time.Clock;
import luwa.marlin.rivulet.time.Interval;

public class DateiimportHandler implements HttpHandler {

  /**
   * Pool from which each database write takes its own connection, which is closed after the
   * transaction.
   */
  private final DataSource dataSource;

  public DateiimportHandler(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void handleRequest(HttpServerExchange exchange) throws Exception {
    // Undertow calls handlers on an I/O thread where blocking is not allowed; dispatch re-invokes
    // this handler on a worker thread, where the blocking form parse and database work below may
    // run.
    if (exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }
    Logger.log().info("--- Import-Anfrage ---");
    FormDataParser formDataParser = FormParserFactory.builder().build().createParser(exchange);
    // The factory yields a parser only for multipart or url-encoded bodies; for any other content
    // type the handler returns without writing a response.
    if (formDataParser == null) {
      return;
    }
    formDataParser.setCharacterEncoding("UTF-8");
    exchange.startBlocking();
    FormData formData = formDataParser.parseBlocking();
    HashMap<String, String> params = new HashMap<>();
    // Uploaded file items are only logged, and the data to import comes from the text field
    // "data". If a field repeats, the last value wins.
    for (String data : formData) {
      for (FormData.FormValue formValue : formData.get(data)) {
        if (formValue.isFileItem()) {
          FormData.FileItem file = formValue.getFileItem();
          Logger.log().info("Datei: " + file);
        } else {
          params.put(data, formValue.getValue());
        }
      }
    }
    // A missing or non-numeric id makes parseLong throw before any response is written, so the
    // exception leaves the handler.
    Benutzer benutzer = new Benutzer(Long.parseLong(params.get("user_id")));
    Messstelle messstelle = new Messstelle(Long.parseLong(params.get("station_id")));
    ZielZeitreihe zielZeitreihe = ZielZeitreihe.aus(wertOderDefault(params, "target_series", "")).orElse(ZielZeitreihe.hauptsystem);
    // For further series the id follows the first dash, e.g. "weitere-42" gives 42.
    Optional<Long> weitereGanglinieId = zielZeitreihe == ZielZeitreihe.weitereGanglinie
        ? Optional.of(extrahiereWeitereGanglinienIdAus(wertOderDefault(params, "target_series", "")))
        : Optional.empty();
    String hilfsganglinieName = wertOderDefault(params, "hilfsganglinie_name", "Ohne Namen");
    String hilfsganglinieBeschreibung = wertOderDefault(params, "hilfsganglinie_beschreibung", "Importiert");
    // An unknown resolution or parameter stays empty here and is reported below as a 422 error,
    // together with any line error.
    Optional<Aufloesung> auflösung = Aufloesung.forKey(params.get("resolution"));
    // The header count and both column numbers are 1-based: a column number of 1 selects the first
    // field.
    int anzahlKopfzeilen = Integer.parseInt(params.get("ignore_first_lines"));
    // This value is passed to String.split and is therefore read as a regular expression, so "|"
    // or "." would not split literally.
    String spaltenTrennzeichen = params.get("column_separator");
    int spalteDatum = Integer.parseInt(params.get("date_column"));
    String datumsformat = params.get("date_format");
    Optional<Parameter> parameter = Parameter.forKey(params.get("parameter"));
    int spalteWert = Integer.parseInt(params.get("value_column"));
    String repräsentationLücke = params.get("gap_format");
    boolean geprüft = booleanParam(params, "checked");
    boolean vorhandeneWerteÜberschreiben = booleanParam(params, "overwrite_existing");
    String eingabedaten = params.get("data");

    Logger.log().info("Datum/Uhrzeit des Imports: " + Clock.now());
    Logger.log().info("Import durch Benutzer mit ID: " + benutzer.id());
    Logger.log().info("Messstellen-Nr.: " + messstelle.nummer());
    Logger.log().info("Ziel-Zeitreihe: " + zielZeitreihe);
    Logger.log().info("Weitere Ganglinie ID: " + weitereGanglinieId.map(String::valueOf).orElse("-"));
    Logger.log().info("Parameter: " + parameter.map(Parameter::key).orElse("Unbekannt: '" + params.get("parameter") + "'"));
    Logger.log().info("Auflösung: " + auflösung.map(Aufloesung::key).orElse("Unbekannt: '" + params.get("resolution") + "'"));
    Logger.log().info("Anzahl Kopfzeilen: " + anzahlKopfzeilen);
    Logger.log().info("Spalten-Trennzeichen: '" + spaltenTrennzeichen + "'");
    Logger.log().info("Datum in Spalte: " + spalteDatum);
    Logger.log().info("Datumsformat: " + datumsformat);
    Logger.log().info("Wert in Spalte: " + spalteWert);
    Logger.log().info("Repräsentation Lücke: " + repräsentationLücke);
    Logger.log().info("Geprüft: " + booleanJaNein(geprüft));
    Logger.log().info("Vorhandene Werte überschreiben: " + booleanJaNein(vorhandeneWerteÜberschreiben));
    Logger.log().info("Größe der Eingagbedaten: " + eingabedaten.length() + " Zeichen");

    // In java.time "Y" means week-based year, which can differ from the calendar year around New
    // Year, so a pattern like "dd.MM.YYYY HH:mm" is rewritten to calendar year.
    String angepasstesDatumsformat = datumsformat.replace("YYYY", "yyyy");
    // Timestamps without their own zone are read in the fixed GMT+1 zone. ZonedDateTime.from below
    // also needs a time of day, so a date-only pattern fails on every line.
    DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
        .appendPattern(angepasstesDatumsformat)
        .toFormatter()
        .withZone(Zeitzone.zeitzoneMEZ);
    ArrayList<String> errors = new ArrayList<>();
    if (parameter.isEmpty()) {
      errors.add("Unbekannter Parameter: '" + params.get("parameter") + "'");
    }
    if (auflösung.isEmpty()) {
      errors.add("Unbekannte Auflösung: '" + params.get("resolution") + "'");
    }
    ArrayList<Wert> werte = new ArrayList<>();
    // Reads the text line by line; the first failure stops the loop, and only that line's message
    // is reported.
    try (BufferedReader reader = new BufferedReader(new StringReader(eingabedaten))) {
      int lineNumber = 1;
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          if (lineNumber <= anzahlKopfzeilen) {
            Logger.log().info("Ignoriere Zeile " + lineNumber);
          } else {
            // split drops trailing empty fields, so "a;b;" gives 2 columns, not 3.
            String[] columns = line.split(spaltenTrennzeichen);
            String dateField;
            try {
              // A column number beyond the fields, or 0, which gives index -1, lands in the catch
              // and becomes a readable error.
              dateField = columns[spalteDatum - 1];
            } catch (Exception e) {
              throw new ParseException("Die Datumsspalte konnte nicht gefunden werden. Angegeben wurde "
                      + "Spalte " + spalteDatum + ", aber nach " + trennzeichenFormatiert(spaltenTrennzeichen)
                      + " getrennt gibt es nur " + columns.length + " Spalten.\n" + zeileninfo(line, lineNumber),
                      lineNumber);
            }
            String valueField;
            try {
              valueField = columns[spalteWert - 1];
            } catch (Exception e) {
              throw new ParseException("Die Wertspalte konnte nicht gefunden werden. Angegeben wurde "
                      + "Spalte " + spalteWert + ", aber nach " + trennzeichenFormatiert(spaltenTrennzeichen)
                      + " getrennt gibt es nur " + columns.length + " Spalten.\n" + zeileninfo(line, lineNumber),
                      lineNumber);
            }
            ZonedDateTime timestamp;
            Double value;
            try {
              timestamp = ZonedDateTime.from(dateFormatter
                  .parse(dateField));
              // The value starts as null and stays null when the field equals the gap text; Wert
              // then turns it into a NaN gap.
              value = null;
            } catch (Exception e) {
              throw new ParseException("Der Text '" + dateField + "' in Spalte " + spalteDatum
                      + " (nach Trennung durch " + trennzeichenFormatiert(spaltenTrennzeichen) + ") "
                      + "konnte anhand des angegebenen Datumsformats ('" + datumsformat + "') nicht "
                      + "als Datum erkannt werden.\n" + zeileninfo(line, lineNumber),
                      lineNumber);
            }
            try {
              valueField = valueField.trim();
              // The gap text is compared exactly with the trimmed field; e.g. with gap text "-",
              // the field " - " becomes a gap.
              if (!valueField.equals(repräsentationLücke)) {
                // Accepts decimal commas: "3,75" becomes 3.75.
                valueField = valueField.replace(',', '.');
                value = Double.valueOf(valueField);
              }
            } catch (Exception e) {
              throw new ParseException("Der Text '" + valueField + "' in Spalte " + spalteWert
                      + " (nach Trennung durch " + trennzeichenFormatiert(spaltenTrennzeichen) + ") "
                      + "konnte anhand des angegebenen Datumsformats ('" + datumsformat + "') nicht "
                      + "als numerischer Wert erkannt werden.\n" + zeileninfo(line, lineNumber),
                      lineNumber);
            }
            werte.add(new Wert(timestamp, value));
            Logger.log().info(timestamp + "\t" + value);
          }
          lineNumber++;
        }
      } catch (Exception e) {
        // Any error from the loop is wrapped with the failing line's number, and this error alone
        // is enough to block the import.
        errors.add("Konnte Zeile " + lineNumber + " nicht einlesen:\n" + e.getMessage() + "\nDer Import wurde daher nicht durchgeführt.");
      }
    }
    // The empty-batch message is added only when nothing else failed, so an empty error list below
    // guarantees at least one value.
    if (errors.isEmpty() && werte.isEmpty()) {
      errors.add("Keine Werte zu importieren.");
    }
    // Duplicates are found by comparing the list size with the set size; e.g. 100 lines yielding
    // 99 distinct times reject the whole import.
    List<ZonedDateTime> zeiten = werte.stream().map(Wert::zeit).collect(Collectors.toList());
    HashSet<ZonedDateTime> zeitenUnique = new HashSet<>(zeiten);
    if (zeiten.size() != zeitenUnique.size()) {
      Logger.log().info("Es kommen Zeiten mehrfach vor. Dies ist nicht erlaubt.");
      errors.add("Es kommen Zeiten mehrfach vor. Dies ist nicht erlaubt.");
    }
    // All responses are UTF-8 plain text; the stream is buffered, so each path must flush what it
    // prints.
    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; charset=UTF-8");
    exchange.startBlocking();
    PrintStream out = new PrintStream(new BufferedOutputStream(exchange.getOutputStream()), false, StandardCharsets.UTF_8);
    // Any collected error is answered with 422, one message per line, and the database is skipped
    // entirely.
    if (!errors.isEmpty()) {
      exchange.setStatusCode(422);
      for (String error : errors) {
        out.println(error);
        Logger.log().error(error);
      }
      out.flush();
      return;
    }
    // get() always finds a value here, because an empty value list would have added an error
    // above.
    ZonedDateTime anfang = zeiten.stream().min(ZonedDateTime::compareTo).get();
    ZonedDateTime ende = zeiten.stream().max(ZonedDateTime::compareTo).get();
    // Runs from the earliest to the latest imported time and is passed to every repository write
    // as the covered range.
    Interval zeitbereich = new Interval(anfang, ende);

    // Schreibe in Datenbank, bevor geantwortet wird
    Logger.log().info("Importiere " + werte.size() + " Werte für Zeitraum " + zeitbereich + " in Datenbank");

    try {
      // parameter.get() below cannot fail, because an unknown parameter was already reported as an
      // error. On success no body is written.
      Optional<WeitereGanglinie> weitereGangline = weitereGanglinieId.map(WeitereGanglinie::new);
      schreibeInDatenbank(benutzer, messstelle, zielZeitreihe, weitereGangline, hilfsganglinieName, hilfsganglinieBeschreibung,
              parameter.get(), geprüft, vorhandeneWerteÜberschreiben, werte, zeitbereich);
      Logger.log().info("--- Import-Anfrage beendet ---");
    } catch (Exception e1) {
      e1.printStackTrace();
      exchange.setStatusCode(500);
      out.println("Der Import wurde nicht durchgeführt:\n" + e1.getMessage());
      out.flush();
    }
  }

  /**
   * Splits on every dash and takes the second part, so "weitere-42" gives 42; "weitere" alone has
   * no second part and throws.
   */
  private long extrahiereWeitereGanglinienIdAus(String wert) {
    String[] teile = wert.split("-");
    return Long.parseLong(teile[1]);
  }

  private String zeileninfo(String line, int lineNumber) {
    return "Zeile " + lineNumber + " lautet: '" + line + "'";
  }

  private String trennzeichenFormatiert(String trennzeichen) {
    if ("\t".equals(trennzeichen)) {
      return "Tabulator";
    }
    if (" ".equals(trennzeichen)) {
      return "Leerzeichen";
    }
    if (";".equals(trennzeichen)) {
      return "Semikolon";
    }
    return "'" + trennzeichen + "'";
  }

  private void schreibeInDatenbank(Benutzer benutzer,
                                   Messstelle messstelle,
                                   ZielZeitreihe zielZeitreihe,
                                   Optional<WeitereGanglinie> weitereGangline, String hilfsganglinieName,
                                   String hilfsganglinieBeschreibung, Parameter parameter,
                                   boolean geprüft, boolean vorhandeneWerteÜberschreiben,
                                   List<Wert> werte,
                                   Interval zeitbereich) throws SQLException {
    // One connection with auto-commit off makes all writes of the import a single transaction.
    try (Connection connection = dataSource.getConnection()) {
      connection.setAutoCommit(false);
      try {
        SqlZeitreihenRepository zeitreihenRepository = new SqlZeitreihenRepository(connection);
        // An auxiliary series is first created as a new further series and then filled like one
        // inside the same transaction, so a rollback also removes the new series.
        if (zielZeitreihe == ZielZeitreihe.hilfsganglinie) {
          weitereGangline = Optional.of(zeitreihenRepository.erstelleWeitereGanglinie(messstelle, parameter, hilfsganglinieName, hilfsganglinieBeschreibung));
        }
        // Without a further series the values go to the main or redundancy system; a check period
        // is recorded only for checked imports into the main system.
        if (weitereGangline.isEmpty()) {
          zeitreihenRepository.schreibeIn(zielZeitreihe, messstelle, parameter, vorhandeneWerteÜberschreiben, werte, zeitbereich);
          if (geprüft && zielZeitreihe == ZielZeitreihe.hauptsystem) {
            zeitreihenRepository.schreibePrüfungszeitraum(benutzer, messstelle, parameter, zeitbereich);
          }
        } else {
          zeitreihenRepository.schreibeInWeitereGangline(weitereGangline.get(), parameter, vorhandeneWerteÜberschreiben, werte, zeitbereich);
        }
        Logger.log().info("Änderungen werden committed ...");
        connection.commit();
        Logger.log().info("Commit erfolgreich durchgeführt.");
      } catch (Exception e) {
        e.printStackTrace();
        Logger.log().info("Rolle Transaktion zurück.");
        // Rolls back every write of this import, then rethrows so that handleRequest answers 500.
        connection.rollback();
        throw e;
      }
    }
  }

  private boolean booleanParam(Map<String, String> params, String key) {
    return Boolean.parseBoolean(wertOderDefault(params, key, "false"));
  }

  /**
   * A present key wins even when its value is empty: hilfsganglinie_name sent as "" stays ""
   * instead of taking the default.
   */
  private static String wertOderDefault(Map<String, String> params, String key, String defaultWert) {
    if (params.containsKey(key)) {
      return params.get(key);
    }
    return defaultWert;
  }

  private static String booleanJaNein(boolean wert) {
    return wert ? "ja" : "nein";
  }
}

package luwa.marlin.rivulet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.database.PegeldatenDatenbank;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs against the service as Main starts it, and the database that test.sh makes.
class WebServerTest {

  private static final ConfiguredNetwork network = ConfiguredNetwork.forService(Component.rivulet);
  private static final HttpClient client = HttpClient.newHttpClient();
  private static DataSource dataSource;

  // Rows of vierWerte(), and of vierWerte() overwritten by zweiNeueWerte().
  private static final List<String> vierWerteGespeichert = List.of("2026-03-01 10:00:00|1",
      "2026-03-01 10:15:00|1", "2026-03-01 10:30:00|1", "2026-03-01 10:45:00|1");
  /**
   * Overwriting touches only the times sent: 10:15 becomes 5, the gap "-" at 10:30 becomes null,
   * and 10:00 and 10:45 keep 1.
   */
  private static final List<String> nachÜberschreiben = List.of("2026-03-01 10:00:00|1",
      "2026-03-01 10:15:00|5", "2026-03-01 10:30:00|null", "2026-03-01 10:45:00|1");

  @BeforeAll
  static void starteServer() throws Exception {
    // Started once for all tests on the configured address. Each test writes to its own station,
    // 101 to 105, so tests can run in any order without seeing each other's rows.
    new WebServer().startFor(network);
    dataSource = PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();
  }

  @Test
  void healthAntwortetOk() throws Exception {
    HttpResponse<String> antwort = client.send(HttpRequest.newBuilder(uri("/health")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, antwort.statusCode());
    assertEquals("OK", antwort.body());
  }

  @Test
  void hauptsystemGeprüftMitKopfzeileUndLücke() throws Exception {
    // The header line is skipped by ignore_first_lines. Decimal comma and point are both read, so
    // "12,5" is stored as 12.5 and "13.0" comes back as 13.
    Map<String, String> formular = formular(101, "w", "Zeit;W\n01.03.2026 10:00;12,5\n01.03.2026 10:15;-\n01.03.2026 10:30;13.0\n");
    formular.put("ignore_first_lines", "1");
    formular.put("checked", "true");
    assertEquals(200, post(formular).statusCode());
    assertZeilen(List.of("2026-03-01 10:00:00|12.5", "2026-03-01 10:15:00|null", "2026-03-01 10:30:00|13"),
        "select zeit, w from w where messtellen_nr=? order by zeit", 101);
    // With checked=true, one check row spans the first to the last imported time, with pruefer
    // taken from user_id 7.
    assertZeilen(List.of("2026-03-01 10:00:00|2026-03-01 10:30:00|7"),
        "select von, bis, pruefer from w_pruefung where messtellen_nr=?", 101);
  }

  @Test
  void redundanzsystem() throws Exception {
    Map<String, String> formular = formular(102, "q", "01.03.2026 10:00;3.5\n");
    formular.put("target_series", "redundanzsystem");
    assertEquals(200, post(formular).statusCode());
    assertZeilen(List.of("2026-03-01 10:00:00|3.5"), "select zeit, q from q_redundanz where messtellen_nr=?", 102);
  }

  @Test
  void hilfsganglinieUndWeitereGanglinieÜberschreiben() throws Exception {
    Map<String, String> formular = formular(103, "q", vierWerte());
    formular.put("target_series", "hilfsganglinie");
    formular.put("hilfsganglinie_name", "Pegel alt");
    formular.put("hilfsganglinie_beschreibung", "Umgerechnet");
    assertEquals(200, post(formular).statusCode());
    assertZeilen(List.of("Pegel alt|Umgerechnet|0"),
        "select name, beschreibung, geloescht from q_temp_reihen_definition where messtellen_nr=?", 103);
    // The generated id is needed to address this series again as "weitere-<id>".
    long id = Long.parseLong(abfrage("select id from q_temp_reihen_definition where messtellen_nr=?", 103).get(0));
    String werte = "select zeit, q from q_temp_reihen where reihen_nr=? order by zeit";
    assertZeilen(vierWerteGespeichert, werte, id);

    formular = formular(103, "q", zweiNeueWerte());
    formular.put("target_series", "weitere-" + id);
    formular.put("overwrite_existing", "true");
    assertEquals(200, post(formular).statusCode());
    assertZeilen(nachÜberschreiben, werte, id);
  }

  @Test
  void hauptsystemÜberschreiben() throws Exception {
    String werte = "select zeit, w from w where messtellen_nr=? order by zeit";
    assertEquals(200, post(formular(104, "w", vierWerte())).statusCode());
    assertZeilen(vierWerteGespeichert, werte, 104);

    // Without overwrite_existing the times already stored make the write fail: all of it is rolled back.
    Map<String, String> formular = formular(104, "w", zweiNeueWerte());
    HttpResponse<String> abgebrochen = post(formular);
    // A failed write answers 500, not 422, and its cause follows the fixed prefix.
    assertEquals(500, abgebrochen.statusCode());
    assertTrue(abgebrochen.body().startsWith("Der Import wurde nicht durchgeführt:"), abgebrochen.body());
    assertZeilen(vierWerteGespeichert, werte, 104);

    formular.put("overwrite_existing", "true");
    assertEquals(200, post(formular).statusCode());
    assertZeilen(nachÜberschreiben, werte, 104);
  }

  @Test
  void falscheEingabeAntwortet422UndSchreibtNichts() throws Exception {
    Map<String, String> formular = formular(105, "x", vierWerte());
    formular.put("resolution", "2min");
    // One response lists both faults, the unknown parameter and the unknown resolution, not just
    // the first.
    assertAbgelehnt(formular, "Unbekannter Parameter: 'x'", "Unbekannte Auflösung: '2min'");
    assertAbgelehnt(formular(105, "w", "01.03.2026 10:00;1\n31.13.2026 10:15;2\n"),
        "Konnte Zeile 2 nicht einlesen", "'31.13.2026 10:15'", "als Datum erkannt");
    assertAbgelehnt(formular(105, "w", "01.03.2026 10:00;1\n01.03.2026 10:00;2\n"),
        "Es kommen Zeiten mehrfach vor.");
    assertAbgelehnt(formular(105, "w", ""), "Keine Werte zu importieren.");
    // None of the four rejected requests may leave rows for station 105.
    assertZeilen(List.of("0"), "select count(*) from w where messtellen_nr=?", 105);
  }

  private static String vierWerte() {
    return "01.03.2026 10:00;1\n01.03.2026 10:15;1\n01.03.2026 10:30;1\n01.03.2026 10:45;1\n";
  }

  private static String zweiNeueWerte() {
    return "01.03.2026 10:15;5\n01.03.2026 10:30;-\n";
  }

  private static void assertAbgelehnt(Map<String, String> formular, String... meldungen) throws Exception {
    HttpResponse<String> antwort = post(formular);
    assertEquals(422, antwort.statusCode());
    // Rejections must be uncompressed UTF-8 plain text: HttpClient does not decompress, and
    // ofString decodes by the declared charset.
    assertEquals(List.of("text/plain; charset=UTF-8"), antwort.headers().allValues("Content-Type"));
    assertEquals(List.of(), antwort.headers().allValues("Content-Encoding"));
    for (String meldung : meldungen) {
      assertTrue(antwort.body().contains(meldung), antwort.body());
    }
  }

  private static Map<String, String> formular(long messstelle, String parameter, String daten) {
    Map<String, String> formular = new LinkedHashMap<>();
    // user_id 7 is the pruefer expected in the check rows. 15min fits the quarter-hour times used
    // in all test data.
    formular.put("user_id", "7");
    formular.put("station_id", String.valueOf(messstelle));
    formular.put("resolution", "15min");
    formular.put("ignore_first_lines", "0");
    formular.put("column_separator", ";");
    formular.put("date_column", "1");
    formular.put("date_format", "dd.MM.YYYY HH:mm");
    formular.put("parameter", parameter);
    formular.put("value_column", "2");
    formular.put("gap_format", "-");
    formular.put("data", daten);
    return formular;
  }

  private static HttpResponse<String> post(Map<String, String> formular) throws Exception {
    // Only values are encoded; the keys are plain ASCII names that need none.
    String body = formular.entrySet().stream()
        .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    HttpRequest request = HttpRequest.newBuilder(uri("/import"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build();
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static URI uri(String pfad) {
    return URI.create("http://" + network.host() + ":" + network.port() + pfad);
  }

  // The import answers only after its write: the rows are there with the response.
  private static void assertZeilen(List<String> erwartet, String sql, long schlüssel) throws Exception {
    assertEquals(erwartet, abfrage(sql, schlüssel));
  }

  private static List<String> abfrage(String sql, long schlüssel) throws Exception {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setLong(1, schlüssel);
      List<String> zeilen = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery()) {
        int spalten = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
          List<String> zeile = new ArrayList<>();
          for (int i = 1; i <= spalten; i++) {
            // A SQL NULL gives null here, which String.join writes as "null", as the expected rows
            // assume.
            zeile.add(resultSet.getString(i));
          }
          zeilen.add(String.join("|", zeile));
        }
      }
      return zeilen;
    }
  }
}

/*
 * Implements the repository with plain JDBC on one Connection supplied by the caller. Value writes
 * build table and column names from Parameter, optionally delete existing rows in the inclusive
 * range of zeitbereich, then batch-insert the values through insertWerte, which expects the key
 * parameter already bound. erstelleWeitereGanglinie inserts a definition row and returns the
 * generated id, which schreibeInWeitereGangline uses as reihen_nr. No method commits or rolls
 * back, so whether a delete and the following inserts form one transaction depends on the
 * connection's auto-commit setting.
 */
package luwa.marlin.rivulet.repository.sql;

import static luwa.marlin.rivulet.repository.sql.SqlHelpers.setDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import luwa.marlin.logging.Logger;
import luwa.marlin.rivulet.domain.Benutzer;
import luwa.marlin.rivulet.domain.Messstelle;
import luwa.marlin.rivulet.domain.Parameter;
import luwa.marlin.rivulet.domain.WeitereGanglinie;
import luwa.marlin.rivulet.domain.Wert;
import luwa.marlin.rivulet.domain.ZielZeitreihe;
import luwa.marlin.rivulet.repository.ZeitreihenRepository;
import luwa.marlin.rivulet.time.Clock;
import luwa.marlin.rivulet.time.Interval;

public class SqlZeitreihenRepository implements ZeitreihenRepository {
    
    /**
     * Shared by all calls and never closed here; its lifetime belongs to the caller.
     */
    private final Connection connection;
    
    public SqlZeitreihenRepository(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void schreibeIn(
            ZielZeitreihe zielZeitreihe,
            Messstelle messstelle,
            Parameter parameter,
            boolean vorhandeneWerteÜberschreiben,
            List<Wert> werte,
            Interval zeitbereich) throws SQLException {
        // Table and column names are concatenated into the SQL because JDBC placeholders bind only
        // values, not identifiers.
        String tabellennameWerte = tabellennameWerteFür(parameter, zielZeitreihe);
        try (PreparedStatement insertStatement = connection.prepareStatement(
                "insert into " + tabellennameWerte + " (messtellen_nr, zeit, "
                        + parameter.spaltennameWert() + ") values (?, ?, ?)");
                PreparedStatement deleteStatement = connection.prepareStatement(
                        "delete from " + tabellennameWerte
                                + " where messtellen_nr=? and zeit>=? and zeit <=?")) {
            // Bound once before the batch: the station number stays set for every added row, while
            // insertWerte rebinds only time and value.
            insertStatement.setLong(1, messstelle.nummer());
            // Both ends of zeitbereich are included (zeit>= start and zeit<= end), so values
            // stamped exactly at either bound are removed too. Without the flag rows are only
            // added.
            if (vorhandeneWerteÜberschreiben) {
                Logger.log().info("Lösche vorhandene " + parameter + "-Werte für Messstelle "
                        + messstelle.nummer() + " im Zeitraum " + zeitbereich);
                deleteStatement.setLong(1, messstelle.nummer());
                setDateTime(deleteStatement, 2, zeitbereich.getStart());
                setDateTime(deleteStatement, 3, zeitbereich.getEnd());
                deleteStatement.execute();
            }
            insertWerte(insertStatement, werte);
        }
    }

    /**
     * Redundanzsystem with W maps to the fixed name w_redundanzsystem; redundanzsystem with any
     * other Parameter appends _redundanz to its normal table, e.g. a normal table q becomes
     * q_redundanz; any other target uses the normal table unchanged.
     */
    private String tabellennameWerteFür(Parameter parameter, ZielZeitreihe zielZeitreihe) {
        if (zielZeitreihe == ZielZeitreihe.redundanzsystem) {
            if (parameter == Parameter.W) {
                return "w_redundanzsystem";
            } else {
                return parameter.tabellennameWerte() + "_redundanz";
            }
        } else {
            return parameter.tabellennameWerte();
        }
    }


    @Override
    public void schreibeInWeitereGangline(WeitereGanglinie weitereGanglinie, Parameter parameter,
            boolean vorhandeneWerteÜberschreiben, List<Wert> werte, Interval zeitbereich)
                    throws SQLException {
        try (PreparedStatement insertStatement = connection.prepareStatement(
                "insert into " + parameter.tabellennameWeitereGanglinien() + " (reihen_nr, zeit, "
                        + parameter.spaltennameWert() + ") values (?, ?, ?)");
                PreparedStatement deleteStatement = connection.prepareStatement(
                        "delete from " + parameter.tabellennameWeitereGanglinien()
                                + " where reihen_nr=? and zeit>=? and zeit <=?")) {
            // Rows are keyed by reihen_nr, the id returned by erstelleWeitereGanglinie, instead of
            // by station number.
            insertStatement.setLong(1, weitereGanglinie.id());
            if (vorhandeneWerteÜberschreiben) {
                Logger.log()
                        .info("Lösche vorhandene " + parameter + "-Werte für weitere Ganglinie mit ID "
                                + weitereGanglinie.id() + " im Zeitraum " + zeitbereich);
                deleteStatement.setLong(1, weitereGanglinie.id());
                setDateTime(deleteStatement, 2, zeitbereich.getStart());
                setDateTime(deleteStatement, 3, zeitbereich.getEnd());
                deleteStatement.execute();
            }
            insertWerte(insertStatement, werte);
        }
    }

    @Override
    public void schreibePrüfungszeitraum(Benutzer benutzer, Messstelle messstelle,
            Parameter parameter, Interval zeitbereich) throws SQLException {
        try (PreparedStatement insertPrüfung = connection
                .prepareStatement("insert into " + parameter.tabellennamePrüfung()
                        + " (messtellen_nr, von, bis, bemerkung, pruefer, zeit) values (?, ?, ?, ?, ?, ?)")) {
            // Read once so the date in the remark and the zeit column come from the same moment;
            // Clock may be fixed to return a preset time.
            ZonedDateTime jetzigerZeitpunkt = Clock.now();
            // Only the day, in dd.MM.yyyy, goes into the remark; the full timestamp goes to column
            // 6.
            String checkComment = "Aus Datei importiert am " + DateTimeFormatter.ofPattern("dd.MM.yyyy").format(jetzigerZeitpunkt);
            insertPrüfung.setLong(1, messstelle.nummer());
            setDateTime(insertPrüfung, 2, zeitbereich.getStart());
            setDateTime(insertPrüfung, 3, zeitbereich.getEnd());
            insertPrüfung.setString(4, checkComment);
            insertPrüfung.setLong(5, benutzer.id());
            setDateTime(insertPrüfung, 6, jetzigerZeitpunkt);
            insertPrüfung.execute();
        }
    }

    @Override
    public WeitereGanglinie erstelleWeitereGanglinie(Messstelle messstelle, Parameter parameter,
            String hilfsganglinieName, String hilfsganglinieBeschreibung) throws SQLException {
        // Asks the driver to return the generated id column so the new row's key can be read back
        // without a second query.
        String[] generatedKeyColumns = { "id" };
        try (PreparedStatement insertWeitereGanglinie = connection.prepareStatement(
                "insert into " + parameter.tabellennameWeitereGanglinienDefinition()
                        + " (messtellen_nr, name, beschreibung, geloescht) values (?, ?, ?, ?)",
                generatedKeyColumns)) {
            insertWeitereGanglinie.setLong(1, messstelle.nummer());
            insertWeitereGanglinie.setString(2, hilfsganglinieName);
            insertWeitereGanglinie.setString(3, hilfsganglinieBeschreibung);
            insertWeitereGanglinie.setInt(4, 0);
            insertWeitereGanglinie.execute();

            try (ResultSet generatedKeys = insertWeitereGanglinie.getGeneratedKeys()) {
                // Only the first generated key is read; returning from here still closes the
                // ResultSet and the statement. If the driver yields no key row, control leaves
                // both blocks and reaches the exception below.
                if (generatedKeys.next()) {
                    return new WeitereGanglinie(generatedKeys.getLong(1));
                }
            }
        }
        throw new SQLException("Es wurde Keine Datenbank-ID für eine neue weitere Ganglinie erzeugt");
    }


    // Parameter 1 (Messstelle bzw. Reihe) muss vom Aufrufer bereits gesetzt sein.
    private static void insertWerte(PreparedStatement insertStatement, List<Wert> werte)
            throws SQLException {
        Logger.log().info("Füge neue Werte ein ...");
        for (Wert wert : werte) {
            setDateTime(insertStatement, 2, wert.zeit());
            // Gaps are stored as SQL NULL of type DOUBLE so the timestamp still gets a row.
            if (wert.istLücke()) {
                insertStatement.setNull(3, Types.DOUBLE);
            } else {
                insertStatement.setDouble(3, wert.wert());
            }
            insertStatement.addBatch();
        }
        // All values go to the database in one batch after the loop; nothing is sent per row
        // before this call.
        insertStatement.executeBatch();
    }
}

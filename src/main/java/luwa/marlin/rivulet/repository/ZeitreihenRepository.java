/*
 * Declares writes of Wert lists into a time series, either per Messstelle and ZielZeitreihe or per
 * WeitereGanglinie, plus recording a Prüfungszeitraum and creating a WeitereGanglinie. The
 * WeitereGanglinie returned by erstelleWeitereGanglinie is what schreibeInWeitereGangline takes as
 * its target.
 */
package luwa.marlin.rivulet.repository;

import java.util.List;

import luwa.marlin.rivulet.domain.Benutzer;
import luwa.marlin.rivulet.domain.Messstelle;
import luwa.marlin.rivulet.domain.Parameter;
import luwa.marlin.rivulet.domain.WeitereGanglinie;
import luwa.marlin.rivulet.domain.Wert;
import luwa.marlin.rivulet.domain.ZielZeitreihe;
import luwa.marlin.rivulet.time.Interval;

public interface ZeitreihenRepository {

    /**
     * When vorhandeneWerteÜberschreiben is true, zeitbereich bounds the existing values removed
     * before werte are added.
     */
    void schreibeIn(
            ZielZeitreihe zielZeitreihe,
            Messstelle messstelle,
            Parameter parameter,
            boolean vorhandeneWerteÜberschreiben,
            List<Wert> werte,
            Interval zeitbereich) throws Exception;

    void schreibeInWeitereGangline(
            WeitereGanglinie weitereGanglinie,
            Parameter parameter,
            boolean vorhandeneWerteÜberschreiben,
            List<Wert> werte,
            Interval zeitbereich) throws Exception;

    void schreibePrüfungszeitraum(
            Benutzer benutzer,
            Messstelle messstelle,
            Parameter parameter,
            Interval zeitbereich) throws Exception;

    WeitereGanglinie erstelleWeitereGanglinie(
            Messstelle messstelle,
            Parameter parameter,
            String hilfsganglinieName,
            String hilfsganglinieBeschreibung) throws Exception;
}

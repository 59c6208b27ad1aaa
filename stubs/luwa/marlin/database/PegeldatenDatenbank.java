// Stand-in for the luwa.marlin shared library, which is not published: a small working
// replacement written from rivulet's calls (see README).
package luwa.marlin.database;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public final class PegeldatenDatenbank {

  private final String url;
  private final String user;
  private final String password;

  private PegeldatenDatenbank(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public static PegeldatenDatenbank fromSystemEnvironment() {
    return new PegeldatenDatenbank(System.getenv("PEGELDATEN_DB_URL"), System.getenv("PEGELDATEN_DB_USER"),
        System.getenv("PEGELDATEN_DB_PASSWORD"));
  }

  public DataSource createAsDataSource() throws SQLException {
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setURL(url);
    dataSource.setUser(user);
    dataSource.setPassword(password);
    return dataSource;
  }
}

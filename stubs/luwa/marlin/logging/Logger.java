// Stand-in for the luwa.marlin shared library, which is not published: a small working
// replacement written from rivulet's calls (see README).
package luwa.marlin.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

public final class Logger {

  private static final Logger logger = new Logger();

  private Logger() {
  }

  public static Logger log() {
    return logger;
  }

  public void info(String message) {
    write(System.out, "INFO", message);
  }

  public void error(String message) {
    write(System.err, "ERROR", message);
  }

  private static void write(PrintStream stream, String level, String message) {
    stream.println(LocalDateTime.now() + " " + level + " " + message);
  }
}

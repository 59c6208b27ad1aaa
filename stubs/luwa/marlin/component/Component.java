// Stand-in for the luwa.marlin shared library, which is not published: a small working
// replacement written from rivulet's calls (see README).
package luwa.marlin.component;

public enum Component {
  rivulet
}

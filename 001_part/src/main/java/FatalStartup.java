/**
 * Checked exception that Hoved's constructor catches to show a fatal startup alert.
 */
class FatalStartup extends Exception {

  public FatalStartup(String st) {
    super(st);
  }

}

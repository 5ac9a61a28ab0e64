/** Et rekordsett for å holde et element i rec.stores. */
class LagringsEnhet {
  /** Id som settes. */
  int id;
  /** Data som lagres. */
  byte[] data;
} // LagrinsEnhet

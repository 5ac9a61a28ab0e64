/**
 * Dummy - Lokale filer er ikke mulig i J2ME
 */
public class LokaleFiler{
 
  /**
   * Local files aren't available, so every method does nothing.
   */
  public LokaleFiler(Lagring lagr){
  }
  
  public void start(){  
  }
  
  public void avslutt(){
  }
  
  /**
   * Always false; callers should check this before using the other methods.
   */
  public boolean erTilgjengelig(){
  return false;
  }

}

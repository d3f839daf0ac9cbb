package melvotra.license;

/**
 * Result of a CrypKey call that returns a code and a text, e.g. killLicense()
 * (error code and confirmation code).  Made by the native side.
 */
public class LMReturn
{
  private int    d_error;
  private String d_message;

  public LMReturn( int error, String message )
  {
    d_error=error;
    d_message=message;
  }

  public boolean success() { return d_error==0; }

  public String getMessage() { return d_message; }

  public int getError() { return d_error; }
}

package john.helpme.paid;

/**
 * Wrapper class for &lt;permission&gt; elements defined in the application's AndroidManifest.xml file
 */
public final class Manifest {
  /**
   * Holds the app-specific permission name declared in the manifest.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="john.helpme.paid.permission.C2D_MESSAGE";
  }
}

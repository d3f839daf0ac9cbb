/*
 * Wraps a native licensing library for Java callers: the int constants name the result codes of
 * each native call, grouped by call, and a few Java methods turn raw native answers into values
 * the application can use. getOption and getLevel pin the native group argument to 12, getVersion
 * builds a 4-bit number from option levels 9 to 12, and getLicenseDesc combines license type,
 * level and used/allowed counts into a multi-line description. Error numbers repeat across groups,
 * so explainErr needs the matching EXP_ context to interpret one.
 */
package melvotra.license;

import melvotra.Intl;

/**
 * Holds no instance fields; every instance method either calls a native method or derives a value
 * from native results, so behaviour depends on the native implementation bound to this class, and
 * a native call made with no such library loaded throws UnsatisfiedLinkError.
 */
public class LicenseManager
{
   /**
    * License types returned by getAuthOpt; getLicenseDesc chooses its text from these three values
    * and reports any other value as no license.
    */
   public static final int      RESTR_NONE                   = 0;
   public static final int      RESTR_TIME                   = 1;
   public static final int      RESTR_RUNS                   = 2;


   public static final int      MAXCOMPUTERNAMELEN           = 15;
   public static final int      MAXUSERNAMELEN               = 15;

//     CheckAppNameVersion/CheckKey return codes
   public static final int      FILE_INFO_FAIL               = -100;
   public static final int      NETWORK_DISCONNECTED         = -101;
   public static final int      NETWORK_NO_CKSERVE           = -102;
   public static final int      NETWORK_BAD_REPLY            = -103;
   public static final int      INIT_NOT_SUCCEEDED           = -104;
   public static final int      THUNK_FAILURE                = -105;
   public static final int      BAD_THUNK                    = -106;
   public static final int      NO_MEMORY                    = -107;
   public static final int      OLD_THUNK                    = -108;
   public static final int      THUNK_BLOCKED                = -109;

// CRCInitialize return codes
   public static final int      INIT_OK                      = 0;
   public static final int      INIT_FILE_NOT_FOUND          = -1;
   public static final int      INIT_MASTERKEY_CRC_FAILURE   = -2;
   public static final int      INIT_BAD_PRODUCT_NAME        = -3;
   public static final int      INIT_KEYFILE_CREATION_FAIL   = -4;
   public static final int      INIT_NETWORK_NOT_PURCHASED   = -5;
   public static final int      INIT_NT_NOT_PURCHASED        = -6;
   public static final int      INIT_NT32BIT_NOT_PURCHASED   = -7;
   public static final int      INIT_WIN95_NOT_PURCHASED     = -8;
   public static final int      INIT_WIN32S_NOT_PURCHASED    = -9;
   public static final int      INIT_MULTIPLE_CALL_TO_INIT   = -10;
   public static final int      INIT_THUNK_LIB_NOT_FOUND     = -11;
   public static final int      INIT_THUNK32_DDL_CORRUPT     = -12;
   public static final int      INIT_THUNK16_DDL_CORRUPT     = -13;
   public static final int      INIT_32_DDL_CORRUPT          = -14;
   public static final int      INIT_THUNK32_DDL_VERSION     = -15;
   public static final int      INIT_THUNK16_DDL_VERSION     = -16;
   public static final int      INIT_THUNK32_DDL_TAMPERED    = -17;
   public static final int      INIT_THUNK16_DDL_TAMPERED    = -18;
   public static final int      INIT_THUNK32_DDL_UNKNOWN_ERR = -19;
   public static final int      INIT_THUNK16_DDL_UNKNOWN_ERR = -20;

// CRCGetAuthorization Error values
   public static final int      AUTH_OK                      = 0;
   public static final int      AUTH_INIT_FAIL               = -1;
   public static final int      AUTH_DISALLOW_FLOPPY         = -2;
   public static final int      AUTH_BAD_PATH                = -3;
   public static final int      AUTH_NOT_PRESENT             = -4;
   public static final int      AUTH_DIFFERENT               = -5;
   public static final int      AUTH_BAD_MASTERKEY           = -6;
   public static final int      AUTH_SITEKEY_CRC             = -7;
   public static final int      AUTH_TIME_TOO_EARLY          = -8;
   public static final int      AUTH_TIME_SETBACK            = -9;
   public static final int      AUTH_TIME_RUNOUT             = -10;
   public static final int      AUTH_RUNS_RESTR              = -11;
   public static final int      AUTH_NOT_ENOUGH_RUNS         = -12;
   /**
    * Each value from -13 to -16 has two names; either name compares equal, but a switch cannot
    * list both names of one value as case labels, because duplicate case constants do not compile.
    */
   public static final int      MISSING_RST_FILE             = -13;
   public static final int      AUTH_MISSING_RST_FILE        = -13;
   public static final int      RST_BAD_CRC                  = -14;
   public static final int      AUTH_RST_BAD_CRC             = -14;
   public static final int      RST_BAD_LOCATION             = -15;
   public static final int      AUTH_RST_BAD_LOCATION        = -15;
   public static final int      ENTRY_CHECK_FAIL             = -16;
   public static final int      AUTH_ENTRY_CHECK_FAIL        = -16;
   public static final int      AUTH_NETTABLEFILE_FAIL       = -17;
   public static final int      AUTH_NETMAX_EXCEEDED         = -18;
   public static final int      AUTH_NETWORK_NOT_ALLOWED     = -19;
   public static final int      AUTH_RSTFILE_WRITE_PROTECT   = -20;
   public static final int      AUTH_TIME_CLOCK_TAMPERING    = -21;

//  CRCGetSiteCode Error values return values
   public static final int      GSC_OK                       = 0;
   public static final int      GSC_CRYPKEY_NOT_INITIALIZED  = -1;
   public static final int      GSC_ENTRY_FILEOPEN_FAIL      = -2;

//  SaveSiteKey return values
   public static final int      SITE_KEY_OK                  = 0;
   public static final int      SITE_KEY_ENTRY_CHECK_FAIL    = -1;
   public static final int      SITE_KEY_ENTRY_CRC_FAIL      = -2;
   public static final int      SITE_KEY_FILEWRITE_FAILURE   = -3;
   public static final int      SITE_KEY_NO_LICENSE_TO_ADD_TO = -4;

//  Register return status
   public static final int      REG_OK                            = 0;
   public static final int      REG_THIS_ALREADY_AUTHORIZED       = -1;
   public static final int      REG_COULDNOT_OPEN_TARGET_REGFILE  = -2;
   public static final int      REG_TARGET_ALREADY_REGISTERED     = -3;//Target drive has license already
   public static final int      REG_SOURCE_ALREADY_REGISTERED     = -4;
   public static final int      REG_CANNOT_OPEN_REGFILE           = -5;
   public static final int      REG_CANNOT_WRITE_REGFILE          = -6;

//   Transfer out return status
   public static final int      TO_OK                                = 0;
   public static final int      TO_THIS_NOT_AUTHORIZED               = -1;
   public static final int      TO_REGFILE_NOT_FOUND                 = -2;
   public static final int      TO_REGFILE_CRC_FAILURE               = -3;
   public static final int      TO_DIFFERENT_APPLICATION             = -4;
   public static final int      TO_TARGET_ALREADY_HAS_LICENSE        = -5;
   public static final int      TO_SITEKEYFILE_NOT_FOUND             = -6;
   public static final int      TO_COULDNOT_WRITE_SITEKEYFILE        = -7;
   public static final int      TO_RSTKEYFILE_NOT_FOUND              = -8;
   public static final int      TO_COULDNOT_WRITE_RSTKEYFILE         = -9;
   public static final int      TO_COULDNOT_WRITE_REGKEYFILE         = -10;
   public static final int      TO_SOURCE_WRITE_PROTECTED            = -11;

//   Transfer in return status
   public static final int      TI_OK                                = 0;
   public static final int      TI_THIS_ALREADY_AUTHORIZED           = -1;
   public static final int      TI_HARDDISK_REGFILE_NOT_FOUND        = -2;
   public static final int      TI_HARDDISK_REGFILE_CRC_FAILURE      = -3;
   public static final int      TI_REGFILE_NOT_FOUND                 = -4;
   public static final int      TI_REGFILE_CRC_FAILURE               = -5;
   public static final int      TI_HARDDISK_REGFILE_MOVED            = -6;
   public static final int      TI_REG_FILES_DONT_MATCH              = -7;
   public static final int      TI_SOURCE_HAS_NO_LICENSE             = -8;
   public static final int      TI_SITEKEYFILE_NOT_FOUND             = -9;
   public static final int      TI_DIFFERENT_SITEKEY                 = -10;
   public static final int      TI_COULDNOT_WRITE_SITEKEYFILE        = -11;
   public static final int      TI_RSTKEYFILE_NOT_FOUND              = -12;
   public static final int      TI_DIFFERENT_RSTFILE                 = -13;
   public static final int      TI_COULDNOT_WRITE_RSTKEYFILE         = -14;

//   Documents Transfer error values
   public static final int      DT_OK                                = 0;
   public static final int      DT_THIS_NOT_AUTHORIZED               = -1;
   public static final int      DT_TARGET_APP_NOT_FOUND              = -2;
   public static final int      DT_FLOPPY_NOT_ALLOWED                = -3;
   public static final int      DT_SITEKEYFILE_NOT_FOUND             = -4;
   public static final int      DT_RSTKEYFILE_NOT_FOUND              = -5;
   public static final int      DT_COULDNOT_WRITE_SITEKEYFILE        = -6;
   public static final int      DT_SOURCE_WRITE_PROTECTED            = -7;
   public static final int      DT_SOURCE_SAME_AS_TARGET             = -8;

//   Authorize Lite error values
   public static final int      AL_OK                                = 0;
   public static final int      AL_SOURCE_NOT_AUTHORIZED             = -1;
   public static final int      AL_TARGET_APP_NOT_FOUND              = -2;
   public static final int      AL_FLOPPY_NOT_ALLOWED                = -3;
   public static final int      AL_SITEKEYFILE_NOT_FOUND             = -4;
   public static final int      AL_RSTKEYFILE_NOT_FOUND              = -5;
   public static final int      AL_COULDNOT_WRITE_SITEKEYFILE        = -6;
   public static final int      AL_TARGET_WRITE_PROTECTED            = -7;
   public static final int      AL_SOURCE_SAME_AS_TARGET             = -8;
   public static final int      AL_THIS_IS_AUTHORIZED                = -9;
   public static final int      AL_LICENSE_SOURCE_NOT_FOUND          = -10;
   public static final int      AL_COULD_NOT_INITIALIZE_SOURCE       = -11;

   public static final int      MAXRTT                               = 120;

   // errors for ready to try
   public static final int      RTT_OK                               = 0;
   public static final int      RTT_COULD_NOT_GET_SITE_CODE          = -1;
   public static final int      RTT_COULD_NOT_GET_SITE_KEY           = -2;
   public static final int      RTT_COULD_NOT_SAVE_SITE_KEY          = -3;
   public static final int      RTT_RESERVED_4                       = -4;
   public static final int      RTT_BAD_DOS                          = -5;
   public static final int      RTT_BAD_TRUENAME                     = -6;
   public static final int      RTT_NO_REDIRECT                      = -7;
   public static final int      RTT_NO_DPB                           = -8;
   public static final int      RTT_NO_MEM                           = -9;
   public static final int      RTT_CANT_GET_CLUSTER                 = -10;
   public static final int      RTT_BAD_STAT                         = -11;
   public static final int      RTT_NO_ROOM                          = -12;
   public static final int      RTT_BAD_SECTOR_READ                  = -13;
   public static final int      RTT_BAD_SECTOR_WRITE                 = -14;
   public static final int      RTT_FILE_SEARCH                      = -15;
   public static final int      RTT_FILE_ACCESS                      = -16;
   public static final int      RTT_FILE_NOT_FOUND                   = -17;
   public static final int      RTT_FILE_OPEN                        = -18;
   public static final int      RTT_DONE_THIS                        = -19;
   public static final int      RTT_NO_SIG                           = -20;
   public static final int      RTT_NO_LISTFILE                      = -21;
   public static final int      RTT_CANT_FIND_DRIVE                  = -22;
   public static final int      RTT_NO_GOOD_PUTS                     = -23;
   public static final int      RTT_NO_REAL_DRIVE                    = -24;
   public static final int      RTT_32BIT_FILE_ACCESS                = -25;
   public static final int      RTT_CLOSE_ALL_FILES                  = -26;
   public static final int      RTT_MAX_RTTREQ_EXCEEDED              = -27;

   // KillLicense return codes
   public static final int      KL_OK                                =  0;
   public static final int      KL_CRYPKEY_NOT_INITIALIZED           = -1;
   public static final int      KL_CRYPKEY_NOT_AUTHORIZED            = -2;
   public static final int      KL_LICENSE_WRITE_PROTECTED           = -3;

   // GetLevel return Codes
   public static final int      G1_OUT_OF_RANGE                      = -1;
   // GetNumAllowed return codes
   public static final int      GNC_CRYPKEY_NOT_INITIALIZED          = -1;
   // GetOption return codes
   public static final int      OPTION_ON                            = 1;
   public static final int      OPTION_OFF                           = 0;
   public static final int      OPTION_UNAUTHORIZED                  = -1;

   // Get Release Info return values
   public static final int      GRI_OK                               = 0;
   public static final int      GRI_INVALID                          = -1;

   // FLS return values
   public static final int      FLS_NO_NETWORK_LICENSE               = -1;
   public static final int      FLS_NETWORK_TABLE_NOT_FOUND          = -2;
   public static final int      FLS_COULDNOT_OPEN_USERTABLE_FILE     = -3;
   public static final int      FLS_BUFFER_TOO_SMALL                 = -4;

   // error values for explain
   public static final int      EXP_AUTH_ERR                         = 1;
   public static final int      EXP_GET_SITECODE_ERR                 = 2;
   public static final int      EXP_SAVE_SITEKEY_ERR                 = 3;
   public static final int      EXP_REG_ERR                          = 4;
   public static final int      EXP_TO_ERR                           = 5;
   public static final int      EXP_TI_ERR                           = 6;
   public static final int      EXP_DT_ERR                           = 7;
   public static final int      EXP_INIT_ERR                         = 8;
   public static final int      EXP_RTT_ERR                          = 9;
   public static final int      EXP_KL_ERR                           = 10;
   public static final int      EXP_AL_ERR                           = 11;
   public static final int      EXP_FLS_ERR                          = 12;

   public static final int      NETWORK_MAX_CHECKTIME                = 1*60*60;
   public static final int      MINIMUM_DAYS_FOR_LICENSE_PROMPT      = 5;

   public static final int      OPT_TOUGH                            = 1;
   public static final int      OPT_TOUGH_EXE                        = 2;
   public static final int      OPT_TMVOC                            = 3;
   public static final int      OPT_TOUGH_REACT                      = 4;
   public static final int      OPT_TETRAD                           = 5;
   public static final int      OPT_TOUGHFX                          = 6;

   private static final int     NUM_OPTIONS                          = 6;
   /**
    * OPTS and OPT_NAMES are written in the same order, so the name at a given index is read
    * alongside the option id at that index.
    */
   public static final int[]    OPTS                                 = { OPT_TOUGH,
                                                                         OPT_TMVOC,
                                                                         OPT_TOUGH_REACT,
                                                                         OPT_TETRAD,
                                                                         OPT_TOUGHFX };
   public static final String []OPT_NAMES = { "TOUGH",
                                                   "TMVOC",
                                                   "TOUGH REACT",
                                                   "TETRAD",
                                                   "TOUGH FX" };

   /**
    * Together these select option levels 9 through 12 (9 + 4 - 1) as the bits of the version
    * number read by getVersion, level 12 being the highest bit.
    */
   private static final int     FIRST_VER_BIT_POS                    = 9;
   private static final int     NUM_VER_BITS                         = 4;

   public static final int      OLDEST_VALID_VERSION                 = 0;
   public static final int      NEWEST_VALID_VERSION                 = 1;

   public static final int      READY_TO_TRY_DAYS                    = 5;
   public static final int      READY_TO_TRY_AUTH                    = 0xF8800000;
   public static final int      READY_TO_TRY_VERSION                 = 2;

  /**
   * Two native entry points share one name: the private one takes numeric product and version ids,
   * the public one takes a site key file name, product and program names and a version range.
   */
  native private int initCrypkey(int productNum, int version);
  public native int initCrypkey (String siteKeyFileName, String productName,
                                 String programName, int oldestValidVersion, int newestValidVersion);


  public native void     endCrypkey();
  native private int      getAuthorization2( int days );
  /**
   * Public wrapper that forwards days to the private native unchanged and returns its result
   * untouched.
   */
  public int getAuthorization(int days) { return getAuthorization2(days); }
  /**
   * Returns text for errorCode read within the group chosen by contextCode, one of the EXP_
   * constants; RegisterDlg passes EXP_SAVE_SITEKEY_ERR with a saveSiteKey result.
   */
  public native String   explainErr( int contextCode, int errorCode );

  /**
   * Fixes the native group argument at 12 so callers pass only the level; results are compared
   * with OPTION_ON, OPTION_OFF and OPTION_UNAUTHORIZED.
   */
  public int getOption(int level)
  {
    return getOption( 12, level );
  }

  /**
   * Passes the same fixed 12 as the native resid argument; getLicenseDesc maps results 0, 1 and 2
   * to restriction text and ignores any other value.
   */
  public int getLevel()
  {
    return getLevel( 12 );
  }


  /**
   * Reads option levels 12 down to 9 and shifts each answer into ver, so level 12 ends up as the
   * most significant of four bits and the result lies in 0 to 15. Example: levels 12 off, 11 on,
   * 10 off, 9 on give 0, then 01, then 010, then 0101, returning 5.
   */
  public int getVersion()
  {
    int ver = 0;
    for (int i=(FIRST_VER_BIT_POS+NUM_VER_BITS-1);i>=FIRST_VER_BIT_POS;i--)
    {
      int opt = getOption( i );
      // Shifting before adding moves every earlier, higher level one place left as each lower
      // level is appended; on the first pass ver is still 0, so the shift has no effect.
      ver <<= 1;
      if( opt == OPTION_ON )
        ver++;
    }

    return ver;
  }


  private native int      getOption( int group, int level );
  private native int      getLevel( int resid );
  /**
   * The expiry date arrives as separate year, month and day shorts rather than as one date value.
   */
  public  native int      readyToTryDays(int days, short expYYYY, short expM, short expD);
  private native String   getSiteCode2();
  /**
   * Public wrapper over the private native; RegisterDlg shows this text in a read-only field with
   * a copy button.
   */
  public  String          getSiteCode(){ return getSiteCode2(); }
  /**
   * Receives the raw text of RegisterDlg's key field and answers with one of the SITE_KEY_ values.
   */
  public  native int      saveSiteKey( String key );
  /**
   * getAuthOpt gives the license type matched against the RESTR_ constants, and getNumAllowed and
   * getNumUsed give the limit and usage that getLicenseDesc reports for time and run licenses.
   */
  public  native int      getAuthOpt();
  public  native int      getNumAllowed();
  public  native int      getNumUsed();

  /**
   * Builds a newline-separated description meant for a multi-line label: a type line with an
   * optional restriction line, then used and licensed counts for time or run licenses. Labels go
   * through Intl.intl, but the restriction texts are appended untranslated.
   */
  public String getLicenseDesc()
  {
    String currentLicense;

    int lictype = getAuthOpt();
    int level   = getLevel();

    // Stays empty unless level is 0, 1 or 2, so any other level, G1_OUT_OF_RANGE (-1) included,
    // adds no restriction line.
    String restr = "";
    switch ( level )
    {
      case 0 : restr = "\nRestriction: EVALUATION USE ONLY"; break;
      case 1 : restr = "\nRestriction: EDUCATIONAL USE ONLY"; break;
      case 2 : restr = "\nRestriction: RESEARCH USE ONLY"; break;
    }

    if ( lictype==RESTR_NONE )
    {
      currentLicense = Intl.intl("Current License") + ": " + Intl.intl("Unlimited")  + restr;
    }
    else if( lictype==RESTR_TIME )
    {
      //ready to try version
      int allowed = getNumAllowed();
      String name;

      // Only level 0 gets the grace or trial wording: allowed 5 with level 0 gives the grace text,
      // allowed 30 with level 0 gives the trial text, and allowed 30 with level 2 falls through to
      // Time-Limited.
      if( allowed==5 && level==0)
        name = Intl.intl("5-Day Grace Period\nPlease register to activate 30-Day Trial");
      else if( allowed==30 && level==0)
        name = Intl.intl("30-Day Trial Period");
      else
        name = Intl.intl("Time-Limited");

      // With allowed 30, level 0 and 12 days used, this produces four lines before translation:
      // Current License: 30-Day Trial Period, Restriction: EVALUATION USE ONLY, Days used: 12,
      // Days licensed: 30.
      currentLicense = Intl.intl("Current License") + ": " + name + restr + "\n" +
                        Intl.intl("Days used") +": " + getNumUsed() + "\n" +
                        Intl.intl("Days licensed") +": " + allowed;
    }
    else if( lictype==RESTR_RUNS )
    {
      // Unlike the time branch, no special wording is chosen from the limit, and getNumAllowed is
      // read after getNumUsed inside the concatenation.
      currentLicense = Intl.intl("Current License") + ": " + Intl.intl("Runs limited") + restr + "\n" +
                        Intl.intl("Runs used") +": " + getNumUsed() + "\n" +
                        Intl.intl("Runs licensed") +": " + getNumAllowed();
    }
    else
      currentLicense = Intl.intl("Current License") + ": " + Intl.intl("None") + restr;

    return currentLicense;
  }

  /**
   * Unlike the other native calls, this returns an LMReturn object rather than a bare int code.
   */
  public native LMReturn killLicense();

}

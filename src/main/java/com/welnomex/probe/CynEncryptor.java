package com.welnomex.probe;

import com.welnomex.probe.log.ProbeLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Obscures a password by splitting each char into nibble halves and XORing every half with each
 * char of magicKey_. decode and the file readers answer only when the caller passes the permit
 * given at construction.
 */
public class CynEncryptor
{
  public static final String COPYRIGHT =
  "Licensed Materials - Property of ExampleSoft\n\n\n" +          //$NON-NLS-1$
  "(C) Copyright ExampleSoft 2005 All Rights Reserved.\n\n" + //$NON-NLS-1$
  "US Government Users Restricted Rights - Use, duplication or\n" +       //$NON-NLS-1$
  "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.\n" +  //$NON-NLS-1$
  "\n@(#)36   1.5   ppe.probe/src/java/com/welnomex/probe/CynEncryptor." + //$NON-NLS-1$
  "java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:39\n";    //$NON-NLS-1$
  private transient String magicKey_;
  private transient String permit_;

  // Max Length of Password
  private static int MAX_LEN = 1000;

  public CynEncryptor (String magickey, String permit) 
  {
    magicKey_ = magickey;
    permit_ = permit;
  }

  /**
   * Output length is input length × 2 × key length, e.g. a 3-char password with a 4-char key gives
   * 24 chars. A null input gives null.
   */
  public String encode (String input)
  {
    int len;
    String result;
    String halfs;

    if (input == null)
      return null;
    len = input.length();
    halfs = makeHalves(input, len);
    int newLen = halfs.length();
    // Just check the length
    if (newLen != len*2)
      return null;
    result = encrypt(halfs, newLen);
    return result;
  }

  public String decode (String input, String pmt)
  {
    int len;
    String result;

    if (input == null || pmt == null)
      return null;

    // Check the permit value
    if (!(pmt.equals(permit_)))
      return null;

    len = input.length();
    // The input length must be a multiple of the key length, and every block must be consistent,
    // or decrypt returns null.
    result = decrypt(input, len);
    // decrypt yields null for input that was not produced by encrypt
    if (result == null)
      return null;
    int newLen = result.length();
    // The decrypted length must be even, because joinHalves pairs chars i and i+1.
    return joinHalves(result, newLen);
  }

  public String getUidFromFile(String filename, String pmt) throws IOException
  {
    // If pmt is not set or wrong, return null
    if ((pmt == null) || !(pmt.equals(permit_)))
      return null;

    // Check the file name is given
    if (filename == null) {
      String logKey = "PROBE_MAIN_CYNENCRYPTOR_INVALID_PARAM";
      ProbeLogger.getInstance().writeLog(0,
        logKey, new Object[]{"getUidFromFile()"});
      return null;
    }

    String ruid = readUserIdFromFile(filename, pmt);

    // We get the user from file
    if (ruid != null)
      // Return the user
      return ruid;
    else // do not get the user
      // Return null
      return null;
  }

  public String getPasswdFromFile(String filename, String pmt) throws IOException
  {

    // If pmt is not set or wrong, return null
    if ((pmt == null) || !(pmt.equals(permit_)))
      return null;

    // Check the file name is given
    if (filename == null)
      return null;

    String rpaswd = readPasswdFromFile(filename, pmt);

    // We get the password from file
    if (rpaswd != null) {
      // Decode password
      String tempPswd = decode(rpaswd, pmt);
      if ( tempPswd != null)
        return tempPswd;
      else 
        // could not decode the password
        return null;
    }
    else
      // do not get the password
      return null;
  }

  public String readUserIdFromFile(String filename, String pmt) throws IOException
  {

    // If pmt is not set or wrong, return null
    if ((pmt == null) || !(pmt.equals(permit_)))
      return null;

    // Check the file name is given
    if (filename == null)
      return null;

    File file = new File(filename);
    // File.length() is 0 for a missing file as well as an empty one, so both return null rather
    // than throw.
    long length = file.length();
    // Missing or empty file
    if (length == 0)  
      return null;

    byte byte_buffer[] = new byte[(int) length];
    FileInputStream file_is = null;

    try {
      file_is = new FileInputStream(file);
      int n = file_is.read(byte_buffer);
      // Return value -1 means the file is empty
      if (n == -1) {
        throw new IOException(filename + " is empty");
      }
    } catch (IOException e) {
      throw e;
    } finally {
      try {
        if (file_is != null) {
          file_is.close();
        }
      } catch (IOException ignore) {}
    }

    // Decoded with the platform default charset, the same one getBytes uses in writeToFile.
    String buffer = new String(byte_buffer);
    int index = buffer.indexOf(':');
    String user;
    // Everything before the first ':' is the user, so a user id containing ':' is not read back
    // intact.
    user = buffer.substring(0, index);
    return user;
  }

  public String readPasswdFromFile(String filename, String pmt) throws IOException
  {

    // If pmt is not set or wrong, return null
    if ((pmt == null) || !(pmt.equals(permit_)))
      return null;

    // Check the file name is given
    if (filename == null)
      return null;

    File file = new File(filename);
    long length = file.length();
    // Missing or empty file
    if (length == 0)
      return null;

    byte byte_buffer[] = new byte[(int) length];
    FileInputStream file_is = null;

    try {
      file_is = new FileInputStream(file);
      int n = file_is.read(byte_buffer);
      // Return value -1 means the file is empty
      if (n == -1) {
        throw new IOException(filename + " is empty");
      }
    } catch (IOException e) {
        throw e;
    } finally {
      try {
        if (file_is != null) {
          file_is.close();
        }
      } catch (IOException ignore) {}
    }

    String buffer = new String(byte_buffer);
    int index = buffer.indexOf(':');
    String pswd;
    // Everything after the first ':' is kept, so ':' chars produced by encoding stay in the
    // password.
    pswd = buffer.substring(index + 1, buffer.length());
    return pswd;
  }

  public void writeToFile(String filename, String admin, String pswd, int paswdLen)
    throws IOException
  {

    // Return if any parameter is missing
    if ( filename == null || admin == null || pswd == null )
      return;

    File file = new File(filename);
    // The file layout is "user:encodedPassword", and any existing file is overwritten.
    String buffer = admin + ":" + pswd;

    byte byte_buffer[] = buffer.getBytes();
    FileOutputStream ots = null;

    try {
      ots = new FileOutputStream(file);
      ots.write(byte_buffer);
    } catch (IOException e) {
        throw e;
    } finally {
      try {
        if (ots != null) {
          ots.close();
        }
      } catch (IOException ignore) {}
    }

  }

  /**
   * Rejected input returns silently, and only I/O errors reach the caller.
   */
  public void generatePasswordFile(String uid, String inputPswd, String filename) throws IOException
  {
    if ( uid == null || inputPswd == null || filename == null )
      return;

    // The max length of password is 1000
    if ( inputPswd.length() > MAX_LEN ) {
      return;
    }

    String enpaswd = encode(inputPswd);

    // Check that the encoded password decodes back
    String actpaswd = decode(enpaswd,permit_);
    // Chars above 0xFF lose bits 8–15 in makeHalves, so such a password fails this check and
    // nothing is written.
    if ( inputPswd.compareTo(actpaswd) != 0 )
    {
      return;
    }


    writeToFile(filename, uid, enpaswd, enpaswd.length());


    // Read back what was written and verify it

      String user = readUserIdFromFile(filename,permit_);
      String paswd = readPasswdFromFile(filename,permit_);
      String decodedPaswd = decode (paswd,permit_);

      if (uid.compareTo(user) != 0 )
      {
        return;
      }
      if (inputPswd.compareTo(decodedPaswd) != 0 )
      {
        return;
      }

  }

  // Split one char into two char
  private String makeHalves (String input, int len) 
  {
    String res;
    if (input == null)
      return null;

    int reslen = len * 2;

    char result[] = new char[reslen];

    int k= 0;
    char inputchar [] = input.toCharArray();
    for (int i = 0; i < len; i ++)
    {
      // Keeps bits 4–7 and 0–3, e.g. 'A' (0x41) becomes 0x04, 0x01. Bits 8–15 are dropped.
      int fhalf=(inputchar[i] >> 4) & 0x0F;
      int shalf=inputchar[i] & 0x0F;
      result[k++] = (char)fhalf;
      result[k++] = (char)shalf;
      
    }
    res = new String (result);
    return res;
  }

  // Join two char halves to one char 
  private String joinHalves (String input, int len)
  {

    if (input == null)
      return null;

    int reslen = len / 2;
    char result[] = new char[reslen];

    int k = 0;

    char [] inputchar = input.toCharArray();
    for (int i = 0; i < len; i+=2)
    {
      // Inverse of makeHalves: 0x04, 0x01 rebuild 0x41.
      int fhalf = (inputchar[i] << 4) & 0xF0;
      int shalf = inputchar[i+1] & 0x0F;
      result[k++] = (char)(fhalf | shalf);
    }
    String res = new String (result);
    return res;
  }

  private String encrypt(String input, int len) 
  {
    String res;
   
    if (input == null)
      return null;

    int magLen = magicKey_.length();
    int reslen = len * magLen;
    char result[] = new char[reslen];

    int k = 0;

    char [] inputchar = input.toCharArray();
    char [] magicKeychar = magicKey_.toCharArray();
    for (int i = 0; i < len; i++)
    {
      for (int j = 0; j < magLen; j++)
      {
        // Each half char is repeated once per key char, and each copy is XORed with that key char.
        int enChar = inputchar[i] ^ magicKeychar[j];
        result[k++] = (char)enChar;
      }
    }
    res = new String (result);
    return res;
  }


  private String decrypt(String input, int len)
  {

    if (input == null)
      return null;

    String res;

    int magLen = magicKey_.length();
    int reslen = len / magLen;
    char result[] = new char[reslen];

    int k = 0;
    for (int i = 0; i < len; i += magLen) {
      char[] inputchar;
      char[] magicKeychar;
      int deChar;
      char prevChar = '\0';

      for (int j = 0; j < magLen; j++)
      {
        // Reached when the length is not a multiple of the key length.
        if (i + j >= len)
        {
          return null;
        }
        inputchar = input.toCharArray();
        magicKeychar = magicKey_.toCharArray();
        deChar = inputchar[i + j] ^
          magicKeychar[j];
        if (j > 0)
        {
          // Every copy in a block must XOR back to the value of the first copy. Otherwise the
          // input was not made by encrypt with this key.
          if (prevChar != (char)deChar)
          {
            return null;
          }
        }
        else
        {
          prevChar = (char)deChar;
          result [k++]= (char)deChar;
        }
      }

    }
    res = new String(result);
    return res;
  }
}

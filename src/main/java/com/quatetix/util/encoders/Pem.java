/*
 * Converts between DER bytes and PEM-style text. The three-argument constructor Base64-encodes the
 * DER and wraps it between header and tailer lines; the one-argument constructor stores its text
 * unchanged. decode strips an optional leading "-----BEGIN" line and a trailing "-----" line
 * before Base64-decoding what remains. Text without that prefix is decoded whole.
 */
package com.quatetix.util.encoders;

public class Pem
{
  private String value;

  public Pem(String data)
  {
    this.value = data;
  }

  /**
   * Example: 100 Base64 characters give header, CRLF, one 64-character line, CRLF, the remaining
   * 36 characters, CRLF, then the tailer with no final line break.
   */
  public Pem(byte[] derData, String header, String tailer)
  {
    byte[] base64 = Base64.encode(derData);
    String lineSeparator = "\r\n";
    StringBuffer buffer = new StringBuffer();
    buffer.append(header);
    buffer.append(lineSeparator);

    // full lines of 64 Base64 characters
    int lineCount = base64.length / 64;
    for (int k = 0; k < lineCount; k++)
    {
      String line = new String(base64, k * 64, 64);
      buffer.append(line);
      buffer.append(lineSeparator);
    }
    if (base64.length % 64 != 0)
    {
      String rest = new String(base64, lineCount * 64, base64.length % 64);
      buffer.append(rest);
    }
    buffer.append(lineSeparator);
    buffer.append(tailer);
    this.value = buffer.toString();
  }

  public String toString()
  {
    return this.value;
  }

  public byte[] decode()
  {
    return decode(this.value);
  }

  public static byte[] decode(String pemData)
  {
    int begin = 0;
    int end = pemData.length() - 1;
    String marker = "-----BEGIN";
    if (pemData.startsWith(marker))
    {
      // skip the header line
      int pos = pemData.indexOf('\r');
      // With no carriage return anywhere, the header ends at the first line feed; both branches
      // leave pos on the first body character.
      if (pos == -1)
      {
        pos = pemData.indexOf('\n');
        pos++;
      }
      else
      {
        pos++;
        if (pemData.charAt(pos) == '\n')
        {
          pos++;
        }
      }
      begin = pos;
      // skip trailing line breaks
      while (pemData.charAt(end) == '\n')
      {
        end--;
        if (pemData.charAt(end) == '\r')
        {
          end--;
        }
      }
      marker = "-----";
      // end+1 is the length once trailing breaks are trimmed, so this checks whether the last line
      // ends with "-----" before cutting that line off.
      if (pemData.startsWith(marker, end + 1 - marker.length()))
      {
        // skip the tailer line
        end = pemData.lastIndexOf('\n', end);
        if (end == -1)
        {
          end = pemData.lastIndexOf('\r');
          end--;
        }
        else
        {
          end--;
          if (pemData.charAt(end) == '\r')
          {
            end--;
          }
        }
      }
    }
    String body = pemData.substring(begin, end + 1);
    byte[] der = Base64.decode(body);
    return der;
  }
}

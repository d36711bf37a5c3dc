/*
 * Renders one form field as a multipart part: a Content-Disposition head, then either the value as
 * UTF-8 or the named file's bytes, then a closing CRLF. writeTo streams the part. getLength and
 * getBytes each render it again into memory to size and fill a buffer.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** one part of a multipart/form-data body: a string, or a file given by its local path */
class MultiParam {
  String m_paramName;
  String m_paramValue;
  int m_paramType;

  MultiParam(String name, String value, int type) {
    m_paramName = name;
    m_paramValue = value;
    m_paramType = type;
  }

  private String head() {
    if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
      // Only the file's base name goes into filename, and the content is sent as untyped octets.
      return "Content-Disposition: form-data; name=\"" + m_paramName + "\"; filename=\""
          + new File(m_paramValue).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
    }
    return "Content-Disposition: form-data; name=\"" + m_paramName + "\"\r\n\r\n";
  }

  void writeTo(OutputStream out) throws IOException {
    out.write(head().getBytes(StandardCharsets.UTF_8));
    if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
      Files.copy(new File(m_paramValue).toPath(), out);
    } else {
      out.write(m_paramValue.getBytes(StandardCharsets.UTF_8));
    }
    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
  }

  int getLength() throws IOException {
    // Each call renders the whole part again, reading a file part in full.
    return toBytes().length;
  }

  long getBytes(byte[] dest, long offset) throws IOException {
    return copyBytes(toBytes(), dest, offset);
  }

  private byte[] toBytes() throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    writeTo(bo);
    return bo.toByteArray();
  }

  static long copyBytes(byte[] src, byte[] dest, long offset) {
    // Throws if dest holds fewer than offset plus src.length bytes; the int cast keeps only the
    // low 32 bits of offset.
    System.arraycopy(src, 0, dest, (int) offset, src.length);
    return offset + src.length;
  }
}

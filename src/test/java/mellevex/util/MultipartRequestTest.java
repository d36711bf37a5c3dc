/*
 * Tests MultipartRequest both ways. One instance collects string and file parameters and writes a
 * multipart body. That body becomes the content of a mocked POST, and IMSession.getMpRequest
 * parses it back. Repeated names must keep all their values in order, and addOrReplaceParam must
 * override an earlier value. Uploaded files must be stored under TMP with the client's file name
 * recorded, and cleanup must remove them. A plain POST and a multipart body without its boundary
 * are also covered.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** uploads: a multipart body built by one MultipartRequest is read back by another, as a page reads a POST */
public class MultipartRequestTest {

  /**
   * The session is built before the content type is swapped, so the header the parser later sees
   * is exactly the one passed in.
   */
  static IMSession post(String contentType, byte[] body) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cases/attachments.jsp");
    request.setContent(body);
    IMSession s = new IMSession(request, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
    // the mock adds IMSession's character encoding to this header, which a servlet container leaves as sent
    request.removeHeader("content-type");
    // Clearing the encoding keeps the mock from attaching a charset again when the header is added
    // back.
    request.setCharacterEncoding(null);
    request.addHeader("content-type", contentType);
    return s;
  }

  @Test
  public void fieldsAndFilesOfAPostAreRead() throws Exception {
    File upload = File.createTempFile("scan", ".pdf");
    byte[] content = new byte[20000];
    // The cast wraps, so the file holds binary bytes of every value rather than text; for example
    // i = 37 gives 259, stored as byte 3.
    for(int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
    Files.write(upload.toPath(), content);

    MultipartRequest out = new MultipartRequest();
    out.addParam("cStudy", "1.2.3", MultipartRequest.MP_STRING_PARAM);
    out.addParam("cFile", upload.getPath(), MultipartRequest.MP_FILE_PARAM);
    out.addParam("cType", "first", MultipartRequest.MP_STRING_PARAM);
    out.addParam("cType", "second", MultipartRequest.MP_STRING_PARAM);
    // After the replace only "4.5.6" must reach the reader; the earlier "1.2.3" must not show up
    // as a second value.
    out.addOrReplaceParam("cStudy", "4.5.6", MultipartRequest.MP_STRING_PARAM);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    out.writeMultipartBodyTo(body);
    // The reported length must match the bytes actually written, and getMultipartBody must give
    // the same bytes, so either can size the request.
    assertEquals(out.getBodyLength(), body.size());
    assertArrayEquals(body.toByteArray(), out.getMultipartBody());

    MultipartRequest in = post(out.getContentType(), body.toByteArray()).getMpRequest();
    assertTrue(in.isMultiPart());
    assertEquals("4.5.6", in.getParameter("cStudy"));
    assertArrayEquals(new String[] {"first", "second"}, in.getParameterValues("cType"));
    assertEquals(upload.getName(), in.getFileNameFor("cFile"));
    // For a file part, getParameter gives the path of the stored copy, while getFileNameFor gives
    // the name the client sent.
    File stored = new File(in.getParameter("cFile"));
    assertEquals(new File(IMEnvBase.getEnv("TMP")).getCanonicalPath(), stored.getParentFile().getCanonicalPath());
    assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    // cleanup deletes only the copies the reader stored; the test's own upload file is removed
    // separately.
    in.cleanup();
    assertFalse(stored.exists());
    upload.delete();
  }

  /**
   * Without a multipart content type, parameters come from the servlet request, and a non-file
   * name has no file name.
   */
  @Test
  public void aPlainPostIsReadFromTheRequest() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cases/putrep.jsp");
    request.addParameter("cStudy", "1.2.3");
    IMSession s = new IMSession(request, new MockHttpServletResponse(), new MockJspWriter(new StringWriter()));
    MultipartRequest in = s.getMpRequest();
    assertFalse(in.isMultiPart());
    assertEquals("1.2.3", in.getParameter("cStudy"));
    assertEquals("1.2.3", in.getParam("cStudy"));
    assertNull(in.getFileNameFor("cStudy"));
  }

  @Test(expected = java.io.IOException.class)
  public void aBodyWithoutItsBoundaryIsRefused() throws Exception {
    // The body has no delimiter line for "abc", so parsing fails; post declares no checked
    // exception, so the IOException comes from getMpRequest.
    post("multipart/form-data; boundary=abc", "no parts here".getBytes(StandardCharsets.UTF_8)).getMpRequest();
  }
}

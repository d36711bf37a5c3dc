<%@ page import="mellevex.imsession.IMSession,mellevex.imsession.IMEnvBase,java.io.File,java.nio.file.Files" %><%
  // a key image of a report: the frame f from the image store $IMAGE_DATA (f.jpg), a blank picture where it has none
  IMSession s = new IMSession(request, response, out);
  if (s.regOK()) {
    File f = new File(IMEnvBase.getEnv("IMAGE_DATA"), new File(request.getParameter("f") + ".jpg").getName());
    if (!f.isFile()) f = new File(application.getRealPath("/images/blank.gif"));
    response.setContentType(f.getName().endsWith(".jpg") ? "image/jpeg" : "image/gif");
    Files.copy(f.toPath(), response.getOutputStream());
  }
%>
package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

/** calls a static method "rmiXxx(RMIContext, args...)" on the server that must run it; on this server the call stays local */
public class RMISubstitute {

  /** where a remote call comes from; passed on as the first argument of every remotely callable method */
  public static class RMIContext implements Serializable {
    private static final long serialVersionUID = 1L;
  }

  public static Object invokeThere(RMIContext ctx, String target, Class<?> cls, String methodName, Object[] args)
      throws IMException, SQLException, IOException, ClassNotFoundException {
    if(!DotcomConfig.selfDevice().getId().equals(target)) {
      return callThere(ctx, target, cls, methodName, args);
    }
    Object[] all = new Object[args.length + 1];
    all[0] = ctx;
    System.arraycopy(args, 0, all, 1, args.length);
    for(Method m : cls.getMethods()) {
      if(m.getName().equals(methodName) && m.getParameterCount() == all.length) {
        try {
          return m.invoke(null, all);
        } catch(IllegalAccessException e) {
          throw new IMException(methodName + ": " + e);
        } catch(InvocationTargetException e) {
          Throwable t = e.getCause();
          if(t instanceof IMException) throw (IMException) t;
          if(t instanceof SQLException) throw (SQLException) t;
          if(t instanceof IOException) throw (IOException) t;
          throw new IMException(methodName + ": " + t);
        }
      }
    }
    throw new ClassNotFoundException(cls.getName() + "." + methodName);
  }

  /** sends the call to /dotcom/rmi.jsp of the server target and returns its answer; what the method threw there is thrown here */
  private static Object callThere(RMIContext ctx, String target, Class<?> cls, String methodName, Object[] args)
      throws IMException, SQLException, IOException, ClassNotFoundException {
    String answer;
    try {
      answer = Proxy.command(target, "/dotcom/rmi.jsp").call("call=" + Helper.URLEncode(encode(new Object[] {ctx, cls.getName(), methodName, args})),
          new Properties(), new Properties());
    } catch(IMException | IOException e) {
      throw e;
    } catch(Exception e) {
      throw new IMException(target + ": " + e);
    }
    if(answer == null) {
      throw new IMException(LocalizedMessage.getCompoundMessage("RMI_UNREACHABLE", null, new Object[] {target}, false));
    }
    Object ret = decode(answer.trim());
    if(ret instanceof IMException) throw (IMException) ret;
    if(ret instanceof SQLException) throw (SQLException) ret;
    if(ret instanceof IOException) throw (IOException) ret;
    if(ret instanceof ClassNotFoundException) throw (ClassNotFoundException) ret;
    if(ret instanceof Throwable) throw new IMException(methodName + " on " + target + ": " + ret);
    return ret;
  }

  /**
   * runs here a call that another server of the network sent (/dotcom/rmi.jsp): a static rmi... method of a mellevex
   * class; returns the encoded answer (the result or what the method threw), null when callerIP is no server of the network
   */
  public static String answer(String callerIP, String call) {
    if(!DotcomConfig.getConfig().isNetworkAddress(callerIP)) {
      Helper.ERRORLOG("RMISubstitute", "a remote call from " + callerIP + ", which is no server of the network, is refused");
      return null;
    }
    Object ret;
    try {
      Object[] c = (Object[]) decode(call);
      String cls = (String) c[1], method = (String) c[2];
      if(!cls.startsWith("mellevex.") || !method.startsWith("rmi")) {
        throw new IMException(cls + "." + method + " cannot be called remotely");
      }
      ret = invokeThere((RMIContext) c[0], DotcomConfig.selfId(), Class.forName(cls), method, (Object[]) c[3]);
    } catch(Throwable t) {
      ret = t;
    }
    try {
      return encode(ret);
    } catch(IOException e) {
      ret = new IMException(String.valueOf(ret));
    }
    try {
      return encode(ret);
    } catch(IOException e) {
      return null;
    }
  }

  static String encode(Object o) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ObjectOutputStream os = new ObjectOutputStream(bo)) {
      os.writeObject(o);
    }
    return Base64.getEncoder().encodeToString(bo.toByteArray());
  }

  /** the object of encode's text; only classes of mellevex and Java are read */
  static Object decode(String text) throws IOException, ClassNotFoundException {
    try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
      is.setObjectInputFilter(ObjectInputFilter.Config.createFilter("mellevex.**;java.**;!*"));
      return is.readObject();
    }
  }
}

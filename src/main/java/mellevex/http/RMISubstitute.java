package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/** calls a static method "rmiXxx(RMIContext, args...)" on the server that must run it; on this server the call stays local */
public class RMISubstitute {

  /** where a remote call comes from; passed on as the first argument of every remotely callable method */
  public static class RMIContext implements Serializable {
    private static final long serialVersionUID = 1L;
  }

  public static Object invokeThere(RMIContext ctx, String target, Class<?> cls, String methodName, Object[] args)
      throws IMException, SQLException, IOException, ClassNotFoundException {
    if(!DotcomConfig.selfDevice().getId().equals(target)) {
      throw new IMException("remote calls to " + target + " are not available on this server");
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
}

package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/** the data that a layout shows */
public interface LayoutDataSource {
  IMSession getSession();
}

package mellevex.imsession;

/** holds the session of the current request's thread */
class IMSessionClosure extends InheritableThreadLocal<IMSession> {
}

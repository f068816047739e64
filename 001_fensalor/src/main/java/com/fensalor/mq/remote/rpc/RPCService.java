/*
 * Runs a two-way remote procedure call service over one RemoteChannel, acting as both client and
 * server. createHome and invoke send CREATE_HOME and INVOKE requests and block for the reply.
 * processRequest and processCommand answer the peer's requests and its one-way RELEASE and CLOSE
 * commands. Arguments and results travel through the Output and Input streams: exported objects
 * leave as references kept in proxys and come back as proxy stubs or as the original local
 * objects. The references counter and the proxy map decide when auto close shuts the channel.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Command;
import com.fensalor.mq.remote.CommandBuilder;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.IAsyncRequestProcessor;
import com.fensalor.mq.remote.IChannelProcessor;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.util.StateSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
class RPCService<HOME_INTERFACE> extends StateSource implements IChannelProcessor, IRPCService<HOME_INTERFACE>,
    IAsyncRequestProcessor {

  static final Logger logger = Env.env.getLogger(RPCService.class);

  // A peer's call and result may only be made of the platform's and this product's classes.
  static final ObjectInputFilter SERIAL_FILTER =
      ObjectInputFilter.Config.createFilter("java.**;javax.**;com.fensalor.**;!*");

  /**
   * Codes 1 and 2 are requests that get a reply and are handled by processRequest; codes 3 and 4
   * are one-way commands handled by processCommand.
   */
  final static int CREATE_HOME = 1;
  final static int INVOKE = 2;
  final static int RELEASE = 3;
  final static int CLOSE = 4;

  protected RemoteChannel channel;
  final RPCAccepter<HOME_INTERFACE> accepter;
  /**
   * Holds this side's objects that the peer can call by int ref; while it is non-empty, auto close
   * is held off.
   */
  final ProxyMap proxys = new ProxyMap();

  /**
   * Volatile so a value set by one thread is seen by channel threads running checkAutoClose.
   */
  protected volatile boolean autoClose;

  public boolean isAutoClose() {
    return autoClose;
  }

  public void setAutoClose(boolean autoClose) {
    this.autoClose = autoClose;
    // Turning auto close on can close the service at once if nothing is in use.
    checkAutoClose();
  }

  private void checkAutoClose() {
    if (!autoClose || isClosed()) return;
    // Closes only when no call is in progress, no stub is alive and no local object is still
    // exported.
    if (references.get() <= 0 && proxys.size() == 0) {
      close();
      logger.debug("no rpc reference using " + channel + ", auto closed.");
    }
  }

  /**
   * Counts calls in progress plus live stubs made by getObjectStub; each addRef is paired with a
   * release.
   */
  final AtomicLong references = new AtomicLong();

  RPCService(RPCAccepter<HOME_INTERFACE> accepter, boolean autoClose) {
    super(null);
    this.accepter = accepter;
    this.autoClose = autoClose;
  }

  @Override
  public String getProtocolName() {
    return accepter.getProtocolName();
  }

  @Override
  protected void finalClose() {
    // The peer is told with a CLOSE command only while the channel is still open; a send failure
    // is logged and the local close goes on.
    if (!channel.isClosed()) {
      try {
        CommandBuilder cmd = channel.createCommand(CLOSE);
        channel.sendCommand(cmd);
      } catch (IOException e) {
        logger.ioErr(e);
      }
    }
    channel.close();
    proxys.clear();
  }

  @Override
  public void onChannelClosed(RemoteChannel channel) {
    close();
  }

  @Override
  public void initialize(RemoteChannel channel) {
    this.channel = channel;
  }

  @Override
  public void onChannelConnected(RemoteChannel channel) {}

  @Override
  public void onChannelError(RemoteChannel channel, Throwable e) {
    channel.close(e.toString());
    close();
  }

  @Override
  public void processCommand(RemoteChannel channel, Command cmd) throws IOException {
    // The extra reference stops auto close in the middle of the command; the release in finally
    // may then close it. The previous value from RPC.setRPCService is put back afterward, so
    // nested handling on one thread keeps its own service.
    addRef();
    IRPCService baklocal = RPC.setRPCService(this);
    try {
      switch (cmd.getCommand()) {
        case RPCService.RELEASE:
          processReleaseObjectStub(cmd.readInt());
          break;
        case RPCService.CLOSE:
          close();
          break;
        default:
          // Unknown one-way commands throw, whereas processRequest reports an unknown request by
          // returning false.
          throw new UnsupportedOperationException("processCommand(" + cmd.getCommand() + ")");
      }
    } finally {
      RPC.setRPCService(baklocal);
      release();
    }
  }

  @Override
  public boolean processRequest(RemoteChannel channel, Command cmd, CommandBuilder resp)
      throws IOException {
    boolean ret = true;
    addRef();
    IRPCService baklocal = RPC.setRPCService(this);
    try {
      switch (cmd.getCommand()) {
        case RPCService.CREATE_HOME:
          processCreateHome(channel, cmd, resp);
          break;
        case RPCService.INVOKE:
          processInvoke(channel, cmd, resp);
          break;
        default:
          // False tells the caller this processor did not handle the request.
          ret = false;
          break;
      }
    } finally {
      RPC.setRPCService(baklocal);
      release();
    }
    return ret;
  }

  @Override
  public HOME_INTERFACE createHome(Properties homeProp) throws Exception {
    CommandBuilder cmd = channel.createRequest(CREATE_HOME);
    cmd.writeProperties(homeProp);
    return (HOME_INTERFACE) invokeAndGetResult(cmd);
  }

  void processCreateHome(RemoteChannel channel, Command cmd, CommandBuilder resp)
      throws IOException {
    Properties homeProp = cmd.readProperties();
    Object result = null;
    Exception ret = null;
    try {
      // A failure while building the home goes back to the peer as a failed result instead of
      // being thrown here.
      result = accepter._getHomeInstance(homeProp);
    } catch (Exception e) {
      ret = e;
    }
    sendResult(resp, result, ret);
  }

  void processReleaseObjectStub(int ref) {
    proxys.deleteRemoteRef(ref);
  }

  void processInvoke(RemoteChannel channel, Command cmd, CommandBuilder resp) throws IOException {
    // Reads the INVOKE layout written by invoke: the int ref, then a serialized declaring class,
    // method signature and argument array.
    int ref = cmd.readInt();
    Object result = null;
    Throwable ret = null;
    try {
      // While the arguments are read, Input turns any references inside them into stubs or local
      // objects.
      ObjectInputStream in = new Input(cmd.getInputStream());
      Class model = (Class) in.readObject();
      Object methodSig = in.readObject();
      Object[] param = (Object[]) in.readObject();
      Object target = proxys.getProxyObject(ref);
      result = accepter.getMethod(model, methodSig).invoke(target, param);
    } catch (Exception e) {
      // Unwraps reflection's wrapper so the peer receives the exception the method itself threw.
      if (e instanceof InvocationTargetException)
        ret = ((InvocationTargetException) e).getTargetException();
      else
        ret = e;
    }
    sendResult(resp, result, ret);
  }

  Object invoke(int ref, Method method, Object[] args) throws Throwable {
    addRef();
    try {
      CommandBuilder cmd = channel.createRequest(INVOKE);
      cmd.writeInt(ref);
      ObjectOutputStream out = new Output(cmd.getOutputStream());
      // The write order must match the three reads in processInvoke.
      out.writeObject(method.getDeclaringClass());
      out.writeObject(accepter.getMethodSig(method));
      out.writeObject(args);
      // Closing flushes the serialized data into the command before the request is sent.
      out.close();
      return invokeAndGetResult(cmd);
    } finally {
      release();
    }
  }

  /**
   * The reply is a boolean success flag followed by one object, either the result or the error
   * wrapped in RemoteException.
   */
  void sendResult(CommandBuilder resp, Object result, Throwable ret) throws IOException {
    ObjectOutputStream out = new Output(resp.getOutputStream());
    if (ret != null) {
      out.writeBoolean(false);
      out.writeObject(new RemoteException(ret));
    } else {
      out.writeBoolean(true);
      out.writeObject(result);
    }
    out.close();
  }

  Object invokeAndGetResult(CommandBuilder cmd) throws Exception {
    // -1: wait without timeout
    Command c = channel.sendRequest(cmd, -1L, null).waitFor()
        .getResultThrowError();
    // Reads the flag and object written by sendResult; on failure the object is rethrown as an
    // Error or an Exception.
    try {
      ObjectInputStream inp = new Input(c.getInputStream());
      try {
        boolean succ = inp.readBoolean();
        Object ret = inp.readObject();
        if (succ)
          return ret;
        if (ret instanceof Error)
          throw (Error) ret;
        throw (Exception) ret;
      } finally {
        inp.close();
      }
    } finally {
      // The reply command is released even if reading it throws.
      c.release();
    }
  }

  Object getLocalRef(LocalRef local) {
    return proxys.getProxyObject(local.ref);
  }

  /**
   * A stub for the peer's object goes back as a LocalRef, so the peer resolves it to its own
   * original. Objects the accepter lists as remote are registered in proxys. A null result lets
   * the object serialize by value.
   */
  Object replaceObject(Object obj) {
    if (obj instanceof IObjectStub) {
      IObjectStub roc = (IObjectStub) obj;
      return new LocalRef(roc.________getRef());
    }
    Class[] models = accepter.getRemoteReferences(obj);
    if (models == null)
      return null;
    return proxys.getRemoteRef(obj, models);
  }

  /**
   * Swaps the thread's context class loader to the accepter's loader while reading, and close puts
   * the old one back, so it must be closed on the same thread.
   */
  class Input extends ObjectInputStream {
    private final ClassLoader oldClassLoader;

    Input(InputStream in) throws IOException {
      super(in);
      super.enableResolveObject(true);
      // Rejects any class outside the allowed packages before it is built.
      setObjectInputFilter(SERIAL_FILTER);
      oldClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(accepter.getClassLoader());
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
      // A RemoteRef names an object living on the peer and becomes a new stub. A LocalRef names
      // one of this side's objects and becomes that object from proxys.
      if (obj instanceof RemoteRef) {
        return getObjectStub((RemoteRef) obj);
      } else if (obj instanceof LocalRef) {
        return getLocalRef((LocalRef) obj);
      }
      return super.resolveObject(obj);
    }

  }

  class Output extends ObjectOutputStream {

    Output(OutputStream out) throws IOException {
      super(out);
      super.enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
      // Null is left as is; other objects are replaced only when RPCService.replaceObject gives a
      // non-null replacement.
      if (obj != null) {
        Object ret = RPCService.this.replaceObject(obj);
        if (ret != null)
          return ret;
      }
      return super.replaceObject(obj);
    }
  }

  long addRef() {
    return references.incrementAndGet();
  }

  long release() {
    long ret = references.decrementAndGet();
    // The check runs only when the count reaches exactly zero, not on every release.
    if (ret == 0)
      checkAutoClose();
    return ret;
  }

  Object getObjectStub(RemoteRef ref) throws IOException {
    // The stub implements the remote interfaces plus IObjectStub, so models [A, B] gives [A, B,
    // IObjectStub].
    Class[] iface = new Class[ref.models.length + 1];
    System.arraycopy(ref.models, 0, iface, 0, ref.models.length);
    iface[ref.models.length] = IObjectStub.class;
    ObjectStub stub = new ObjectStub(this, ref.ref, ref.models);
    // Each stub holds one reference, which keeps the service open until releaseObjectStub gives it
    // back.
    addRef();
    return Proxy.newProxyInstance(accepter.getClassLoader(), iface, stub);
  }

  void releaseObjectStub(int ref) {
    if (channel.isClosed())
      return;
    try {
      // Tells the peer to drop this ref from its proxy map, then gives back the reference held by
      // the stub.
      CommandBuilder cmd = channel.createCommand(RELEASE);
      cmd.writeInt(ref);
      channel.sendCommand(cmd);
    } catch (Exception e) {
      logger.ioErr(e);
    }
    release();
  }

}

/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.daltenor.app.corehost;
/** One reply to an ICoreHost call, as JSON. */
public interface IReply extends android.os.IInterface
{
  /** Default implementation for IReply. */
  public static class Default implements com.daltenor.app.corehost.IReply
  {
    @Override public void onReply(java.lang.String replyJson) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.daltenor.app.corehost.IReply
  {
    private static final java.lang.String DESCRIPTOR = "com.daltenor.app.corehost.IReply";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.daltenor.app.corehost.IReply interface,
     * generating a proxy if needed.
     */
    public static com.daltenor.app.corehost.IReply asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.daltenor.app.corehost.IReply))) {
        return ((com.daltenor.app.corehost.IReply)iin);
      }
      return new com.daltenor.app.corehost.IReply.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onReply:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onReply(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.daltenor.app.corehost.IReply
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onReply(java.lang.String replyJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(replyJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onReply, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onReply(replyJson);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.daltenor.app.corehost.IReply sDefaultImpl;
    }
    static final int TRANSACTION_onReply = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.daltenor.app.corehost.IReply impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.daltenor.app.corehost.IReply getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onReply(java.lang.String replyJson) throws android.os.RemoteException;
}

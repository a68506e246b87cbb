/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.daltenor.app.corehost;
/** The core host's events, as JSON. */
public interface IStatusListener extends android.os.IInterface
{
  /** Default implementation for IStatusListener. */
  public static class Default implements com.daltenor.app.corehost.IStatusListener
  {
    @Override public void onEvent(java.lang.String eventJson) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.daltenor.app.corehost.IStatusListener
  {
    private static final java.lang.String DESCRIPTOR = "com.daltenor.app.corehost.IStatusListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.daltenor.app.corehost.IStatusListener interface,
     * generating a proxy if needed.
     */
    public static com.daltenor.app.corehost.IStatusListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.daltenor.app.corehost.IStatusListener))) {
        return ((com.daltenor.app.corehost.IStatusListener)iin);
      }
      return new com.daltenor.app.corehost.IStatusListener.Stub.Proxy(obj);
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
        case TRANSACTION_onEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onEvent(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.daltenor.app.corehost.IStatusListener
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
      @Override public void onEvent(java.lang.String eventJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(eventJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onEvent(eventJson);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.daltenor.app.corehost.IStatusListener sDefaultImpl;
    }
    static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.daltenor.app.corehost.IStatusListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.daltenor.app.corehost.IStatusListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onEvent(java.lang.String eventJson) throws android.os.RemoteException;
}

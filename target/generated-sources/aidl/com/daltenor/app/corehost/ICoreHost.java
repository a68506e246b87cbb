/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.daltenor.app.corehost;
/** The core host in the :vpn process, bound by RemoteCoreHost and served by CoreHostBinder. */
public interface ICoreHost extends android.os.IInterface
{
  /** Default implementation for ICoreHost. */
  public static class Default implements com.daltenor.app.corehost.ICoreHost
  {
    @Override public java.lang.String hello(java.lang.String request) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getStatus() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void call(java.lang.String method, java.lang.String argsJson, android.os.ParcelFileDescriptor payload, com.daltenor.app.corehost.IReply reply) throws android.os.RemoteException
    {
    }
    @Override public void setListener(com.daltenor.app.corehost.IStatusListener listener, boolean foreground) throws android.os.RemoteException
    {
    }
    @Override public void clearListener(com.daltenor.app.corehost.IStatusListener listener) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.daltenor.app.corehost.ICoreHost
  {
    private static final java.lang.String DESCRIPTOR = "com.daltenor.app.corehost.ICoreHost";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.daltenor.app.corehost.ICoreHost interface,
     * generating a proxy if needed.
     */
    public static com.daltenor.app.corehost.ICoreHost asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.daltenor.app.corehost.ICoreHost))) {
        return ((com.daltenor.app.corehost.ICoreHost)iin);
      }
      return new com.daltenor.app.corehost.ICoreHost.Stub.Proxy(obj);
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
        case TRANSACTION_hello:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.hello(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getStatus:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getStatus();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_call:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          android.os.ParcelFileDescriptor _arg2;
          if ((0!=data.readInt())) {
            _arg2 = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          com.daltenor.app.corehost.IReply _arg3;
          _arg3 = com.daltenor.app.corehost.IReply.Stub.asInterface(data.readStrongBinder());
          this.call(_arg0, _arg1, _arg2, _arg3);
          return true;
        }
        case TRANSACTION_setListener:
        {
          data.enforceInterface(descriptor);
          com.daltenor.app.corehost.IStatusListener _arg0;
          _arg0 = com.daltenor.app.corehost.IStatusListener.Stub.asInterface(data.readStrongBinder());
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          this.setListener(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearListener:
        {
          data.enforceInterface(descriptor);
          com.daltenor.app.corehost.IStatusListener _arg0;
          _arg0 = com.daltenor.app.corehost.IStatusListener.Stub.asInterface(data.readStrongBinder());
          this.clearListener(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.daltenor.app.corehost.ICoreHost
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
      @Override public java.lang.String hello(java.lang.String request) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(request);
          boolean _status = mRemote.transact(Stub.TRANSACTION_hello, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().hello(request);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getStatus();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void call(java.lang.String method, java.lang.String argsJson, android.os.ParcelFileDescriptor payload, com.daltenor.app.corehost.IReply reply) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(method);
          _data.writeString(argsJson);
          if ((payload!=null)) {
            _data.writeInt(1);
            payload.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeStrongBinder((((reply!=null))?(reply.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_call, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().call(method, argsJson, payload, reply);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void setListener(com.daltenor.app.corehost.IStatusListener listener, boolean foreground) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          _data.writeInt(((foreground)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setListener(listener, foreground);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clearListener(com.daltenor.app.corehost.IStatusListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearListener(listener);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.daltenor.app.corehost.ICoreHost sDefaultImpl;
    }
    static final int TRANSACTION_hello = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_call = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_clearListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    public static boolean setDefaultImpl(com.daltenor.app.corehost.ICoreHost impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.daltenor.app.corehost.ICoreHost getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public java.lang.String hello(java.lang.String request) throws android.os.RemoteException;
  public java.lang.String getStatus() throws android.os.RemoteException;
  public void call(java.lang.String method, java.lang.String argsJson, android.os.ParcelFileDescriptor payload, com.daltenor.app.corehost.IReply reply) throws android.os.RemoteException;
  public void setListener(com.daltenor.app.corehost.IStatusListener listener, boolean foreground) throws android.os.RemoteException;
  public void clearListener(com.daltenor.app.corehost.IStatusListener listener) throws android.os.RemoteException;
}

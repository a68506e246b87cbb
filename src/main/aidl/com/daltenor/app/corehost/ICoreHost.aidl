package com.daltenor.app.corehost;

import com.daltenor.app.corehost.IReply;
import com.daltenor.app.corehost.IStatusListener;

/** The core host in the :vpn process, bound by RemoteCoreHost and served by CoreHostBinder. */
interface ICoreHost {
    String hello(String request);
    String getStatus();
    oneway void call(String method, String argsJson, in ParcelFileDescriptor payload, IReply reply);
    void setListener(IStatusListener listener, boolean foreground);
    void clearListener(IStatusListener listener);
}

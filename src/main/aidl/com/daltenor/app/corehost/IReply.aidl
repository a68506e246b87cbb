package com.daltenor.app.corehost;

/** One reply to an ICoreHost call, as JSON. */
oneway interface IReply {
    void onReply(String replyJson);
}

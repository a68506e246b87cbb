package com.daltenor.app.corehost;

/** The core host's events, as JSON. */
oneway interface IStatusListener {
    void onEvent(String eventJson);
}

package com.quadavia;

import com.getcapacitor.BridgeActivity;

/**
 * All behaviour comes from BridgeActivity; the web app and plugins run inside it.
 */
public class MainActivity extends BridgeActivity {}

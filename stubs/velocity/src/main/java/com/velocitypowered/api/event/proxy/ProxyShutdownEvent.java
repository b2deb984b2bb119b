// Stand-in for the Velocity API.
package com.velocitypowered.api.event.proxy;

/** Posted once when the proxy stops. */
public final class ProxyShutdownEvent {}

package com.fensafen.dcloud.sdk;

import com.fensafen.dcloud.standin.HostingServerStandIn;

import java.io.IOException;

/** Test helper: starts the hosting server stand-in and points HostingMessage's setting at it. */
public final class HostingHost {

	private HostingHost() {
	}

	public static HostingServerStandIn install() throws IOException {
		HostingServerStandIn server = new HostingServerStandIn();
		server.start();
		System.setProperty(HostingMessage.HOSTING_BASE_URL_PROPERTY, server.getBaseUrl());
		return server;
	}

	public static void uninstall(HostingServerStandIn server) {
		server.stop();
		System.clearProperty(HostingMessage.HOSTING_BASE_URL_PROPERTY);
	}
}

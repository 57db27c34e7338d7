/*
 * The constructor does everything except open the port. It makes an in-memory key pair and
 * certificate, builds one endpoint per hostname, checks usernames against one fixed account, and
 * starts the namespace. startup then binds the port and returns a future that completes when the
 * server is running. getName_space hands callers the namespace they publish values into.
 */
package com.syvonia.wp500.opc_ua_server;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

/**
 * The gateway's own OPC UA server on opc.tcp port 12686: one SecurityPolicy None endpoint per
 * address of this device, for the user that OpcClientExecutorClass logs in with.
 */
public class WP500OpcUaServer {
	public static final int PORT = 12686;
	private static final String USER = "WP500";
	private static final String PASSWORD = "<password>";
	private static final String APPLICATION_URI = "urn:syvonia:wp500:server";

	private final OpcUaServer server;
	private final WP500Namespace name_space;

	public WP500OpcUaServer() throws Exception {
		// The user token policy encrypts the password with the server's certificate.
		KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
		// Not stored anywhere, so every construction produces a different certificate.
		X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setCommonName("WP500 OPC UA Server")
				.setApplicationUri(APPLICATION_URI).addDnsName("localhost").addIpAddress("127.0.0.1").build();

		Set<String> hostnames = new LinkedHashSet<>();
		hostnames.add("127.0.0.1");
		hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));

		Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
		for (String hostname : hostnames) {
			endpoints.add(EndpointConfiguration.newBuilder().setBindAddress("0.0.0.0").setBindPort(PORT)
					.setHostname(hostname).setCertificate(certificate).setSecurityPolicy(SecurityPolicy.None)
					.setSecurityMode(MessageSecurityMode.None)
					.addTokenPolicies(new UserTokenPolicy("username", UserTokenType.UserName, null, null,
							SecurityPolicy.Basic256Sha256.getUri())).build());
		}

		OpcUaServerConfig config = OpcUaServerConfig.builder().setApplicationUri(APPLICATION_URI)
				.setProductUri("urn:syvonia:wp500").setApplicationName(LocalizedText.english("WP500 OPC UA Server"))
				.setEndpoints(endpoints).setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
				.setIdentityValidator(new UsernameIdentityValidator(false,
						challenge -> USER.equals(challenge.getUsername()) && PASSWORD.equals(challenge.getPassword())))
				.build();

		server = new OpcUaServer(config);
		name_space = new WP500Namespace(server);
		// Started here, before server.startup, so the namespace's subscription model is already
		// running when clients connect.
		name_space.startup();
	}

	public CompletableFuture<OpcUaServer> startup() {
		return server.startup();
	}

	public WP500Namespace getName_space() {
		return name_space;
	}
}

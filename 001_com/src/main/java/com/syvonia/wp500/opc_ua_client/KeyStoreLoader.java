/*
 * Call load once before any getter, because until then the getters return null and the chain holds
 * one null entry. load either creates the PKCS12 file with a new 2048-bit RSA key pair and a
 * self-signed certificate, or reads the file that is already there. In both branches the key and
 * certificate are then read back from the store under the same alias, and load returns this so it
 * can be chained.
 */
package com.syvonia.wp500.opc_ua_client;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * Loads the OPC UA client's key pair and self-signed certificate from a PKCS12 store in the given
 * folder, making and saving them on first use.
 */
public class KeyStoreLoader {
	/**
	 * The alias of the single key entry, used both when writing and when reading, so changing it
	 * leaves the entry in an existing file unfound.
	 */
	private static final String CLIENT_ALIAS = "client-ai";
	private static final char[] PASSWORD = "password".toCharArray();

	private X509Certificate clientCertificate;
	private KeyPair clientKeyPair;

	public KeyStoreLoader load(Path baseDir) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		Path serverKeyStore = baseDir.resolve("wp500-client.pfx");

		// Only the file's existence decides the branch: a file that is present but corrupt or
		// under another password is not regenerated, and load throws instead.
		if (!Files.exists(serverKeyStore)) {
			// Loading with a null stream initialises an empty store, which setKeyEntry needs
			// before it accepts an entry.
			keyStore.load(null, PASSWORD);
			KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
			X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
					.setCommonName("WP500 opc-ua client")
					.setApplicationUri("urn:tas:ind:wp500:client")
					.addDnsName("localhost")
					.build();
			keyStore.setKeyEntry(CLIENT_ALIAS, keyPair.getPrivate(), PASSWORD, new X509Certificate[] { certificate });
			try (OutputStream out = Files.newOutputStream(serverKeyStore)) {
				keyStore.store(out, PASSWORD);
			}
		} else {
			try (InputStream in = Files.newInputStream(serverKeyStore)) {
				keyStore.load(in, PASSWORD);
			}
		}

		// The key and certificate are read back from the store even right after creating it, so
		// both branches end in the same code.
		Key clientPrivateKey = keyStore.getKey(CLIENT_ALIAS, PASSWORD);
		clientCertificate = (X509Certificate) keyStore.getCertificate(CLIENT_ALIAS);
		PublicKey clientPublicKey = clientCertificate.getPublicKey();
		clientKeyPair = new KeyPair(clientPublicKey, (PrivateKey) clientPrivateKey);
		return this;
	}

	public X509Certificate getClientCertificate() {
		return clientCertificate;
	}

	public X509Certificate[] getClientCertificateChain() {
		return new X509Certificate[] { clientCertificate };
	}

	public KeyPair getClientKeyPair() {
		return clientKeyPair;
	}
}

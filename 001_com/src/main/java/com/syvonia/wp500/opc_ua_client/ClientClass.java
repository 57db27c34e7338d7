/*
 * Holds the settings for one OPC UA server and builds an Eclipse Milo OpcUaClient from them. The
 * security string chooses a SecurityPolicy, which filters the server's advertised endpoints, and
 * the user name and password choose the identity. Key material is loaded from a directory under
 * the system temp dir, and server certificates are checked against a trust list kept in that
 * directory's pki subfolder. setClient only builds the client, while setThirdPartyOpcClient builds
 * it and calls connect, trying that pair of steps a second time if the first attempt throws. Both
 * store the result in the field that getClient returns and report failure by returning false
 * instead of throwing.
 */
package com.syvonia.wp500.opc_ua_client;

import com.google.common.base.Predicate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.client.security.DefaultClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class ClientClass {
	private static Logger logger = Logger.getLogger(ClientClass.class);
    private OpcUaClient client;
    private final KeyStoreLoader loader = new KeyStoreLoader();
    /**
     * Set once by the constructor. security, user_name and password must be non-null, because
     * getSecurityPolicy and getIdentityProvider call methods on them.
     */
    private String url, user_name, password, security, opcName;
  
    public ClientClass(String url, String user_name,String password,String security,String opcName) {
    	
    	this.url = url;
    	this.user_name = user_name;
    	this.password = password;
    	this.security = security;
    	this.opcName = opcName;
    	
    }
    
    /**
     * Matching ignores case and accepts either the bare policy name or the name followed by ",Sign
     * and Encrypt". Any other text falls through to None. For example, the string "security"
     * passed by OpcClientExecutorClass selects SecurityPolicy.None.
     */
    SecurityPolicy getSecurityPolicy() {
    	
        if (security.equalsIgnoreCase("Basic128Rsa15") || security.equalsIgnoreCase("Basic128Rsa15,Sign and Encrypt")) {
            return SecurityPolicy.Basic128Rsa15;
        } else if (security.equalsIgnoreCase("Basic256") || security.equalsIgnoreCase("Basic256,Sign and Encrypt")) {
            return SecurityPolicy.Basic256;
        } else if (security.equalsIgnoreCase("Basic256Sha256") || security.equalsIgnoreCase("Basic256Sha256,Sign and Encrypt")) {
            return SecurityPolicy.Basic256Sha256;
        } else {
            return SecurityPolicy.None;
        }
    }

    /**
     * A username identity is used only when both values are non-empty. An empty user name or an
     * empty password gives an anonymous session, even if the other value is set.
     */
    IdentityProvider getIdentityProvider() {
    	
        if (!user_name.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
            return new UsernameProvider(user_name, password);
        } else {
            return new AnonymousProvider();
        }
    }
    

	/**
	 * Keeps an endpoint only if its security policy URI equals the URI of the policy chosen from
	 * the security string. The policy is recomputed each time the predicate is tested.
	 */
	public Predicate<EndpointDescription> endpointFilter() {
		return e -> getSecurityPolicy().getUri().equals(e.getSecurityPolicyUri());
	}
    
    /**
     * Stays null until one of the set methods has successfully created a client.
     */
    public OpcUaClient getClient() {
		return client;
	}

	public boolean setClient() {
		try {
            // Uses client1/security1, while setThirdPartyOpcClient uses client2/security2, so the
            // two kinds of client keep their key stores and trust lists in separate directories.
            Path securityTempDir = Paths.get(System.getProperty("java.io.tmpdir"), "client1", "security1");
            // createDirectories does nothing if the directory already exists and throws if it
            // cannot create it. Either failure ends in the catch below with a false result.
            Files.createDirectories(securityTempDir);
            if (!Files.exists(securityTempDir)) {
                throw new Exception("unable to create security dir: " + securityTempDir);
            }

            File pkiDir = securityTempDir.resolve("pki").toFile();

            // This local loader, bound to the directory, supplies the key pair, certificate and
            // chain used in the builder below.
            KeyStoreLoader loader = new KeyStoreLoader().load(securityTempDir);

            // The validator checks the server's certificate against the trust list stored under
            // pki.
            DefaultTrustListManager trustListManager = new DefaultTrustListManager(pkiDir);
            DefaultClientCertificateValidator certificateValidator = new DefaultClientCertificateValidator(trustListManager);

            // The selector takes the first endpoint in the server's order that passes the security
            // filter. The request timeout is 5000 milliseconds.
            client = OpcUaClient.create(url, endpoints -> endpoints.stream().filter(endpointFilter()).findFirst(),
            		configBuilder -> configBuilder.setApplicationName(LocalizedText.english("WP500 opc-ua client"))
            				.setApplicationUri("urn:wp500:tas:examples:client")
                            .setKeyPair(loader.getClientKeyPair())
                            .setCertificate(loader.getClientCertificate())
                            .setCertificateChain(loader.getClientCertificateChain()).setCertificateValidator(certificateValidator)
                            .setIdentityProvider(getIdentityProvider())
                            .setRequestTimeout(Unsigned.uint(5000)).build());
          // true means only that the client was created; no connection has been opened here.
          return true;
          
        } catch (Exception e) {
        	// Directory, key store and create failures all end here. The client field keeps
        	// whatever value it had before.
        	e.printStackTrace();
        	logger.error("Error while setClient :" , e);
			return false;
        }
	}

	public boolean setThirdPartyOpcClient() {
		try {
			Path securityTempDir = Paths.get(System.getProperty("java.io.tmpdir"), "client2", "security2");
			Files.createDirectories(securityTempDir);
			if (!Files.exists(securityTempDir)) {
				throw new Exception("unable to create security dir: " + securityTempDir);
			}

			File pkiDir = securityTempDir.resolve("pki").toFile();
			
			logger.debug("Opc Client Third party url:"+url);

			KeyStoreLoader loader = new KeyStoreLoader().load(securityTempDir);

			DefaultTrustListManager trustListManager = new DefaultTrustListManager(pkiDir);
			DefaultClientCertificateValidator certificateValidator = new DefaultClientCertificateValidator(
					trustListManager);

			try {
				// Endpoints must have the configured security policy. Endpoints advertised with a
				// host name instead of a dotted address are skipped.
				client = OpcUaClient.create(url,
						endpoints -> endpoints.stream().filter(endpointFilter())
								.filter(endpoint -> isValidIpAddress(endpoint.getEndpointUrl())).findFirst(),
						configBuilder -> configBuilder.setApplicationName(LocalizedText.english(opcName + " opc-ua client"))
								.setApplicationUri("urn:tas:ind:wp500:client").setKeyPair(loader.getClientKeyPair())
								.setCertificate(loader.getClientCertificate())
								.setCertificateChain(loader.getClientCertificateChain())
								.setCertificateValidator(certificateValidator).setIdentityProvider(getIdentityProvider())
								.setRequestTimeout(Unsigned.uint(5000)).build());

				// opcName only shapes the application name. For example, "Plant1" gives "Plant1
				// opc-ua client".
				logger.info("Connecting to server with application name: "+opcName + " opc-ua client");

				client.connect();
			} catch (Exception e) {
				// The second attempt uses exactly the same endpoint filter, configuration and key
				// material as the first one.
				logger.error("Error while set third party opc client : " + e);
				try {

					client = OpcUaClient.create(url,
							endpoints -> endpoints.stream().filter(endpointFilter())
									.filter(endpoint -> isValidIpAddress(endpoint.getEndpointUrl())).findFirst(),
							configBuilder -> configBuilder
									.setApplicationName(LocalizedText.english(opcName + " opc-ua client"))
									.setApplicationUri("urn:tas:ind:wp500:client").setKeyPair(loader.getClientKeyPair())
									.setCertificate(loader.getClientCertificate())
									.setCertificateChain(loader.getClientCertificateChain())
									.setCertificateValidator(certificateValidator)
									.setIdentityProvider(getIdentityProvider()).setRequestTimeout(Unsigned.uint(5000))
									.build());

					logger.info("Connecting to server with application name: "  + opcName + " opc-ua client");
					client.connect();
				} catch (Exception e1) {
					// When the retry also fails, the method returns false. The client field may
					// still hold a client that was created but failed to connect.
					logger.error("Error while set third party opc client : " + e1);

					e1.printStackTrace();

					return false;
				}
			}

			// Reached when create and connect returned without throwing, on either the first or
			// the second attempt.
			return true;

		} catch (Exception e) {
			// Catches failures from before the client was built, such as creating the directory or
			// loading the key store.
			logger.error("Error while set third party opc client : " + e);

			e.printStackTrace();
			return false;
		}
	}
	private static boolean isValidIpAddress(String url) {

		String ipAddressRegex = "^opc.tcp://\\d+\\.\\d+\\.\\d+\\.\\d+.*$";
		boolean matches = url.matches(ipAddressRegex);
		logger.info(" Match url  " + url + " result  ->> " + matches);
		return matches;
	}

}

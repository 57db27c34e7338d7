/*
 * One end-to-end test that starts the whole gateway once and checks both directions. First, values
 * pushed into the namespace must be browsable and readable by a client that logs in through the
 * server's endpoint, and must disappear after removeNodes. Second, a tag whose pv_address names a
 * standard server node must be read through the local client into Service.variableTagMap. The
 * disconnect and the tag deletion run in finally blocks.
 */
package com.syvonia.wp500;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.tag.TagMappingTimer;
import com.syvonia.wp500.tag.TagValueSettingsOperations;

import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AppTest {

	@Test
	void gatewayServesOpcUaAndMapsTagsFromItsServer() throws Exception {
		GatewayTestSupport.start();
		assertTrue(OpcClientExecutorClass.connections.containsKey("wp500"), "local client created by main");

		OpcUaClient client = OpcUaClient.create("opc.tcp://127.0.0.1:12686",
				endpoints -> endpoints.stream().findFirst(),
				config -> config.setIdentityProvider(new UsernameProvider("WP500", "<password>")).build());
		client.connect().get();
		try {
			// The tag's value "21.5" is a String, so the variable holds a String and the read
			// below compares strings.
			App.simpleServer.getName_space().addStartonDataOnOpcUaServer(Map.of("Temp", new Tag("app.Temp", "21.5", 0, 200, 0)));
			List<? extends UaNode> objects = client.getAddressSpace().browseNodes(Identifiers.ObjectsFolder);
			UaNode starton = objects.stream().filter(n -> n.getBrowseName().getName().equals("Starton")).findFirst()
					.orElseThrow();
			UaNode temp = client.getAddressSpace().browseNodes(starton).stream()
					.filter(n -> n.getBrowseName().getName().equals("Temp")).findFirst().orElseThrow();
			assertEquals("21.5", client.readValue(0, TimestampsToReturn.Both, temp.getNodeId()).get().getValue().getValue());

			int ns = temp.getNodeId().getNamespaceIndex().intValue();
			// "Starton.Temp" is not a number, so isNodeAvil takes its string NodeId branch.
			assertTrue(App.simpleServer.getName_space().isNodeAvil(ns + "$Starton.Temp"));
			App.simpleServer.getName_space().removeNodes("Starton");
			assertFalse(App.simpleServer.getName_space().isNodeAvil(ns + "$Starton.Temp"));
			assertTrue(client.getAddressSpace().browseNodes(Identifiers.ObjectsFolder).stream()
					.noneMatch(n -> n.getBrowseName().getName().equals("Starton")));
		} finally {
			client.disconnect().get();
		}

		TagValueSettingsOperations tags = TagValueSettingsOperations.getInstance();
		// Deleted first in case an earlier failed run left the row behind.
		tags.deleteTag("server_time", "tester");
		NodeId currentTime = Identifiers.Server_ServerStatus_CurrentTime;
		// Example: CurrentTime has a numeric identifier, so pv_address is "0$" followed by that
		// number, which resolves to a numeric NodeId in namespace 0.
		tags.insertTag(new JSONObject().put("tag_name", "server_time").put("pv_address", "0$" + currentTime.getIdentifier()),
				"tester");
		try {
			// Removed first, so a non-null entry afterwards can only come from this
			// TagMappingTimer run.
			Service.variableTagMap.remove("server_time");
			new TagMappingTimer().run();
			Tag mapped = Service.variableTagMap.get("server_time");
			assertNotNull(mapped, "tag read through the local OPC UA client");
			// 200 is the error value the test expects for a successful read, the same value given
			// to the Tag in the first part.
			assertEquals(200, mapped.getError());
		} finally {
			tags.deleteTag("server_time", "tester");
		}
	}
}

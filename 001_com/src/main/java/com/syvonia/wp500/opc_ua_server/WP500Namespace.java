/*
 * Nodes live in one namespace registered with the server. Each folder is created the first time a
 * source writes values and is hung from the standard Objects folder. The folders and variables
 * maps index nodes by folder name and by "folder.key" id, so later writes update values in place,
 * and removeNodes uses the same prefix to drop them. The mutating methods are synchronized so that
 * map checks and node manager changes happen together. The four data item callbacks are passed on
 * to one SubscriptionModel, which serves client subscriptions.
 */
package com.syvonia.wp500.opc_ua_server;

import com.syvonia.wp500.protocol.startan.Tag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * The gateway's namespace: a folder per data source under Objects ("Starton" holds the Straton
 * values, one variable per name).
 */
public class WP500Namespace extends ManagedNamespaceWithLifecycle {
	public static final String NAMESPACE_URI = "urn:syvonia:wp500:namespace";

	/**
	 * Added to the lifecycle manager in the constructor, so it starts and stops together with the
	 * namespace's startup and shutdown.
	 */
	private final SubscriptionModel subscriptionModel;
	private final Map<String, UaFolderNode> folders = new ConcurrentHashMap<>();
	private final Map<String, UaVariableNode> variables = new ConcurrentHashMap<>();

	WP500Namespace(OpcUaServer server) {
		super(server, NAMESPACE_URI);
		subscriptionModel = new SubscriptionModel(server, this);
		getLifecycleManager().addLifecycle(subscriptionModel);
	}

	/** Creates, or updates in place, one variable per key under the "Starton" folder. */
	public synchronized void addStartonDataOnOpcUaServer(Map<String, Tag> tags) {
		// computeIfAbsent creates and registers the folder only on first use; every later call
		// reuses the stored folder.
		UaFolderNode folder = folders.computeIfAbsent("Starton", this::addFolder);
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			// Example: key "Temp" gives the node id "Starton.Temp" in this namespace, with "Temp"
			// as its browse and display name.
			String id = "Starton." + entry.getKey();
			UaVariableNode node = variables.get(id);
			if (node == null) {
				node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext()).setNodeId(newNodeId(id))
						.setAccessLevel(AccessLevel.READ_ONLY).setUserAccessLevel(AccessLevel.READ_ONLY)
						.setBrowseName(newQualifiedName(entry.getKey()))
						.setDisplayName(LocalizedText.english(entry.getKey())).setDataType(Identifiers.BaseDataType)
						.setTypeDefinition(Identifiers.BaseDataVariableType).build();
				getNodeManager().addNode(node);
				folder.addOrganizes(node);
				variables.put(id, node);
			}
			// Runs for both new and existing nodes, so each call replaces the value; only the
			// Tag's value is stored, not its name, access or error.
			node.setValue(new DataValue(new Variant(entry.getValue().getValue())));
		}
	}

	private UaFolderNode addFolder(String name) {
		UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId(name), newQualifiedName(name),
				LocalizedText.english(name));
		getNodeManager().addNode(folder);
		// The Organizes reference is added from the folder towards Objects in the inverse
		// direction, which is what lets browsing Objects list the folder.
		folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
				Identifiers.ObjectsFolder.expanded(), false));
		return folder;
	}

	/** Removes a folder and its variables. */
	public synchronized void removeNodes(String folderName) {
		// An unknown folder name returns at once and leaves the variables map untouched.
		UaFolderNode folder = folders.remove(folderName);
		if (folder == null) {
			return;
		}
		variables.keySet().removeIf(id -> {
			// The dot is part of the prefix so that removing "Starton" does not also remove the
			// variables of a folder such as "StartonX".
			if (id.startsWith(folderName + ".")) {
				variables.get(id).delete();
				return true;
			}
			return false;
		});
		folder.delete();
	}

	/** True when the node named by a pv_address "ns$identifier" exists in this server. */
	public boolean isNodeAvil(String pvAddress) {
		// Example: "2$Starton.Temp" splits into index 2 and "Starton.Temp", and the limit of 2
		// keeps any further "$" inside the identifier. A numeric identifier such as "0$2258"
		// becomes a numeric NodeId, and any other identifier becomes a string one. An address
		// without "$", or with a non-numeric index, throws.
		String[] parts = pvAddress.split("\\$", 2);
		int namespaceIndex = Integer.parseInt(parts[0]);
		NodeId nodeId;
		try {
			nodeId = new NodeId(namespaceIndex, Integer.parseInt(parts[1]));
		} catch (NumberFormatException e) {
			nodeId = new NodeId(namespaceIndex, parts[1]);
		}
		// The lookup covers the server's whole address space, not only this namespace, so standard
		// nodes in namespace 0 count too.
		return getServer().getAddressSpaceManager().getManagedNode(nodeId).isPresent();
	}

	@Override
	public void onDataItemsCreated(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsCreated(dataItems);
	}

	@Override
	public void onDataItemsModified(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsModified(dataItems);
	}

	@Override
	public void onDataItemsDeleted(List<DataItem> dataItems) {
		subscriptionModel.onDataItemsDeleted(dataItems);
	}

	@Override
	public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		subscriptionModel.onMonitoringModeChanged(monitoredItems);
	}
}

/*
 * Browses and reads nodes on OPC UA servers whose clients are registered by name in
 * OpcClientExecutorClass.connections. Node ids travel as strings of the form namespace$identifier.
 * getNodeId turns these into NodeIds, samplebrowseNode lists a node's Object and Variable children
 * and emits their ids in the same form, and getValue reads one Variable node. A single shared
 * instance is reached through getInstance.
 */
package com.syvonia.wp500.opc_ua_apis;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.util.ConversionUtil.toList;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvonia.wp500.opc_entity.NodeData;
import com.syvonia.wp500.opc_entity.NodeValue;
import com.syvonia.wp500.opc_ua_client.ClientClass;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.UaClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

public class Browse
{
	private static Logger logger = Logger.getLogger(Browse.class);

	/**
	 * Formats the server timestamp in getValue. It is one formatter held by the shared instance.
	 */
	private  DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private  HashMap<String,OpcUaClient> opchashmap = new HashMap<>();
    ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private  static Browse instance = null;

	private Browse()
	{

	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public  static Browse getInstance()
	{
		if(instance==null)
		{
			instance = new Browse();
		}
		return instance;
	}

	/**
	 * Splits on every "$". "2$1001" gives namespace 2 with numeric identifier 1001, while "2$Temp"
	 * fails the second parseInt and becomes string identifier "Temp". "2$99999999999" exceeds int
	 * and also becomes a string. Text after a second "$" is dropped, so "2$a$b" gives "a". Input
	 * without "$", or with a non-numeric namespace, throws out of this method from the catch
	 * block.
	 */
	public  NodeId getNodeId(String nodeId)
	{
		String node_name[] = nodeId.split("\\$");

		NodeId node_id = null;

		try
		{
			node_id = new NodeId(Integer.parseInt(node_name[0]), Integer.parseInt(node_name[1]));
		}
		catch(Exception e)
		{
			// Identifier is not numeric, use it as a string identifier
			node_id = new NodeId(Integer.parseInt(node_name[0]), node_name[1]);
		}


		return node_id;

	}

	/**
	 * Blocks until the client's connect future completes and reports true when it yields a client.
	 * Any failure gives false, and an interrupt also restores the thread's interrupt flag.
	 */
	public static boolean isConnected(ClientClass opc)
	{
		try
		{
			return opc.getClient().connect().get() != null;
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * An opcname missing from connections, or an entry whose client is null, returns an empty
	 * list.
	 */
	public List<NodeData> samplebrowseNode(String opcname ,String node_id_str,int no)
	{
		List<NodeData> list = new ArrayList<>();

		if(OpcClientExecutorClass.connections.containsKey(opcname)) {
			OpcUaClient opc = OpcClientExecutorClass.connections.get(opcname).getClient();

			if (opc != null) {

				UaClient uaClient = null;
				try {
					// Waits for the session. On interruption or connect failure, it starts another
					// connect without waiting and still goes on to browse; a browse failure is
					// caught below and returns the list built so far, usually empty.
					uaClient = opc.connect().get();
				} catch (InterruptedException e1) {
					opc.connect();
					logger.error("Error while connecting uaClient" + e1.getStackTrace());
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					opc.connect();
					logger.error("Error while connecting uaClient" + e1.getStackTrace());
					e1.printStackTrace();
				}

				BrowseDescription browse = null;

				// "Objects" in any letter case starts from the standard RootFolder node; any other
				// string goes through getNodeId.
				if (node_id_str.equalsIgnoreCase("Objects")) {
					// Follows all forward references including subtypes, keeps only Object and
					// Variable targets through the combined mask, and asks for every result field.
					browse = new BrowseDescription(Identifiers.RootFolder, BrowseDirection.Forward, Identifiers.References, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()), uint(BrowseResultMask.All.getValue()));
				} else {
					NodeId node_id = getNodeId(node_id_str);
					browse = new BrowseDescription(node_id, BrowseDirection.Forward, Identifiers.References, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()), uint(BrowseResultMask.All.getValue()));
				}

				try {
					BrowseResult browseResult = opc.browse(browse).get();

					List<ReferenceDescription> references = new CopyOnWriteArrayList<>();
					references.addAll(toList(browseResult.getReferences()));

					ByteString continuationPoint = browseResult.getContinuationPoint();

					// A non-null continuation point means the server split the result. browseNext
					// with release false fetches the next page until no point is returned, so
					// references ends up holding every page.
					while (continuationPoint != null && continuationPoint.isNotNull()) {
						BrowseResult browseResult1 = opc.browseNext(false, continuationPoint).get();
						references.addAll(toList(browseResult1.getReferences()));
						continuationPoint = browseResult1.getContinuationPoint();
					}
					logger.debug("getNodeId references " + references.size());

					String node_name[] = node_id_str.split("\\$");

					// Nothing found: retry with a string identifier, then with a GUID identifier
					if (references.size() == 0) {
						// If nothing came back, the identifier is retried as a string: "2$1001"
						// was first browsed as numeric 1001 and is now tried as string "1001".
						try {
							NodeId node_id = new NodeId(Integer.parseInt(node_name[0]), node_name[1]);
							browse = new BrowseDescription(node_id, BrowseDirection.Forward, Identifiers.References, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()), uint(BrowseResultMask.All.getValue()));


							browseResult = opc.browse(browse).get();

							references = new CopyOnWriteArrayList<>();
							references.addAll(toList(browseResult.getReferences()));

							continuationPoint = browseResult.getContinuationPoint();

							while (continuationPoint != null && continuationPoint.isNotNull()) {
								BrowseResult browseResult1 = opc.browseNext(false, continuationPoint).get();
								references.addAll(toList(browseResult1.getReferences()));
								continuationPoint = browseResult1.getContinuationPoint();
							}
						} catch (Exception e) {
							e.printStackTrace();
							opchashmap.remove(opcname);

						}

						logger.debug("node_name[] references " + references.size());
						if (references.size() == 0) {
							// The last fallback parses the identifier as a GUID, built as "ns="
							// plus the namespace, ";g=" plus the identifier. This lets an id
							// emitted for a GUID node, which getNodeId reads as a string, be
							// browsed again.
							try {
								browse = new BrowseDescription(NodeId.parse("ns=" + node_name[0] + ";g=" + node_name[1]), BrowseDirection.Forward, Identifiers.References, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()), uint(BrowseResultMask.All.getValue()));

								browseResult = opc.browse(browse).get();

								references = new CopyOnWriteArrayList<>();
								references.addAll(toList(browseResult.getReferences()));

								continuationPoint = browseResult.getContinuationPoint();

								while (continuationPoint != null && continuationPoint.isNotNull()) {
									BrowseResult browseResult1 = opc.browseNext(false, continuationPoint).get();
									references.addAll(toList(browseResult1.getReferences()));
									continuationPoint = browseResult1.getContinuationPoint();
								}
								logger.debug("g === references " + references.size());
							} catch (Exception e) {
								logger.error("Error while browsing node : " + e);
								e.printStackTrace();
								opchashmap.remove(opcname);

							}
						}
					}
					for (ReferenceDescription rd : references) {

						if (rd.getDisplayName().getText() != null && !rd.getBrowseName().getNamespaceIndex().equals("0")) {
							NodeData node = new NodeData();
							node.setOpcname(opcname);
							node.setType(rd.getNodeClass().name());
							node.setBrowsename(rd.getBrowseName().getName());
							// The id is written as namespace index, "$", then identifier;
							// namespace 2 with string Temp gives "2$Temp", which samplebrowseNode
							// and getValue accept back.
							node.setNodeid(rd.getNodeId().getNamespaceIndex() + "$" + rd.getNodeId().getIdentifier());
							node.setDisplayName(rd.getDisplayName().getText());

							list.add(node);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					opchashmap.remove(opcname);
				}

			}
		}

		return list;
	}

	public  NodeValue getValue(String opcname, String node_id_str, int no_of_retry)
	{
		NodeValue value = new NodeValue();

		// opcname must be a key in connections. For an unknown name, get returns null and the
		// getClient call throws out of this method before the try.
		OpcUaClient opc = OpcClientExecutorClass.connections.get(opcname).getClient();

		if(opc!=null)
		{
			if(node_id_str!=null && !node_id_str.isEmpty())
			{
				try
				{

					NodeId node_id = getNodeId(node_id_str);

					value.setNodeid(node_id_str);

					// Any failure in the read lands in the catch below, which returns the value
					// with only the fields set so far, at least nodeid.
					DataValue dataValue = opc.getAddressSpace().getVariableNode(node_id).readValue();

					// A DataValue without a server time throws here and ends in the catch, with
					// only nodeid set.
					value.setTimestamp(df.format(dataValue.getServerTime().getJavaDate()));
					value.setStatus(dataValue.getStatusCode().isGood()?"good":"bad");
					value.setValue(dataValue.getValue().getValue());

						if(dataValue.getValue().getValue() instanceof Integer){
							value.setDataType("Integer");
						}else if(dataValue.getValue().getValue() instanceof Double){
							value.setDataType("Double");
						}else if(dataValue.getValue().getValue() instanceof String){
							value.setDataType("String");
						}else if(dataValue.getValue().getValue() instanceof Float){
							value.setDataType("Float");
						}else {
							// Types other than the four above take their name from the class of
							// the value read above.
							Object rawValue = dataValue.getValue().getValue();
							// A Boolean reading, for example, gives "Boolean", and a null value
							// gives a null data type.
							value.setDataType(rawValue != null ? rawValue.getClass().getSimpleName() : null);
						}


				}
				catch(Exception e)
				{
					e.printStackTrace();
					logger.error("read From Opc",e);
					opchashmap.remove(opcname);
				}

			}
		}
		else if(no_of_retry <= 1)
		{
			// Reached only when the registered client is null. The error is logged when
			// no_of_retry is 1 or less, and OPCUARequester passes 1.
			logger.error("Opc Client Not Connected.");
		}

		return value;
	}

	public boolean isNumeric(String str)
	{
		// Accepts an optional minus sign, digits, and an optional fraction with at least one
		// digit. "-12.5" matches, while ".5", "1e3" and "" do not; a null argument throws.
		return str.matches("-?\\d+(\\.\\d+)?");
	}
}

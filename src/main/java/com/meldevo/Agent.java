/*
 * Wires the agent together and runs it. Permanent storage is read from the settings file, and the
 * link configuration and the HSM are built on it. createListeners registers the data models before
 * it builds the listeners that feed the HSM. The Jetty web server is started on the port taken
 * from storage before UpsLinkStandIn reads UPS reports from standard input, and it is stopped
 * after run returns.
 */
package com.meldevo;

import com.meldevo.components.AgentHSM.AgentHsm;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.UpsHSMSignalGenerator;
import com.meldevo.components.MicrolinkSlave.Device.UpsLinkStandIn;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;
import com.meldevo.components.MicrolinkSlaveConfigData.MicrolinkSlaveConfigurationData;
import com.meldevo.components.listener.BatteryChangeListener;
import com.meldevo.components.listener.JettyWebServerLifeCycleListener;
import com.meldevo.components.listener.RuntimeChangeListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.EventGenerator;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.OSShutdown;
import com.meldevo.interfaces.IMicrolinkSlaveConfigData;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.FilePermanentStorage;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;

/**
 * Starts the agent over the settings file given as the first argument (agent.properties by
 * default), runs the UPS link until its input ends, and stops.
 */
public class Agent {

	private static final Logger theLogger = Logger.getLogger(Agent.class);

	public static void main(String[] args) throws Exception {
		// If the file is missing or cannot be read, the FilePermanentStorage constructor throws
		// and main ends before anything else starts.
		IPermanentStorage aStorage = new FilePermanentStorage(args.length > 0 ? args[0] : "agent.properties");
		MicrolinkSlaveConfigurationData aConfig = new MicrolinkSlaveConfigurationData(aStorage);
		AgentHsm aHsm = new AgentHsm();
		List<IDataUpdateListener> aListeners = createListeners(aStorage, aConfig, aHsm);

		// The WebServer.Port entry must be a whole number, because FilePermanentStorage gives an
		// Integer only for those; text fails the cast, and a missing entry throws
		// StorageEntryException out of main.
		Server aServer = new Server((Integer) aStorage.readData(new ComponentID("WebServer"), "Port"));
		JettyWebServerLifeCycleListener aWebServerListener = new JettyWebServerLifeCycleListener();
		aServer.addLifeCycleListener(aWebServerListener);
		aServer.start();
		// Asked after start returns; the same message after stop logs the listener's state once
		// the server has stopped.
		theLogger.info("web server started: " + aWebServerListener.isStarted());

		// run blocks this thread until standard input ends, so the web server stays up for the
		// whole run.
		new UpsLinkStandIn(aConfig.getIsUsbDevice(), aConfig.getPortName(), aConfig.getMicrolinkUsageMap(), aHsm, aListeners)
				.run(new BufferedReader(new InputStreamReader(System.in)));

		aServer.stop();
		theLogger.info("web server started: " + aWebServerListener.isStarted());
	}

	/**
	 * Registers the data models and creates the listeners of the UPS link on the HSM.
	 */
	static List<IDataUpdateListener> createListeners(IPermanentStorage aStorage, IMicrolinkSlaveConfigData aConfig, IAgentHsm aHsm) {
		// Registering replaces any model already held under the same interface, so a second call,
		// as the tests make, leaves only the newest models.
		DataModelRegistry.registerDataModel(IEventGenerator.class, new EventGenerator());
		DataModelRegistry.registerDataModel(IOSShutdown.class, new OSShutdown(aStorage));
		// All three listeners get the same HSM that main hands to the link, so the link's
		// communication signals and the listeners' signals meet in one state machine.
		return List.of(new UpsHSMSignalGenerator(aHsm, aConfig), new BatteryChangeListener(aHsm), new RuntimeChangeListener(aHsm));
	}
}

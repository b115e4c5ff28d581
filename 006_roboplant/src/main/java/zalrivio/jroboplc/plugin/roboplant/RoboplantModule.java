/*
 * Builds a plant model from a project XML file and drives it each cycle. loadModule reads the
 * project path from configuration and loads connectors. loadProject then turns each dev element
 * into a Device and its comp children into components, sorts the devices and builds an
 * address-indexed copy, and initDevices runs init on each. prepareModule prepares devices and
 * subscribes to signals from every other module. executeModule runs the channel manager and then
 * the devices, and device state can be saved and restored as string maps.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import zalrivio.jroboplc.core.AbstractModule;
import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Signal;

public class RoboplantModule extends AbstractModule implements Signal.Listener {
			
	protected String project;
	protected Device[] devicesByAddr;				// indexed by addr
	protected Device[] devicesByOrder;				// sorted
	/**
	 * Equals devicesByAddr.length and bounds lookups in getDevice.
	 */
	protected int devicesByAddrCount = 0;
	
	protected ChannelManager channelManager = new ChannelManager(this);
	
	public RoboplantModule (RoboplantPlugin plugin, String name) {
		super(plugin, name);
	}
	
	@Override
	public boolean loadModule(Object conf) {
		Configuration cm = env.getConfiguration();
		project = cm.get(conf, "project", "");
		Path prjfile = cm.getConfDir().resolve(project);

		((RoboplantPlugin) plugin).getConnectManager().loadConnectors(this, conf);
		
		boolean res = false;
		// Short-circuit: devices are initialized only if the whole project parsed without error.
		if (loadProject(prjfile) &&				// load project file
			initDevices()			)			// init devices
			res = true;
		return res;
	}

	protected boolean loadProject (Path prjfile) {
		boolean result = true;
		List<Device> devlist = new LinkedList<>();
		XMLInputFactory xmlif = env.getXMLInputFactory();
		XMLStreamReader xmlr = null;
		try (InputStream prjstream = Files.newInputStream(prjfile)) {
			xmlr = xmlif.createXMLStreamReader(prjstream);
			Device currentDevice = null;
			while (xmlr.hasNext()) {
				int eventType = xmlr.next();
				switch (eventType) {
					case XMLEvent.START_ELEMENT:
						String xmltag = xmlr.getName().getLocalPart();
						switch (xmltag) {
							case "dev":
								// Each dev starts a new current device that following comp
								// elements attach to until its end tag clears it; a comp outside
								// any dev is dropped by createComp.
								currentDevice = createDevice(xmlr, devlist);
								break;
							case "comp":
								createComp(xmlr, currentDevice);
								break;
						}
						break;
					case XMLEvent.END_ELEMENT:
						if (xmlr.getName().getLocalPart().equals("dev")) {
							if (currentDevice != null)
								currentDevice = null;
						}
						break;
				}
			}
		} catch (Exception ex) {
			// The line number is reported only if the reader was created.
			env.printError(logger, ex, name, prjfile.toString(), xmlr == null ? "" : "line: "+xmlr.getLocation().getLineNumber());
			result = false;
		} finally {
			try {if (xmlr != null) xmlr.close(); }
			catch (XMLStreamException ex) {
				env.printError(logger, ex, name, "XML stream error");
				result = false;
			}
		}

		// Devices parsed before a failure are still sorted and indexed, even when false is
		// returned.
		Collections.sort(devlist);
		devicesByOrder = devlist.toArray(new Device[0]);
		copyToDevicesByAddr();
		return result;
	}
	
	private Device createDevice (XMLStreamReader xmlr, List<Device> devlist) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String devtype = xmlr.getAttributeValue("", "DevType");
		// The DevType attribute is appended directly to Device's full class name, so DevType "Abc"
		// loads the class named Device plus "Abc" in the same package.
		String className = Device.class.getName()+devtype;
		// Reflection errors propagate to loadProject's catch and make the load fail.
		Device device = (Device) Class.forName(className).newInstance();
		devlist.add(device);
		int n = xmlr.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			// Every attribute, DevType included, is handed to the device.
			device.setAttribute(xmlr.getAttributeName(i).toString(), xmlr.getAttributeValue(i));
		}
		return device;
	}

	private void createComp (XMLStreamReader xmlr, Device device) {
		if (device == null)
			return;
		// Only the presence of IsInp or IsVar matters, not its value; a comp with neither is
		// skipped, and one with both counts as an input.
		boolean isInp = xmlr.getAttributeValue("", "IsInp") != null;
		boolean isVar = xmlr.getAttributeValue("", "IsVar") != null;
		if (isInp || isVar) {
			Comp comp = device.addComp(isInp);
			int n = xmlr.getAttributeCount();
			for (int i = 0; i < n; ++i) {
				comp.setAttribute(xmlr.getAttributeName(i).toString(), xmlr.getAttributeValue(i));
			}
		}
	}

	private void copyToDevicesByAddr () {
		int max = -1;
		// The array is sized by the highest address, so devices at 0 and 5 give length 6 with
		// slots 1 to 4 null; with no devices it is empty, and a duplicate address keeps the later
		// device in sorted order.
		for (Device dev : devicesByOrder) if (max < dev.addr) max = dev.addr;
		devicesByAddr = new Device[max + 1];
		for (int i = 0; i < max; ++i) devicesByAddr[i] = null;
		for (Device dev : devicesByOrder) devicesByAddr[dev.addr] = dev;
		devicesByAddrCount = devicesByAddr.length;
	}
	
	
	protected boolean initDevices() {
		for (Device dev : devicesByOrder) {
			if (!dev.init(this))
				return false;
		}
		return true;
	}

	/**
	 * Returns null both for an out-of-range address and for an unused slot.
	 */
	public Device getDevice(int addr) {
		if (addr >= 0 && addr < devicesByAddrCount)
			return devicesByAddr[addr];
		return null;
	}

	@Override
	public boolean prepareModule() {
		// Devices are prepared only when enabled, but listener registration below happens
		// regardless.
		if (enable && devicesByOrder != null) {
			for (Device dev : devicesByOrder) {
				if (!dev.prepare())
					return false;
			}
		}
		env.getModuleManager().getModules().stream()
			.filter(m -> m != this)
			.forEach(m -> m.addSignalListener(this));
		return true;
	}

	@Override
	public boolean closedownModule() {
		return true;
	}

	@Override
	public String getInfo() {
		return !enable ? "disabled"
				:	String.format("devices=%d tags=%d prj=%s", 
								devicesByOrder.length, 
								tagtable.getSize(), 
								project);

	}
	
	protected boolean reload() {
		return new Reloader(this).reload();
	}

	@Override
	public boolean executeModule() {
		// The channel manager runs even when disabled; with &= every device executes even after
		// one fails.
		channelManager.execute();
		boolean res = true;
		if (enable) {
			for (Device dev : devicesByOrder) {
				res &= dev.execute();
			}
		}
		return res;
	}

	public ChannelManager getChannelManager() {
		return channelManager;
	}
	
	public boolean applyState (Map<String, String> state) {
		Map<String, Integer> stateconv;
		try {
			// One non-integer value rejects the whole map before any device is touched.
			stateconv = state.entrySet().stream()
					.collect(Collectors.toMap(
						ent -> ent.getKey(),
						ent -> Integer.parseInt(ent.getValue())
					));
		} catch (NumberFormatException e) {
			env.printError(logger, e, name);
			return false;
		}
		for (Device d : devicesByOrder) {
			d.loadState(stateconv);
		}
		return true;
	}
	
	public Map<String, String> getState () {
		Map<String, Integer> state = new HashMap<>();
		for (Device d : devicesByOrder) {
			d.saveState(state);
		}
		// The TreeMap returns keys in sorted order.
		return state.entrySet().stream()
				.collect(Collectors.toMap(
					ent -> ent.getKey(), 
					ent -> ent.getValue().toString(),
					(a,b) -> a,
					TreeMap::new
				));
	}
	
	public String check() {
		String res = "";
		for (Device dev : devicesByOrder) {
			String check = dev.checkErrors();
			if (!check.isEmpty())
				res += dev.devtype+'.'+dev.tagname+": "+check+"\r\n";
		}
		return res;
	}

	@Override
	public void onSignal(Module sender, Signal signal) {
		// Any signal from another module triggers a refresh of foreign channel errors.
		channelManager.refreshErrorForeignChannels();
	}
}

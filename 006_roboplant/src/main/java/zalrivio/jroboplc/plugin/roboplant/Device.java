/*
 * Base of the PLC logic devices read from a project file; setAttribute and addComp take its
 * attributes and components. init creates an INT tag per output in the module's tag table and a
 * private tag per input, then calls the subclass hook prepareTags. prepare later points each
 * connected input at the tag of the output whose address matches, so the input reads that output
 * directly. Subclasses override execute for their logic and may create channels. They may also
 * keep internal variables in the state map through saveVar and loadVar.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.core.tags.TagPlain;

/**
 * PLC logic device of the project file: outputs are INT tags TagName.Name, inputs are linked to
 * outputs by address. Subclasses (Device + DevType) compute their outputs in execute
 */
public class Device implements Comparable<Device> {
	private final Logger logger = LoggerFactory.getLogger(Device.class);

	String devtype = "";
	String tagname = "";
	int addr;
	RoboplantModule module;
	List<Input> inputs = new ArrayList<>();
	List<Output> outputs = new ArrayList<>();
	/**
	 * Channels made by this device; each is also added to the module's ChannelManager, and this
	 * list is only read back by checkErrors.
	 */
	List<Channel> channels = new ArrayList<>();

	public void setAttribute(String attr, String val) {
		switch (attr) {
			case "DevType": devtype = val; break;
			case "Addr": addr = Integer.parseInt(val.trim()); break;
			case "TagName": tagname = val; break;
		}
	}

	/**
	 * Returns the new component so the caller can set its attributes; inputs and outputs each keep
	 * the order they were added in.
	 */
	public Comp addComp(boolean isInp) {
		Comp comp = isInp ? new Input() : new Output();
		if (isInp)
			inputs.add((Input) comp);
		else
			outputs.add((Output) comp);
		return comp;
	}

	/**
	 * Create the output tags with their values, then the device's own tags and channels
	 * @return false if a tag the device needs is missing
	 */
	public boolean init(RoboplantModule module) {
		this.module = module;
		for (Output out : outputs) {
			// Output tags are created in the module's tag table, so they are listed with the
			// module's tags, and start at the Value from the project file.
			out.tag = module.getTagTable().create(tagname + '.' + out.name, Tag.Type.INT, out.descr);
			out.tag.setInt(out.value);
		}
		for (Input inp : inputs) {
			// A private tag holding the Value, used as-is by an unconnected input; prepare
			// replaces it for a connected one.
			inp.tag = new TagPlain(tagname + '.' + inp.name, Tag.Type.INT, "");
			inp.tag.setInt(inp.value);
		}
		// Starts true and check clears it for each missing component, so prepareTags looks up
		// everything and every missing name is reported in one pass.
		RefBool res = new RefBool(true);
		prepareTags(res);
		return res.value;
	}

	/**
	 * Link each connected input to the output of its address; an unconnected one reads its value
	 */
	public boolean prepare() {
		// The linked flag keeps only the first output whose addr equals refaddr, scanning
		// devicesByOrder and each device's outputs in order. If none matches, the input keeps its
		// own tag and stays unlinked, which checkErrors reports. This base version always returns
		// true.
		for (Input inp : inputs) {
			if (inp.refaddr != Input.NOT_CONNECTED)
				for (Device dev : module.devicesByOrder)
					for (Output out : dev.outputs)
						if (out.addr == inp.refaddr && !inp.linked) {
							inp.tag = out.tag;
							inp.linked = true;
						}
		}
		return true;
	}

	public void prepareTags(RefBool res) {
	}

	public boolean execute() {
		return true;
	}

	public Input getInput(String name) {
		return inputs.stream().filter(i -> i.name.equals(name)).findFirst().orElse(null);
	}

	public Input getInput(String name, RefBool res) {
		return check(getInput(name), name, res);
	}

	public Output getOutput(String name) {
		return outputs.stream().filter(o -> o.name.equals(name)).findFirst().orElse(null);
	}

	/**
	 * An index outside 0..size-1, negative included, gives null.
	 */
	public Output getOutput(int index) {
		return index >= 0 && index < outputs.size() ? outputs.get(index) : null;
	}

	public Tag getOutputTag(String name, RefBool res) {
		Output out = check(getOutput(name), name, res);
		return out == null ? null : out.tag;
	}

	public Tag getOutputTag(int index, RefBool res) {
		// Index lookups appear in the error as "#" plus the index, e.g. "#3".
		Output out = check(getOutput(index), "#" + index, res);
		return out == null ? null : out.tag;
	}

	/**
	 * On null it prints the device type, tag name and the missing name and clears res; the
	 * component is returned unchanged either way.
	 */
	private <T> T check(T comp, String name, RefBool res) {
		if (comp == null) {
			EnvironmentInst.get().printError(logger, devtype, tagname, "Missing:", name);
			res.value = false;
		}
		return comp;
	}

	/**
	 * Channel addressed by the output of the same name
	 */
	public Channel createChannel(String name, Channel.Type type, RefBool res) {
		// The output of the channel's name holds its I/O address; without that output no channel
		// is made and res is cleared.
		Tag tagAddrNum = getOutputTag(name, res);
		if (tagAddrNum == null)
			return null;
		// The value tag is named tagname, a dot, the channel name and the type, e.g.
		// "M1.ChannelIn" for an In channel named Channel on device M1.
		Channel channel = new Channel(name, type, tagAddrNum, new TagPlain(tagname + '.' + name + type, Tag.Type.INT, ""));
		channels.add(channel);
		module.getChannelManager().add(channel);
		return channel;
	}

	/**
	 * @return inputs whose address names no output and channels not linked, "" when none
	 */
	public String checkErrors() {
		// Each item is appended with a leading space and trim drops the first. An unlinked input A
		// with RefAddr 5 and an unlinked In channel Ch addressed 7 give "input A RefAddr=5 channel
		// Ch In=7".
		StringBuilder sb = new StringBuilder();
		for (Input inp : inputs)
			if (inp.refaddr != Input.NOT_CONNECTED && !inp.linked)
				sb.append(" input ").append(inp.name).append(" RefAddr=").append(inp.refaddr);
		for (Channel ch : channels)
			if (!ch.isOk())
				sb.append(" channel ").append(ch.name).append(' ').append(ch.type).append('=').append(ch.tagAddrNum.getInt());
		return sb.toString().trim();
	}

	public void saveState(Map<String, Integer> state) {
		for (Output out : outputs)
			state.put(out.tag.getName(), out.tag.getInt());
	}

	/**
	 * Outputs whose name is absent from the state keep their current value.
	 */
	public void loadState(Map<String, Integer> state) {
		for (Output out : outputs)
			if (state.containsKey(out.tag.getName()))
				out.tag.setInt(state.get(out.tag.getName()));
	}

	/**
	 * Variables share the state map with output tags under '$' + tagname + '_' + name, e.g.
	 * "$M1_Cnt" for device M1.
	 */
	protected void saveVar(Map<String, Integer> state, String name, int value) {
		state.put('$' + tagname + '_' + name, value);
	}

	protected void saveVar(Map<String, Integer> state, String name, boolean value) {
		saveVar(state, name, value ? 1 : 0);
	}

	protected int loadVar(Map<String, Integer> state, String name, int value) {
		return state.getOrDefault('$' + tagname + '_' + name, value);
	}

	/**
	 * Booleans are stored as 1 or 0, and any nonzero stored value loads as true; the default
	 * applies when the key is absent.
	 */
	protected boolean loadVar(Map<String, Integer> state, String name, boolean value) {
		return loadVar(state, name, value ? 1 : 0) != 0;
	}

	@Override
	public int compareTo(Device other) {
		return Integer.compare(addr, other.addr);
	}
}

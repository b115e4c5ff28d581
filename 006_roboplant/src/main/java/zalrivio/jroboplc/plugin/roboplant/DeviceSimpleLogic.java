/*
 * For simple-logic devices, collects the inputs whose names start with Input, in list order, and
 * the Output tag. resetState clears Output to 0 only when no lookup failed.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.List;
import java.util.stream.Collectors;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Device of inputs named Input... and one output named Output
 */
public abstract class DeviceSimpleLogic extends Device {

	List<Input> inpInput;
	Tag tagOutput;

	@Override
	public void prepareTags(RefBool res) {
		inpInput = inputs.stream().filter(i -> i.name.startsWith("Input")).collect(Collectors.toList());
		tagOutput = getOutputTag("Output", res);
		if (res.value)
			resetState();
	}

	protected void resetState() {
		tagOutput.setInt(0);
	}
}

/*
 * Drives a row of boolean outputs from one integer input. The tags of outputs whose names start
 * with Output are collected in the order of outputs. Whenever the input differs from the last seen
 * value, each output i is set true exactly when the input is at least i.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Device decoder (value -> output bits)
 */
public class DeviceDCD extends Device {

	Input inpInput;
	List<Tag> tagOutput = new ArrayList<>();
	
	int inputval;
	
	@Override
	public void prepareTags(RefBool res) {
		inpInput = getInput("Input", res);
		tagOutput.clear();
		for( Output out : outputs ) {
			if( out.name.startsWith("Output") )
				tagOutput.add(out.tag);
		}
		if( res.value )
			resetState();
	}

	protected void resetState() {
		for( Tag tag : tagOutput )
			tag.setInt(0);
		// -1 makes the first execute after a reset rewrite the outputs for any input other than
		// -1.
		inputval = -1;
	}

	@Override
	public boolean execute() {
		if( inpInput.getInt() != inputval ) {
			inputval = inpInput.getInt();
			for( int i = 0; i < tagOutput.size(); i++ ) {
				// Example: input 2 with four outputs sets outputs 0, 1 and 2 true and output 3
				// false. Input 0 still sets output 0 true.
				tagOutput.get(i).setBool(inputval >= i);
			}
		}
		return true;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		saveVar(state, "inputval", inputval);
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		inputval = loadVar(state, "inputval", inputval);
	}

}
